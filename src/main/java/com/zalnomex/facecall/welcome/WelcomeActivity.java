package com.zalnomex.facecall.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalnomex.facecall.R;

/**
 * The entry screen for a user without a FaceCall account. Its button opens the registration
 * wizard (RegisterActivity) for a result. When the wizard reports a registration (543), this
 * screen finishes with RESULT_OK, so whoever opened it carries on. RegisterActivity's Up comes
 * back here.
 */
public class WelcomeActivity extends Activity {

    /**
     * Request code of the registration wizard.
     */
    private static final int REGISTER_REQUEST_CODE = 542;

    /**
     * Result code RegisterLoginFragment sets when the account was created.
     */
    static final int RESULT_REGISTERED = 543;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.button_welcome_register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(WelcomeActivity.this, RegisterActivity.class),
                        REGISTER_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result (Back, Up) leaves this screen open, so the user can try again.
        if (requestCode == REGISTER_REQUEST_CODE && resultCode == RESULT_REGISTERED) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
