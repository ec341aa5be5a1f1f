/*
 * Screen that recommends the app to someone else. A contact phone picker returns a number that is
 * converted to E.164. Only if that succeeds does a background request report the recommendation to
 * the server and the SMS composer open with the recommendation text. A share button targets one
 * messaging package and is hidden, with its title, when that package is not installed.
 */
package com.zalnomex.facecall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.PhoneNumberUtils;

import java.io.IOException;

/**
 * Recommend the app to a friend
 */
public class RecommendActivity extends Activity {
    /**
     * Opened in a browser when the site link is tapped.
     */
    private static final String FACECALL_WWW = "http://www.product-site.example";

    private final int PICK_CONTACT_REQUEST = 13;
    /**
     * Non-null while a notification request is running; a new request is ignored until
     * onPostExecute clears it, and onDestroy cancels it.
     */
    private AsyncTask<String, Void, Integer> sendInBackground = null;
    /**
     * Region passed by the caller in the "sim_country_iso" extra and handed to formatNumberToE164
     * when a picked number is converted.
     */
    private String mUserSimCountryIso;

    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommend_card_back);

        mUserSimCountryIso = getIntent().getStringExtra("sim_country_iso");

        TextView linkWWW = (TextView) findViewById(R.id.recommend_www);
        linkWWW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACECALL_WWW));
                startActivity(browserIntent);
            }
        });

        Button bPickPhone = (Button) findViewById(R.id.cb_pick_contact_phone);
        bPickPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks any app that can pick phone data items; the result URI is read in
                // onActivityResult under PICK_CONTACT_REQUEST.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
            }
        });

        Button bWhatsApp = (Button) findViewById(R.id.cb_whatup_recom);

        // When the package is missing, both the button and its title are hidden, so no listener is
        // ever set.
        if (appInstalledOrNot(this, WHATSAPP_PACKAGE_NAME)) {
            bWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent whatsupIntent = new Intent(Intent.ACTION_SEND);
                    whatsupIntent.setPackage(WHATSAPP_PACKAGE_NAME);
                    whatsupIntent.setType("text/plain");
                    whatsupIntent.putExtra(Intent.EXTRA_TEXT, RecommendActivity.this.getString(R.string.recom_sms_content));
                    startActivity(whatsupIntent);
                    }
            });
        } else {
            bWhatsApp.setVisibility(View.GONE);
            TextView tvWhatsApp = (TextView) findViewById(R.id.tv_whatup_title);
            tvWhatsApp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_REQUEST) {
            String phone = null;
            if (data != null) {
                Uri uri = data.getData();

                if (uri != null) {
                    Cursor c = null;
                    try {
                        // Reads only the number column of the first row at the returned URI; the
                        // cursor is closed in finally even if the query or the read throws.
                        c = getContentResolver().query(uri, new String[]{CommonDataKinds.Phone.NUMBER}, null, null, null);

                        if (c != null && c.moveToFirst()) {
                            phone = c.getString(0);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(phone)) {
                // A number that cannot be converted to E.164 leads to neither a server call nor an
                // SMS.
                String phoneNumberE164 = PhoneNumberUtils.formatNumberToE164(phone, mUserSimCountryIso);

                if (!TextUtils.isEmpty(phoneNumberE164))
                {
                    registerNUBNotificationInBackground(phoneNumberE164);

                    Intent sms = new Intent(Intent.ACTION_VIEW);
                    // The composer gets the number as picked, not the E.164 form sent to the
                    // server.
                    sms.putExtra("address", phone);
                    sms.setType("vnd.android-dir/mms-sms");
                    sms.putExtra("sms_body", getString(R.string.recom_sms_content));
                    try {
                        startActivity(sms);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, getString(R.string.no_sms_activity), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sendInBackground != null) {
            sendInBackground.cancel(true);
        }
    }

    /**
     * The task keeps its own HTTPAuthPost so that onCancelled can abort the request in flight.
     */
    private void registerNUBNotificationInBackground(final String phoneE164) {
        if (sendInBackground == null) {
            sendInBackground = new AsyncTask<String, Void, Integer>() {
                private final HTTPAuthPost post = new HTTPAuthPost();

                @Override
                protected Integer doInBackground(String... params) {
                    final String targetPhoneE164 = params[0];
                    final Context context = RecommendActivity.this.getApplicationContext();

                    // The username comes from the "usernamekey" entry, or is empty when absent;
                    // the password argument is derived from that username by
                    // User.hashSearchPassword.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("facecallshared", MODE_PRIVATE);
                    String username = sharedPreferences.getString("usernamekey", "");
                    // Stays -1 if the request throws an IOException; onPostExecute only clears the
                    // task reference and does not read the result.
                    int result = -1;

                    try {
                        result = NetworkUtilities.registerNewAppUserNotification(
                                post, context, username, User.hashSearchPassword(username), targetPhoneE164);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(final Integer result) {
                    sendInBackground = null;
                }

                @Override
                protected void onCancelled(final Integer result) {
                    // Runs when the cancel call in onDestroy reaches the task, aborting the
                    // pending HTTP post unless it is already aborted.
                    if (!post.isAborted()) {
                        post.abort();
                    }
                }

            }.execute(phoneE164);
        }
    }

    /**
     * Returns true when the package is installed.
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // is the only case that returns false.
        PackageManager pm = context.getPackageManager();
        boolean app_installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }
}
