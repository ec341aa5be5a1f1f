/*
 * Runs the first page of the registration pager, where the user picks a profile image and types a
 * display name. Tapping the image opens a choice dialog that hands the gallery or camera work to
 * the host activity through RegisterActivityCallBack. When the pager switches, onSlideSwitched
 * fills the views from the shared User or copies the typed name back into it. A background task
 * shrinks the chosen image file, decodes a preview at the view's size and records the file size on
 * the registering user. A static flag, shared by every instance and cleared in onDestroy, keeps
 * the preview from being decoded again on later switches.
 */
package com.zalnomex.facecall.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageResizer;
import com.zalnomex.facecall.i2conSyncAdapter.User;

import java.util.List;

/**
 * Fragment for obtaining image from the user either by taking a camera shot or by using the
 * gallery application.
 */
public class RegisterObtainImageFragment extends Fragment implements SaveUserData {
    public static final int PAGER_POSITION = 0;
    /**
     * Static and false until onCreate queries the package manager; the image dialog reads it to
     * decide whether the camera choice does anything.
     */
    public static boolean hasCamea = false;

    /**
     * Static, so it is shared by all instances of this fragment; it is set only after a bitmap has
     * been shown and is cleared when a fragment is destroyed.
     */
    private static boolean mImageLoaded = false;

    private RegisterActivityCallBack mListener = null;
    private TextView medTextName = null;
    private ImageView mProfileImageView = null;

    /**
     * Holds only a non-empty name confirmed with OK, and is copied into the User only when the
     * pager leaves this page.
     */
    private String mCurrentDispalyName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks if the device has a camera as a feature
        hasCamea = getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createAvatarView = inflater.inflate(R.layout.fragment_register_obtain_image, container, false);

        mProfileImageView = (ImageView) createAvatarView.findViewById(R.id.register_obtain_croped_image);
        mProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mProfileImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog d = new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.select_pic_dialog_title)
                        .setItems(R.array.select_picture_dialog_items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item index 0 goes to the host's gallery browsing; any other
                                // index asks for a camera shot only when hasCamea is true,
                                // otherwise the tap just closes the dialog.
                                if(which == 0) {
                                    mListener.browsePicture();
                                } else if(hasCamea) {
                                    mListener.photographPicture();
                                }
                            }
                        })
                        // Set Cancel (Negative) Button
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
                d.show();
            }
        });
        medTextName = (TextView) createAvatarView.findViewById(R.id.profileName);
        final TextView medTextNameHint = (TextView) createAvatarView.findViewById(R.id.profileNameHint);
        ImageButton bWriteName = (ImageButton) createAvatarView.findViewById(R.id.button_write_name);
        // Let the user write the display name.
        bWriteName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Context context = v.getContext();
                LayoutInflater factory = LayoutInflater.from(context);
                final View textEntryView = factory.inflate(R.layout.alert_dialog_display_name_entry, null);

                AlertDialog d = new AlertDialog.Builder(context)
                        .setIcon(null)
                        .setTitle(R.string.write_name_dialog_title)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText pTextName = (EditText) textEntryView.findViewById(R.id.username_edit);
                                // The keyboard is hidden with the entry field's window token
                                // before the dialog closes, so it does not stay open over the
                                // page.
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(pTextName.getWindowToken(), 0);

                                // An empty entry keeps the previous name, but the hint below is
                                // hidden either way.
                                if(!TextUtils.isEmpty(pTextName.getText())){
                                    mCurrentDispalyName = pTextName.getText().toString();
                                    medTextName.setText(mCurrentDispalyName);
                                }
                                medTextNameHint.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    /* User clicked cancel */
                                    EditText pTextName = (EditText) textEntryView.findViewById(R.id.username_edit);
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(pTextName.getWindowToken(), 0);
                                }
                            })
                        .create();
                d.show();
            }
        });

        return createAvatarView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (RegisterActivityCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RegisterActivityCallBack");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared flag makes the next instance decode the avatar again, since its new
        // image view starts empty.
        mImageLoaded = false;
    }

    @Override
    public void onSlideSwitched(int toPosition, User user) {
        // Entering this page fills the views from the User; leaving it writes the name back only
        // when one was typed, so an empty field never clears a name already stored.
        if(toPosition == PAGER_POSITION) {
            // init the Name TextView if the name were already received
            if(medTextName!=null && !TextUtils.isEmpty(user.getUserFullName())) {
                medTextName.setText(user.getUserFullName());
            }
            // For example, the first switch to position 0 with an avatar path starts a load; once
            // a bitmap is shown later switches skip it, and if decoding gave null the flag stays
            // false and the next switch tries again.
            if(user.getAvatarUrl() != null && !mImageLoaded) {
                loadImageView(user.getAvatarUrl());
            }
        } else if(!TextUtils.isEmpty(mCurrentDispalyName)) {
            user.setUserFullName(mCurrentDispalyName);
        }
    }

    /**
     * Set the user profile image.
     * @param bitmapUrl the path to the cropped uri.
     */
    public void loadImageView(String bitmapUrl) {
         // Each call starts a new task; the preview and avatar size come from whichever task
         // finishes last.
         new LoadBitmapAsyncTask().execute(bitmapUrl);
    }


    /**
     * Checks whether an activity which can handle a particular intent actually exists.
     * @param context The application's environment.
     * @param action  The Intent action to check for availability.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        // Resolves only the bare action, with no data or type, and counts activities matching
        // MATCH_DEFAULT_ONLY; any match returns true.
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Load Bitmap into the view.
     */
    private class LoadBitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... path) {
            // Only the first path is used; further arguments are ignored.
            String filename = path[0];
            Bitmap bitmap = null;

            // Limit the size of the bitmap file and get its resulting size
            int avatarSize = ImageResizer.forceBitmapFromFileMaxSize(filename);

            // Only decode when the file could be handled
            if (avatarSize > 0) {
                // The target size is the image view's current width and height, read from the
                // background thread.
                bitmap = ImageResizer.decodeSampledBitmapFromFile(filename,
                        mProfileImageView.getWidth(), mProfileImageView.getHeight(), null);

                // The size is stored on the shared registering user, where RegisterLoginFragment
                // compares it with Constants.IMAGE_MAX_SIZE before registering; a result of zero
                // or less leaves both the bitmap null and the stored size unchanged.
                mListener.getRegisteringUser().setAvatarSize(avatarSize);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            // A null result keeps the old image and leaves the flag false, so the next switch to
            // this page retries the load.
            if(thumbnail!=null) {
                mProfileImageView.setImageBitmap(thumbnail);
                mImageLoaded = true;
            }
        }
    }
}
