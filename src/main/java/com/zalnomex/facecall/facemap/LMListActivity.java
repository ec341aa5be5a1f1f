/*
 * Hosts the location-message list and moves the user between it, the message viewer and the map
 * screen for new messages. onCreate adds the list fragment and, when started by the new-message
 * action, hands the intent's extras to onPersonSelected. Selecting a message opens the viewer for
 * a result. onActivityResult then deletes that row through the content provider or reloads the
 * list. The isMessangerLunched flag, shared by the menu handler and onActivityResult, stops a
 * second map screen from being started until a result arrives.
 */
package com.zalnomex.facecall.facemap;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.model.LMProvider;

public class LMListActivity extends Activity implements
		LMListFragment.OnSocialPersonSelectedListener {

	private static final int REQUEST_LOCATION_MESSAGE_ACTIVITY = 300;
	private static final int REQUEST_FACEMAP_ACTIVITY = 301;

	public static final String THUMBS_CACHE_DIR = "cache.lmlist.thumbs.dir";

	/**
	 * Result codes that onActivityResult compares with the resultCode returned from the viewer.
	 */
	public static final int MESSAGE_DELETED = 555;
	public static final int ADD_NEW_MESSAGE = 556;

	
	public static final String ACTION_NEW_LOCATION_MESSAGE = "new.lm.notify";
	/**
	 * Set when the menu starts the map screen and cleared when either request returns. While it is
	 * set, the menu item only shows a wait toast.
	 */
	private boolean isMessangerLunched = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_messages_list);
		// A re-created activity gets its fragment back, and its notified message is stored already.
		if (savedInstanceState != null) return;

		// The tag is the one onActivityResult uses to find this fragment again.
		getFragmentManager()
				.beginTransaction()
				.add(R.id.container, new LMListFragment(),
						"LMListFragment").commit();
		
		Intent data = getIntent();
		if (data != null && ACTION_NEW_LOCATION_MESSAGE.equals(data.getAction())) {

				// The notification path passes -1 as the row id, and sync_time falls back to 0
				// when the extra is absent.
				onPersonSelected(
						-1,
						data.getStringExtra("sender_mobile_e164"),
						data.getLongExtra("sync_time", 0),
						data.getStringExtra("loc_latitude"),
						data.getStringExtra("loc_longitude"),
						data.getStringExtra("location_description"));
				
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_lm_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		Intent iFaceMap ;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
			
		case R.id.action_lm_new_message:
			if (isMessangerLunched) {
				Toast.makeText(this,
						getString(R.string.menu_lunch_messanger_wait),
						Toast.LENGTH_SHORT).show();
			} else {
				isMessangerLunched = true;
				iFaceMap = new Intent(this, FaceMapActivity.class);
				iFaceMap.putExtra("activity_type", 100);
				// This request code brings control back to the REQUEST_FACEMAP_ACTIVITY case,
				// which clears the flag.
				startActivityForResult(iFaceMap, REQUEST_FACEMAP_ACTIVITY);

			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_LOCATION_MESSAGE_ACTIVITY:
			// A viewer result also clears the flag.
			isMessangerLunched = false;
			if (resultCode == MESSAGE_DELETED) {

				// If the extra is missing, msgId is -1, so the delete targets the filter URI with
				// -1 appended.
				long msgId = data.getLongExtra("sender_row_id", -1);

				try {
					// An IllegalArgumentException from the provider is swallowed, and the list is
					// still refreshed below.
					getContentResolver().delete(
							ContentUris.withAppendedId(
									LMProvider.CONTENT_FILTER_URI, msgId),
							null, null);
				} catch (IllegalArgumentException e) {
				}

				// lunch query tasks for changes
				LMListFragment fr = (LMListFragment) getFragmentManager()
						.findFragmentByTag("LMListFragment");
				
				if (fr == null) {
					// if fragment is missing cause onRestart data not issued
					getFragmentManager()
							.beginTransaction()
							.add(R.id.container, new LMListFragment(),
									"LMListFragment")
							.commit();
				} else {
					// Restarting the loader re-queries the provider, so the deleted row disappears
					// from the list.
					fr.onRestartListLoader();
				}
			} else if (resultCode == ADD_NEW_MESSAGE) {
				LMListFragment fr = (LMListFragment) getFragmentManager()
						.findFragmentByTag("LMListFragment");

				// With no fragment there is no list to refresh, so nothing happens.
				if (fr != null) {
					fr.onRestartListLoader();
				}
			}
			break;
		case REQUEST_FACEMAP_ACTIVITY:
			isMessangerLunched = false;
			break;

		default:
			break;
		}

	}

	@Override
	public void onPersonSelected(long id, String number, long sentDate,
			String lat, String lon, String desc) {

		Intent viewMessageIntent = new Intent(this,
				LocationMessageActivity.class);
		// These keys are the same ones onCreate reads from the notification intent, so both paths
		// build the viewer intent alike.
		viewMessageIntent.putExtra("sender_row_id", id);
		viewMessageIntent
				.putExtra("sender_mobile_e164", number);
		viewMessageIntent.putExtra("loc_latitude",
				lat);
		viewMessageIntent.putExtra("loc_longitude",
				lon);
		viewMessageIntent.putExtra(
				"location_description", desc);
		viewMessageIntent.putExtra("sync_time", sentDate);

		startActivityForResult(viewMessageIntent,
				REQUEST_LOCATION_MESSAGE_ACTIVITY);

	}

}
