package com.zalnomex.facecall.facemap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageResizer;
import com.zalnomex.facecall.i2conSyncAdapter.AuthenticationActivity;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.MapLocationMessage;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.notify.GPSReceiverCallBack;
import com.zalnomex.facecall.preferences.ProfileMapSildeFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.HttpURLConnection;

/**
 * Shows the device's current location as a marker on a map, under a description field. The int
 * extra activity_type selects what the confirm button does with them:
 * 100 (new location message) starts FCCListActivity to pick the recipients and finishes when it
 * reports success; 111 sends them to the one FaceCall contact of the extras contact_name,
 * contact_image_url and contact_serverId; 120 (profile address) returns result 245 with
 * gps.latitude, gps.longitude and gps.address.
 */
public class FaceMapActivity extends Activity implements GPSReceiverCallBack {

    public static final int TYPE_SEND_TO_CONTACT = 111;
    public static final int TYPE_PROFILE_ADDRESS = 120;

    private int mActivityType;
    private long mServerId = 0;

    private GoogleMap mMap;
    private MarkerOptions mMarker;
    /**
     * The last location delivered; null until the first one, and the confirm button stays
     * disabled until then.
     */
    private Location mLocation = null;

    private LocationManager mLocationManager;
    private final GPSLocationListener mLocationListener = new GPSLocationListener(this);

    private EditText mDescView;
    private Button mConfirmButton;

    /**
     * Held so onDestroy can cancel a send still in flight (type 111 only).
     */
    private AsyncTask<Void, Void, Integer> sendInBackground = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_map);

        Intent intent = getIntent();
        mActivityType = intent.getIntExtra("activity_type", 100);

        mDescView = (EditText) findViewById(R.id.edt_location_desc);
        mConfirmButton = (Button) findViewById(R.id.btn_location_confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmLocation();
            }
        });

        mMarker = new MarkerOptions().infoWindowAnchor(0.5f, 0.5f);
        if (mActivityType == TYPE_PROFILE_ADDRESS) {
            // The profile's own name and avatar mark its address.
            mMarker.title(intent.getStringExtra("displaynamekey"));
            String avatarPath = intent.getStringExtra("avatar.path");
            if (avatarPath != null) {
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(avatarPath, Constants.ICON_ON_MAP_SIZE, Constants.ICON_ON_MAP_SIZE, null);
                if (bitmap != null) {
                    mMarker.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }
            }
        } else if (mActivityType == TYPE_SEND_TO_CONTACT) {
            mServerId = intent.getLongExtra("contact_serverId", 0);
            if (getActionBar() != null) {
                getActionBar().setSubtitle(intent.getStringExtra("contact_name"));
            }
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10,
                mLocationListener);
        // The last fix, if any, shows at once; the updates then move the marker.
        if (mLocation == null) {
            Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown != null) {
                onGPSLocationChanged(lastKnown);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sendInBackground != null) {
            sendInBackground.cancel(true);
        }
    }

    @Override
    public void onGPSLocationChanged(Location location) {
        mLocation = location;
        mMarker.position(new LatLng(location.getLatitude(), location.getLongitude()));
        onResetMapMarker(mMarker);
        mConfirmButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FCCListActivity.FCC_LIST_REQUEST_CODE) {
            // Any other result leaves the location on screen to send again.
            if (resultCode == FCCListActivity.FCC_LIST_RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == AuthenticationActivity.AUTH_REQUEST_CODE) {
            // As FCCListActivity does: a new cookie is stored and the message sent again with it;
            // 700 (no connection) shows a dialog whose OK finishes; any other result finishes.
            if (resultCode == AuthenticationActivity.AUTH_RESULT_OK_CODE) {
                final String newCookie = data.getStringExtra(AuthenticationActivity.AUTH_RESULT_COOKIE);
                if (newCookie != null && newCookie.length() > 5) {
                    getSharedPreferences("facecallshared", MODE_PRIVATE).edit()
                            .putString("auth.cookie", newCookie).apply();
                    sendMessageInBackground(newCookie);
                }
            } else if (resultCode == AuthenticationActivity.AUTH_RESULT_ERR_CODE) {
                showDialog(getString(R.string.no_network_connection_toast));
            } else {
                finish();
            }
        }
    }

    /**
     * Hands the location and the description on as activity_type asks.
     */
    private void onConfirmLocation() {
        final String latitude = String.valueOf(mLocation.getLatitude());
        final String longitude = String.valueOf(mLocation.getLongitude());
        final String description = mDescView.getText().toString();

        switch (mActivityType) {
            case TYPE_PROFILE_ADDRESS:
                Intent result = new Intent();
                result.putExtra("gps.latitude", latitude);
                result.putExtra("gps.longitude", longitude);
                result.putExtra("gps.address", description);
                setResult(ProfileMapSildeFragment.RESULT_NEW_MARKER, result);
                finish();
                break;
            case TYPE_SEND_TO_CONTACT:
                mConfirmButton.setEnabled(false);
                sendMessageInBackground(getCookie());
                break;
            default:
                Intent iFCCList = new Intent(this, FCCListActivity.class);
                iFCCList.putExtra("auth.cookie", getCookie());
                iFCCList.putExtra("loc_latitude", latitude);
                iFCCList.putExtra("loc_longitude", longitude);
                iFCCList.putExtra("location_description", description);
                startActivityForResult(iFCCList, FCCListActivity.FCC_LIST_REQUEST_CODE);
                break;
        }
    }

    /**
     * The web-login cookie stored by the last login, or null before the first one.
     */
    private String getCookie() {
        final SharedPreferences prefs = getSharedPreferences("facecallshared", MODE_PRIVATE);
        return prefs.getString("auth.cookie", null);
    }

    /**
     * Sends the shown location and description to mServerId. The message is built anew for each
     * send, because toJson Base64-encodes the description in place.
     */
    private void sendMessageInBackground(final String cookie) {
        final MapLocationMessage message = new MapLocationMessage(
                String.valueOf(mLocation.getLatitude()), String.valueOf(mLocation.getLongitude()),
                mDescView.getText().toString(), cookie);
        message.setRecipients(new Long[] {mServerId});
        message.createSentTimeUTC();

        sendInBackground = new AsyncTask<Void, Void, Integer>() {
            private final HTTPAuthPost post = new HTTPAuthPost();

            @Override
            protected Integer doInBackground(Void... params) {
                return NetworkUtilities.sendMapLocationMessage(getApplicationContext(), post,
                        cookie, User.hashSearchPassword(cookie), message.toJson());
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                sendInBackground = null;
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        Toast.makeText(FaceMapActivity.this, getString(R.string.location_message_sent),
                                Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        startActivityForResult(new Intent(FaceMapActivity.this,
                                AuthenticationActivity.class), AuthenticationActivity.AUTH_REQUEST_CODE);
                        break;
                    case 417:
                        showDialog(getString(R.string.user_not_exist_toast));
                        break;
                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                        showDialog(getString(R.string.no_network_connection_toast));
                        break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        showDialog(getString(R.string.network_timeout_toast));
                        break;
                    default:
                        finish();
                }
            }

            @Override
            protected void onCancelled(Integer result) {
                post.abort();
            }
        }.execute();
    }

    /**
     * The send error dialog of FCCListActivity; its OK finishes this activity.
     */
    private void showDialog(String message) {
        FCCListActivity.MyDialogFragment.newInstance(getString(R.string.meesage_send_server_error),
                message).show(getFragmentManager(), "dialog");
    }

    private void setUpMapIfNeeded() {
        // getMap is null until the map fragment has its view; onResume tries again.
        if (mMap == null) {
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null && mLocation != null) {
                onResetMapMarker(mMarker);
            }
        }
    }

    private void onResetMapMarker(MarkerOptions markerOptions) {
        if (mMap != null) {
            mMap.clear();
            mMap.addMarker(markerOptions);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerOptions.getPosition(), 14));
        }
    }

    /**
     * Hands each location the LocationManager delivers to a GPSReceiverCallBack.
     */
    private static class GPSLocationListener implements LocationListener {

        private final GPSReceiverCallBack mCallBack;

        GPSLocationListener(GPSReceiverCallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void onLocationChanged(Location location) {
            mCallBack.onGPSLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
