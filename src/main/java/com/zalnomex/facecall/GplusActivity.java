/*
 * Lets the user pick a photo for one contact from a list of image URLs and writes the chosen
 * picture into the device contacts store. The starting intent supplies a name and a contact id. A
 * background task gets candidate URLs for the name from NetworkUtilities.fetchContactInGplus. It
 * downloads each with Picasso, drops those whose Palette has only the vibrant and light vibrant
 * swatches, and rewrites the size part of each URL. The resulting list feeds GplusAdapter, whose
 * rows open ApplyDialogFragment; confirming there runs a second task that stores the image, reads
 * the contact back, caches its bitmap and returns it to the caller with GPLUS_RESULT_OK before
 * finishing.
 */
package com.zalnomex.facecall;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.customViews.ButtonFlat;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches Google+ for photos matching a contact name and lets the user apply one.
 */
public class GplusActivity extends ListActivity implements SearchView.OnQueryTextListener {

    /**
     * Result code passed to setResult only when the photo was stored and the contact read back;
     * every other outcome finishes the activity with its default result.
     */
    public static final int GPLUS_RESULT_OK = 402;
    /**
     * Caps how many fetched URLs are downloaded and checked, not how many rows appear: with 20
     * URLs, the first 16 are examined, and if 3 of them fail the colour filter, 13 rows are shown.
     */
    private static final int MAX_GPLUS_RESULT_SIZE = 16;
    ListView lv;
    /**
     * Doubles as the list's empty view, so it shows the progress text while no adapter is set and
     * the no-results text after an empty search.
     */
    TextView tv;
    private SearchView mSearchView = null;
    /**
     * Current query, read again when a search finishes and handed to the adapter; null after an
     * empty submit or after Back collapses the search view.
     */
    private String mSearchTerm;
    /**
     * Contact whose photo gets replaced; 0 when the starting intent has no "contactId" extra.
     */
    private long mContactId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gplus);

        // Hide title
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        mSearchTerm = getIntent().getStringExtra("userName");
        mContactId = getIntent().getLongExtra("contactId", 0);

        tv = (TextView) findViewById(R.id.gplus_message);
        tv.setText(getString(R.string.gplus_progress_term) + " \"" +
                mSearchTerm + "\", " + getString(R.string.progress_bar_beaming));
        lv = getListView();
        // Registering the empty view before the search starts keeps the progress message visible
        // until onPostExecute installs an adapter.
        lv.setEmptyView(tv);
        // The first search runs at once for the name from the intent; the SearchView built in
        // onCreateOptionsMenu serves only later queries.
        startGPlusSearch(mSearchTerm);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gplus, menu);

        final MenuItem searchItem = menu.findItem(R.id.gplus_search_bar);
        // onBackPressed and onQueryTextSubmit both read mSearchView, which is assigned only here.
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Collapse an open search view before leaving
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            mSearchView.clearFocus();
            mSearchTerm = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        boolean isSearchStarted = false;
        // An empty or null query becomes null, and the method then returns false so the SearchView
        // keeps its default handling; nothing is cleared or started.
        mSearchTerm = TextUtils.isEmpty(query) ? null : query;
        if (mSearchTerm != null) {
            isSearchStarted = true;
            tv.setText(getString(R.string.gplus_progress_term) + " \"" +
                    mSearchTerm + "\", " + getString(R.string.progress_bar_beaming));
            mSearchView.clearFocus();
            // Dropping the adapter hides old rows so the empty view with the new progress text
            // shows until this search returns. Earlier tasks are not cancelled, so whichever task
            // finishes last sets the adapter.
            lv.setAdapter(null);
            startGPlusSearch(mSearchTerm);
        }
        return isSearchStarted;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default behaviour; searches run only
        // on submit.
        return false;
    }

    private void startGPlusSearch(final String userName) {
        AsyncTask<String, Void, List<String>> task = new AsyncTask<String, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(String... params) {
                List<String> newList = null;
                try {
                    // An IOException leaves newList null, which yields an empty result list and
                    // the no-results message.
                    newList = NetworkUtilities.fetchContactInGplus(getApplicationContext(), params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                List<String> resultList = new ArrayList<>();
                if (newList != null) {
                    for (int i = 0; i < newList.size() && i < MAX_GPLUS_RESULT_SIZE; ++i) {
                        try {
                            String url = newList.get(i);
                            // Picasso's get() loads synchronously, which works here because
                            // doInBackground runs off the main thread.
                            Bitmap img = Picasso.with(getApplicationContext()).load(url).get();
                            Palette palette =
                                    new Palette.Builder(img).generate();
                            // Each count is the pixel population of one Palette swatch, left at 0
                            // when that swatch is absent.
                            int mutedPixels = 0, darkMutedPixels = 0, lightMutedPixels = 0,
                                    vibrantPixels = 0, darkVibrantPixels = 0, lightVibrantPixels = 0;
                            if (palette.getMutedSwatch() != null) {
                                mutedPixels = palette.getMutedSwatch().getPopulation();
                            }
                            if (palette.getDarkMutedSwatch() != null) {
                                darkMutedPixels = palette.getDarkMutedSwatch().getPopulation();
                            }
                            if (palette.getLightMutedSwatch() != null) {
                                lightMutedPixels = palette.getLightMutedSwatch().getPopulation();
                            }
                            if (palette.getVibrantSwatch() != null) {
                                vibrantPixels = palette.getVibrantSwatch().getPopulation();
                            }
                            if (palette.getDarkVibrantSwatch() != null) {
                                darkVibrantPixels = palette.getDarkVibrantSwatch().getPopulation();
                            }
                            if (palette.getLightVibrantSwatch() != null) {
                                lightVibrantPixels = palette.getLightVibrantSwatch().getPopulation();
                            }
                            // Skip images that only have vibrant and light vibrant colors
                            if (mutedPixels == 0 && darkMutedPixels == 0 && lightMutedPixels == 0 &&
                                    darkVibrantPixels == 0 && vibrantPixels > 0 &&
                                    lightVibrantPixels > 0) {
                                // For example, an image with vibrant 500, light vibrant 200 and
                                // every other count 0 is dropped. An image with any muted or dark
                                // vibrant pixels is kept, and so is one whose only swatch is
                                // vibrant.
                                url = null;
                            }
                            if (url != null) {
                                // Each kept URL is stored with its size parameter rewritten to
                                // 300.
                                resultList.add(getUrlWithSizeParam(url, "300"));
                            }
                        } catch (IOException e) {
                            // A failed download or a Palette error skips only this URL; the loop
                            // goes on with the next one.
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }


                return resultList;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                // The result is never null, because doInBackground always returns a list, which is
                // empty when nothing survived.
                if (result.size() > 0) {
                    GplusAdapter adapter = new GplusAdapter(GplusActivity.this, result,
                            mSearchTerm, mContactId);
                    lv.setAdapter(adapter);
                } else {
                    // Only the empty view's text changes; the adapter stays null, as set in
                    // onQueryTextSubmit or never set after onCreate.
                    tv.setText(GplusActivity.this.getString(R.string.gplus_empty_list));
                }
            }

            // Keeps everything before the first '=' and replaces the rest with param, so
            // "img?sz=50&k=1" with "300" gives "img?sz=300". A URL without '=' is returned
            // unchanged.
            private String getUrlWithSizeParam(String userUrl, String param) {
                String[] splitter = userUrl.split("=", 2);
                StringBuilder sb = new StringBuilder("");
                if (splitter.length > 1) {
                    sb.append(splitter[0]).append("=").append(param);
                    return sb.toString();
                } else {
                    return userUrl;
                }
            }
        };

        // userName reaches doInBackground as params[0].
        task.execute(userName);
    }


    /**
     * Adapter of fixed-height image rows over its own copy of the URL list. Each row opens
     * ApplyDialogFragment for its URL, using the search term and contact id given at construction.
     */
    private static class GplusAdapter extends BaseAdapter {

        private final Activity context;
        private final String pSearchTerm;
        private final long pContactId;
        private List<String> urls = null;

        private AbsListView.LayoutParams mImageViewLayoutParams;

        public GplusAdapter(Activity context, List<String> data,
                            String searchTerm, long contactId) {
            this.context = context;
            urls = new ArrayList<>(data.size());
            for (String s : data) {
                this.urls.add(s);
            }
            pSearchTerm = searchTerm;
            pContactId = contactId;

            // Row height comes from the gplus_list_width dimension and width fills the list; all
            // rows share this one LayoutParams object.
            int itemHeight = (int) context.getResources().getDimension(
                    R.dimen.gplus_list_width);
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, itemHeight);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            final String url = getItem(position);
            // Only new views get the scale type and layout params; recycled views already carry
            // them.
            if (view == null) {
                view = new ImageView(context);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(mImageViewLayoutParams);
            }
            // Set on every bind, so a recycled row applies the image it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = ApplyDialogFragment.newInstance(url,
                            pSearchTerm, pContactId);
                    newFragment.show(context.getFragmentManager(), "ApplyDialogFragment");
                }
            });
            // Tagging with the activity groups these requests under one Picasso tag. fit() sizes
            // the decoded image to the ImageView's measured bounds.
            Picasso.with(context).load(url).tag(context).fit().into(view);
            return view;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public String getItem(int i) {
            return urls.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across different result lists.
            return i;
        }
    }

    /**
     * Confirmation dialog for one photo URL. Ok stores the photo and then sets the result on, and
     * finishes, the activity hosting the dialog.
     */
    public static class ApplyDialogFragment extends DialogFragment {

        String mUrl;
        String mSearchTerm;
        String mUserContactIdStr;

        static ApplyDialogFragment newInstance(String url, String searchTerm, long contactId) {
            ApplyDialogFragment f = new ApplyDialogFragment();

            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("searchTerm", searchTerm);
            // Stored as a string because it goes straight into the contacts queries as a selection
            // argument.
            args.putString("contactId", String.valueOf(contactId));
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mUrl = getArguments().getString("url");
            mSearchTerm = getArguments().getString("searchTerm");
            mUserContactIdStr = getArguments().getString("contactId");


            // Set in onCreate so the style applies before the dialog is built.
            setStyle(DialogFragment.STYLE_NO_TITLE,
                    android.R.style.Theme_Holo_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_gplus_dialog, container, false);
            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(getString(R.string.gplus_result_approval));
            final ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress_horizontal);


            ButtonFlat bOk = (ButtonFlat) v.findViewById(R.id.gplus_result_ok);
            bOk.setOnClickListener(new View.OnClickListener() {

                // Set after the first tap, so further taps on Ok start no second task; a new
                // listener, and so a new flag, is made each time the view is created.
                boolean isClicked;

                @Override
                public void onClick(View v) {
                    if (!isClicked) {
                        // The host is kept, as a Cancel during the task detaches this dialog.
                        final Activity host = getActivity();
                        AsyncTask<String, Integer, String[]> task = new AsyncTask<String,
                                Integer, String[]>() {

                            @Override
                            protected String[] doInBackground(String... params) {
                                String[] result = null;
                                // Progress steps are 30 before the download, 50 after it, 70
                                // before the batch and 80 after the contact is read back.
                                publishProgress(30);

                                byte[] image = NetworkUtilities.downloadAvatarBuffer(params[0],
                                        false);
                                // A failed download leaves result null, so onPostExecute finishes
                                // the host without setting a result.
                                if (image == null) {
                                    result = null;
                                } else {
                                    publishProgress(50);
                                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                                    // First collects every raw contact belonging to the contact
                                    // id.
                                    Cursor c = host.getContentResolver().query(
                                            ContactsContract.RawContacts.CONTENT_URI,
                                            new String[]{ContactsContract.RawContacts._ID},
                                            ContactsContract.RawContacts.CONTACT_ID + "=?",
                                            new String[]{mUserContactIdStr}, null);
                                    List<Long> rawIds = new ArrayList<>();
                                    try {
                                        while (c != null && c.moveToNext()) {
                                            rawIds.add(c.getLong(0));
                                        }
                                    } finally {
                                        if (c != null) c.close();
                                    }
                                    List<Long> foundIds = new ArrayList<>();
                                    // Then collects every photo data row of those raw contacts,
                                    // with one query per raw contact.
                                    for (long rawid : rawIds) {
                                        c = host.getContentResolver().query(
                                                ContactsContract.Data.CONTENT_URI,
                                                new String[]{ContactsContract.Data._ID},
                                                ContactsContract.Data.RAW_CONTACT_ID + "=?" +
                                                        " AND " + ContactsContract.Data
                                                        .MIMETYPE + "=" + "'" + ContactsContract
                                                        .CommonDataKinds.Photo
                                                        .CONTENT_ITEM_TYPE + "'", new String[]{
                                                        String.valueOf(rawid)}, null);
                                        try {
                                            while (c != null && c.moveToNext()) {
                                                foundIds.add(c.getLong(0));
                                            }
                                        } finally {
                                            if (c != null) c.close();
                                        }
                                    }
                                    // Only the first photo row found is overwritten with the
                                    // downloaded bytes.
                                    if (foundIds.size() > 0) {
                                        ops.add(ContentProviderOperation
                                                .newUpdate(ContactsContract.Data.CONTENT_URI)
                                                .withSelection(ContactsContract.Data._ID + "=?",
                                                        new String[]{String.valueOf(foundIds
                                                                .get(0))})
                                                .withValue(ContactsContract.Data.MIMETYPE,
                                                        ContactsContract.CommonDataKinds.Photo
                                                                .CONTENT_ITEM_TYPE)
                                                .withValue(ContactsContract.CommonDataKinds.Photo
                                                        .PHOTO, image)
                                                .build());
                                    } else if (rawIds.size() > 0) {
                                        // With no photo row but at least one raw contact, a new
                                        // photo row is added to the first raw contact and marked
                                        // super primary. With no raw contacts, ops stays empty and
                                        // result stays null.
                                        ops.add(ContentProviderOperation.newInsert(ContactsContract
                                                .Data.CONTENT_URI)
                                                .withValue(ContactsContract.Data.RAW_CONTACT_ID,
                                                        rawIds.get(0))
                                                .withValue(ContactsContract.Data
                                                        .IS_SUPER_PRIMARY, 1)
                                                .withValue(ContactsContract.Data.MIMETYPE,
                                                        ContactsContract.CommonDataKinds.Photo
                                                                .CONTENT_ITEM_TYPE)
                                                .withValue(ContactsContract.CommonDataKinds.Photo
                                                        .PHOTO, image)
                                                .build());
                                    }

                                    if (ops.size() == 0) {
                                        result = null;
                                    } else {
                                        publishProgress(70);
                                        try {
                                            host.getContentResolver().applyBatch
                                                    (ContactsContract.AUTHORITY, ops);
                                            // Put into intent response
                                            c = host.getContentResolver().query
                                                    (ContactsQuery.CONTENT_URI, ContactsQuery
                                                                    .PROJECTION,
                                                            ContactsContract.Contacts._ID + "=?",
                                                            new String[]{mUserContactIdStr}, null
                                                    );
                                            // Reads back the contact's id, lookup key, name and
                                            // photo URI by ContactsQuery's column indexes. It then
                                            // decodes the photo through the app's image fetcher
                                            // and puts it in the memory cache under the photo URI.
                                            try {
                                                if (c != null && c.moveToNext()) {
                                                    result = new String[4];
                                                    result[0] = c.getString(ContactsQuery.ID);
                                                    result[1] = c.getString(ContactsQuery.LOOKUP_KEY);
                                                    result[2] = c.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
                                                    result[3] = c.getString(ContactsQuery.PHOTO_URI);

                                                    publishProgress(80);

                                                    PhotoContactManager manager =
                                                            ((GlobalContext) host
                                                                    .getApplication())
                                                                    .getManager();

                                                    Bitmap bitmap = manager.getImageFetcher()
                                                            .processBitmap(new ImageInfo(ImageInfo.CONTACT_PROVIDER,
                                                                    result[3], result[2]));
                                                    if (bitmap != null) {
                                                        // Put in memory cache
                                                        manager.getImageFetcher()
                                                                .addBitmapToCatch(result[3],
                                                                        bitmap);
                                                    }
                                                }
                                            } finally {
                                                if (c != null) c.close();
                                            }
                                        } catch (Exception ex) {
                                            // Any exception from the batch or read-back is printed
                                            // and result keeps what it already held. An error
                                            // after the four fields were read therefore still lets
                                            // onPostExecute report success.
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                return result;
                            }

                            @Override
                            protected void onProgressUpdate(Integer... percent) {
                                // The secondary bar runs 20 ahead, so a step of 50 shows primary
                                // 50 and secondary 70.
                                pb.setProgress(percent[0]);
                                pb.setSecondaryProgress(percent[0] + 20);
                            }

                            @Override
                            protected void onPostExecute(String[] result) {
                                // Both bars fill on completion whether or not the write worked.
                                pb.setProgress(100);
                                pb.setSecondaryProgress(100);
                                // Only a full four-field result is returned to the caller.
                                // contactID is parsed back to a long, so result[0] must hold a
                                // numeric id.
                                if (result != null && result.length == 4) {
                                    Intent data = new Intent();
                                    data.putExtra("contactID", Long.parseLong(result[0]))
                                            .putExtra("lookupKey",
                                                    result[1])
                                            .putExtra("contactName",
                                                    result[2])
                                            .putExtra("ImageUrl",
                                                    result[3]);
                                    host.setResult(GPLUS_RESULT_OK, data);
                                }
                                // The host is finished in every case; on failure setResult was not
                                // called, so the caller gets the default result.
                                host.finish();
                            }
                        };
                        task.execute(mUrl);
                    }
                    isClicked = true;
                }
            });

            ButtonFlat bCancel = (ButtonFlat) v.findViewById(R.id.gplus_result_cancel);
            bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing only closes the dialog. A task already started by Ok keeps
                    // running, and the host it kept is still finished when the task ends.
                    dismiss();
                }
            });
            return v;
        }
    }
}
