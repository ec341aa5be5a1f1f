package com.zalnomex.facecall.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.GsonUserRegistrationInfo;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment for registering new users. Collects the user's mobile number and Google account
 * and sends the registration to the server.
 */
public class RegisterLoginFragment extends Fragment implements SaveUserData {
    /**
     * Page index of this fragment in the pager. onSlideSwitched compares the target position with
     * it to decide whether to fill the view or read from it.
     */
    public static final int PAGER_POSITION = 1;

    /**
     * True while a registration task is running.
     */
    private boolean isAuthTaskInProgress = false;
    /**
     * Set in onAttach. It supplies the shared User and the application context used by the
     * registration task.
     */
    private RegisterActivityCallBack mListener = null;

    private AutoCompleteTextView mAccountTypes;

    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private EditText medTextMobile = null;

    /**
     * The registration task, created when a sign in is attempted and cancelled when the
     * fragment is destroyed.
     */
    private AsyncTask<User, Void, GsonUserRegistrationInfo> sendInBackground = null;

    public static RegisterLoginFragment newInstance() {
        return new RegisterLoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View registerView = inflater.inflate(R.layout.fragment_register_login, container, false);
        mLoginFormView =  registerView.findViewById(R.id.register_form);
        mLoginStatusView = registerView.findViewById(R.id.register_status_layout);
        mLoginStatusMessageView = (TextView) registerView.findViewById(R.id.register_status_show_message);
        medTextMobile = (EditText) registerView.findViewById(R.id.register_mobile_phone);

        mAccountTypes = (AutoCompleteTextView) registerView.findViewById(R.id.et_account_types);
        // init account names into this view
        initAccountsAutoComplete(getActivity(), mAccountTypes);


        // make the terms and policy links clickable
        TextView tv =(TextView)registerView.findViewById(R.id.textview_terms_and_policy);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        registerView.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });

        return registerView;
    }

    // called when the fragment is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel the asynchronous task if it is still running, since we're going away
        if(sendInBackground!=null)
        {
            // Cancelling with interruption lets a blocking token or network call in doInBackground
            // stop early.
            sendInBackground.cancel(true);
            // onPostExecute checks this field and drops any result that arrives after the fragment
            // is gone.
            sendInBackground=null;
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement RegisterActivityCallBack. Otherwise attaching fails
            // right away with a message naming the activity.
            mListener = (RegisterActivityCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RegisterActivityCallBack");
        }
    }

    /**
     * Arriving on this page shows the number already stored in the User. Leaving it copies the
     * typed number back. An empty field never overwrites a stored number.
     */
    @Override
    public void onSlideSwitched(int toPosition, User user) {
        if(toPosition == PAGER_POSITION) {
            // init the phone edit text view if the user number were already received
            if(medTextMobile!=null && !TextUtils.isEmpty(user.getMobileNational())) {
                medTextMobile.setText(user.getMobileNational());
            }
        } else {
            if(medTextMobile!=null && !TextUtils.isEmpty(medTextMobile.getText().toString())) {
                user.setMobileNational(medTextMobile.getText().toString());
            }
        }
    }

    /**
     * Fill the view with the Google accounts of the device; the first one is preselected.
     */
    private void initAccountsAutoComplete(Context context, AutoCompleteTextView ac) {
        Account[] googleAccounts = AccountManager.get(context)
                .getAccountsByType("com.google");
        String[] accountNames = null;

        if (googleAccounts.length > 0) {
            accountNames = new String[googleAccounts.length];

            for (int i = 0; i < accountNames.length; i++) {
                accountNames[i] = googleAccounts[i].name;
            }
        } else { // no accounts found
            // A single empty entry keeps accountNames[0] valid when the device has no Google accounts.
            // The field then starts blank, and attemptLogin rejects it because it has no "@".
            accountNames = new String[] { "" };
        }

        ac.setText(accountNames[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_dropdown_item_1line, accountNames);
        ac.setAdapter(adapter);
    }

    /**
     * Note - this method should be called on the UI thread. Attempts to sign in or register the account
     * specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    protected void attemptLogin() {
        // Ignores repeated taps while a registration task is running, so only one request is sent
        // at a time.
        if(isAuthTaskInProgress) {
            return;
        }
        // Store values at the time of the login attempt.
        final String mobileAsType = medTextMobile.getText().toString();
        // The same User object is filled by every page through onSlideSwitched, so it carries the
        // avatar and name from the image page.
        final User user = mListener.getRegisteringUser();

        View focusView = null;
        boolean cancel = false;

        // The profile checks stop at the first failure and show a dialog. The phone and account
        // fields are not checked in that case.
        if(user.getAvatarUrl() == null) {
            cancel = true;
            showDialog(getString(R.string.user_invalid_dialog_title), getString(R.string.user_invalid_profile_image));
        } else if(user.getAvatarSize() > Constants.IMAGE_MAX_SIZE) {
            cancel = true;
            showDialog(getString(R.string.user_invalid_dialog_title), getString(R.string.user_invalid_register_image_size));
        } else if(TextUtils.isEmpty(user.getUserFullName())) {
            cancel = true;
            showDialog(getString(R.string.user_invalid_dialog_title), getString(R.string.user_invalid_profile_name));
        } else { // check phone number E164
            // Stays null when the input is not dialable. It is only read when cancel is false, and
            // that case always has a formatted number.
            String mobileE164 = null;
            if(PhoneNumberUtils.isDialable(mobileAsType)) {
                mobileE164 = PhoneNumberUtils.formatNumberToE164(mobileAsType, user.getSimCountryIso());
                if(mobileE164 == null) {
                    cancel = true;
                    // The phone number received can't be seen at the E164 number format
                    medTextMobile.setError(getString(R.string.error_phone_not_e164_formant));
                    focusView = medTextMobile;
                }
            } else {
                cancel = true;
                medTextMobile.setError(getString(R.string.error_field_numbers_required));
                focusView = medTextMobile;
            }

            // The account is checked even when the phone number failed, so both field errors
            // appear together. Focus then goes to the account field because it is set last.
            String userAccount = mAccountTypes.getText().toString();
            // Check for a valid account email.
            if (TextUtils.isEmpty(userAccount) || !userAccount.contains("@")) {
                mAccountTypes.setError(getString(R.string.error_field_required));
                focusView = mAccountTypes;
                cancel = true;
            }

            // Every failure in this branch also sets focusView, so it is never null here.
            if (cancel) {
                focusView.requestFocus();// Something gone wrong. Don't execute.

            } else {  // Got e.164 phone number.
                user.setMobileE164(mobileE164);
                user.setMobileNational(mobileAsType);
                user.setUserAccount(userAccount);

                mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
                showProgress(true);
                // Set before the task starts. It is cleared only at the end of onPostExecute, or
                // never if the activity finishes after a successful registration.
                isAuthTaskInProgress = true;
                sendInBackground = new UserLoginTask();
                sendInBackground.execute(user);
            }


        }
    }

    /**
     * Shows the progress UI and hides the login form.
     *
     * @param show true to show the progress, false to show the form
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible first so that the fading one can be seen. Their final
        // visibility is set only when each animation ends.
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                !show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Display alert dialog.
     */
    private void showDialog(String title, String message) {
        // Every dialog uses the tag "dialog".
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        android.support.v4.app.DialogFragment newFragment = MyDialogFragment.newInstance(title, message);
        // Allowing state loss, as a result can arrive while the app is in the background.
        ft.add(newFragment, "dialog").commitAllowingStateLoss();
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<User, Void, GsonUserRegistrationInfo> {

        @Override
        protected GsonUserRegistrationInfo doInBackground(User... params) {
            // We have only one user to login in with.
            final User user = params[0];
            GsonUserRegistrationInfo gUserResult = null;

            String authToken = null;
            Context context = mListener.getAppContext();
            try {
                // get an ID token for the server client id from Google Play services
                authToken = GoogleAuthUtil.getToken(
                        context,
                        user.getUserAccount(),
                        "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
            // A token failure, whether from an exception or a null token, is reported as code 600.
            // onPostExecute shows the user_not_exist dialog for that code.
            if(authToken == null) {
                gUserResult = new GsonUserRegistrationInfo(Constants.I2CON_UNAUTHORIZED);
            } else {
                // register in the server with the token
                gUserResult = NetworkUtilities.register(context,  authToken,
                        user.getUserAsJson(),String.valueOf(user.getAvatarSize()), user.getAvatarUrl());
                // download the avatar
                if(gUserResult.getSyncCode() == HttpURLConnection.HTTP_OK && gUserResult.getIconKey()!=null) {
                    // Locale.US keeps the digits ASCII whatever the device locale is. The name has
                    // one-second resolution, and the stream does not append, so two downloads in
                    // the same second write the same file.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    String pictureName = "IMG_" + timeStamp + "_.jpg";
                    String cashePath = context.getCacheDir().getPath();
                    File userProfileFile = new File(cashePath + File.separator + pictureName);
                    FilterOutputStream out = null;
                    boolean cancelled = false;
                    try {
                        out = new FilterOutputStream(
                                new FileOutputStream(userProfileFile.getAbsolutePath(), false));
                        boolean result = NetworkUtilities.downloadUrlToStream(
                                gUserResult.getIconKey(),out);
                        // If the download fails, the local icon key stays null. No avatar path or
                        // icon version is then saved to preferences.
                        if(result) {
                            gUserResult.setLocalIconKey(userProfileFile.getAbsolutePath());
                        }
                        // Cancellation is checked only after the download finishes. A cancelled
                        // run returns null, and onPostExecute ignores null.
                        cancelled = isCancelled();
                    } catch (FileNotFoundException e) {
                        // ignore
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {/*ignore*/}
                        }
                    }
                    if(cancelled){
                        gUserResult = null;
                    }
                }
            }
            // pass gUserResult to onPostExecute().
            return gUserResult;
        }

        /**
         * Runs on the UI thread. Every code except a fully successful HTTP_OK shows its dialog, if
         * any, and then falls through to reset the form. Unlisted codes reset it without a dialog.
         */
        @Override
        protected void onPostExecute(final GsonUserRegistrationInfo userInfo) {
            // The Register request returned us the result.
            // The back button was 'pressed', or the previous task was cancelled.
            if(userInfo==null || sendInBackground==null)
            {
                return;
            }
            // handle the registration result code.
            switch(userInfo.getSyncCode()) {
                case HttpURLConnection.HTTP_CONFLICT: {
                    showDialog(getString(R.string.server_invalid_dialog_title),
                            getString(R.string.user_conflict_email));
                    break;
                }
                case HttpURLConnection.HTTP_PRECON_FAILED: {
                    showDialog(getString(R.string.server_invalid_dialog_title),
                            getString(R.string.user_conflict_phone_number));
                    break;
                }
                case HttpURLConnection.HTTP_BAD_GATEWAY: {
                    showDialog(getString(R.string.server_invalid_dialog_title),
                            getString(R.string.no_network_connection_toast));
                    break;
                }
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
                    showDialog(getString(R.string.server_invalid_dialog_title),
                            getString(R.string.network_timeout_toast));
                    break;
                }
                case Constants.I2CON_UNAUTHORIZED: {
                    showDialog(getString(R.string.login_server_error),
                            getString(R.string.user_not_exist_toast));
                    break;
                }
                case HttpURLConnection.HTTP_OK: {
                    // Saving all into facecallshared with the Edit.
                    SharedPreferences.Editor editor = getActivity()
                            .getSharedPreferences("facecallshared", Context.MODE_PRIVATE).edit();
                    // Only non-null fields are written, so a missing field keeps any value saved
                    // earlier.
                    editor.putString("usernamekey",
                            userInfo.getUserName());

                    // Only the not null objects are being saved.
                    if(userInfo.getDispalyname(false)!=null) {
                        editor.putString("displaynamekey",
                                userInfo.getDispalyname(false));
                    }

                    if(userInfo.getmMobileNational()!=null) {
                        editor.putString("mobilenational",
                                userInfo.getmMobileNational());
                    }

                    if(userInfo.getmMobileE164()!=null) {
                        editor.putString("e164mobile",
                                userInfo.getmMobileE164());
                    }

                    if (userInfo.getCountryCode() != null) {
                        editor.putLong("usercoutrycode",
                                userInfo.getCountryCode());
                    }

                    if(userInfo.getLocalIconKey()!=null) {
                        editor.putString("avatar.path",
                                userInfo.getLocalIconKey());
                        // The icon version is saved only together with the avatar path.
                        editor.putInt("iconversion", userInfo.getIconVersion());
                    }

                    // Apply the updates
                    editor.apply();

                    // Without an E.164 number no account can be named; the form is shown again.
                    if (userInfo.getmMobileE164() == null) break;

                    // Creating the new created account on this device.
                    final Account newAccount = new Account(
                            userInfo.getmMobileE164().substring(1), "com.zalnomex.facecall");
                    // The account name is the E.164 number without its first character. For
                    // example, "+15551234567" becomes "15551234567".
                    AccountManager accountManager = (AccountManager) mListener.getAppContext().getSystemService(
                            Context.ACCOUNT_SERVICE);
                    // addAccountExplicitly returns false if the account already exists or cannot
                    // be added. The activity then stays open and the form is shown again.
                    if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                        // The account can sync contacts, but only when a sync is requested, not
                        // automatically.
                        ContentResolver.setIsSyncable(newAccount, ContactsContract.AUTHORITY, 1);
                        ContentResolver.setSyncAutomatically(newAccount, ContactsContract.AUTHORITY, false);

                        // Finishing the activity
                        getActivity().setResult(WelcomeActivity.RESULT_REGISTERED);
                        // Returning here skips the form reset, because the activity is closing.
                        getActivity().finish();
                        return;
                    }
                }
            } // switch

            // Finished the register task and reset the view to hold the given details.
            showProgress(false);
            // Clearing the flag lets the user correct the data and try again.
            isAuthTaskInProgress = false;
        }

    }

    /**
     * Simple Message Dialog.
     */
    public static class MyDialogFragment extends DialogFragment {

        /**
         * Title and message go in the arguments bundle, so the dialog can be rebuilt after the
         * fragment is recreated.
         */
        public static MyDialogFragment newInstance(String title, String message) {
            MyDialogFragment frag = new MyDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // No action is needed here. The positive button dismisses the
                                // dialog by itself.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();
        }
    }

}
