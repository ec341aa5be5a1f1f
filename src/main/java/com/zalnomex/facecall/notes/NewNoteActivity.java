/*
 * Lets the user enter or edit a note made of a title and a phone number, saves it through the
 * notes content provider, and finishes with a result code for the grid screen. onCreate reads the
 * launching intent: ACTION_INSERT may prefill the phone, while ACTION_EDIT prefills both fields
 * and stores the row id in noteRowId. The OK button passes the fields to an AsyncTask, which
 * inserts when noteRowId is -1 and updates otherwise; its onPostExecute sets the result and
 * finishes. The microphone icons start a speech recognizer, and onActivityResult copies the
 * recognized text into the matching field.
 */
package com.zalnomex.facecall.notes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalnomex.facecall.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class NewNoteActivity extends Activity implements View.OnClickListener {

    private EditText medTextTitle = null;
    private EditText medTextPhone = null;

    /**
     * Distinct request codes tell onActivityResult whether a speech result belongs in the title or
     * the phone field.
     */
    private static final int VOICE_RECOGNITION_REQUEST_TITLE_CODE = 0x10e1;
    private static final int VOICE_RECOGNITION_REQUEST_PHONE_CODE = 0x10e2;

    /**
     * Row id of the note being edited, or -1 for a new note. Being static, it outlives this
     * instance and is read later from the background task.
     */
    private static long noteRowId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_new);
        Button okButton;
        Button cancelButton;
        // Reset on each creation so a row id left by an earlier edit cannot turn a new insert into
        // an update.
        noteRowId = -1;
        medTextTitle = (EditText) findViewById(R.id.edt_title);
        medTextPhone = (EditText) findViewById(R.id.edt_phone);

        final Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_INSERT.equals(action)) {
                // The phone is copied only when the extra is non-empty, so the field keeps its
                // hint otherwise.
                if (!TextUtils.isEmpty(intent.getStringExtra("phone"))) {
                    medTextPhone.setText(intent.getStringExtra("phone"));
                }
            } else if (Intent.ACTION_EDIT.equals(action)) {
                String noteTitleText = intent.getStringExtra("title").trim();
                if (!TextUtils.isEmpty(noteTitleText)) {
                    medTextTitle.setText(noteTitleText);
                }
                if (!TextUtils.isEmpty(intent.getStringExtra("phone"))) {
                    medTextPhone.setText(intent.getStringExtra("phone"));
                }
                // A missing _id extra yields -1, which makes the later save an insert instead of
                // an update.
                noteRowId = intent.getLongExtra("_id", -1);
            }
            okButton = (Button) findViewById(R.id.btn_create_note_ok);
            cancelButton = (Button) findViewById(R.id.btn_create_note_cancel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = medTextTitle.getText().toString();
                    String phone = medTextPhone.getText().toString();
                    // A note with no phone is not saved and the screen stays open. An empty title
                    // is replaced by a single space before saving.
                    if (!TextUtils.isEmpty(phone)) {
                        medTextTitle.setText("");
                        medTextPhone.setText("");
                        if (TextUtils.isEmpty(title)) title = " ";
                        addOrUpdateNoteInBackground(title, phone);
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(NotesGridActivity.RESULT_NOTE_CANCELED);
                    finish();
                }
            });
            ImageView speakTitle = (ImageView) findViewById(R.id.iv_title_Mic);
            ImageView speakPhone = (ImageView) findViewById(R.id.iv_phone_Mic);
            PackageManager pm = getPackageManager();
            // The mic icons get listeners only if some installed activity handles the
            // speech-recognition intent; otherwise both are disabled.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                speakTitle.setOnClickListener(this);
                speakPhone.setOnClickListener(this);
            } else {
                speakTitle.setEnabled(false);
                speakPhone.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_title_Mic) {
            startVoiceRecognitionActivity(VOICE_RECOGNITION_REQUEST_TITLE_CODE);
        } else if (v.getId() == R.id.iv_phone_Mic) {
            startVoiceRecognitionActivity(VOICE_RECOGNITION_REQUEST_PHONE_CODE);
        }
    }

    /**
     * Writes title and phone on a background thread. It returns the new row id after an insert or
     * the number of rows changed after an update, and both are positive on success. onPostExecute
     * therefore maps any value above zero to RESULT_NOTE_CREATED and anything else to
     * RESULT_NOTE_CANCELED, then finishes.
     */
    protected void addOrUpdateNoteInBackground(String title, String phone) {
        new AsyncTask<String, Void, Long>() {
            @Override
            protected Long doInBackground(String... params) {
                String title = params[0];
                String phone = params[1];
                Long result;
                ContentResolver cr = NewNoteActivity.this.getApplicationContext().getContentResolver();

                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("phone", phone);
                // A single timestamp string fills modified and, for an insert, created, so a new
                // note starts with both values equal.
                Timestamp ts = new Timestamp(System.currentTimeMillis());
                values.put("modified", ts.toString());
                if (noteRowId == -1) {
                    values.put("created", ts.toString());
                    Uri newUri = cr.insert(NotesProvider.CONTENT_URI, values);
                    result = ContentUris.parseId(newUri);
                } else {
                    // Appends the row id as the last path segment, which the provider treats as a
                    // single-row update.
                    Uri noteUri = ContentUris.withAppendedId(NotesProvider.CONTENT_FILTER_URI, noteRowId);
                    result = (long) cr.update(noteUri, values, null, null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Long res) {
                if (res > 0) {
                    setResult(NotesGridActivity.RESULT_NOTE_CREATED);
                } else {
                    setResult(NotesGridActivity.RESULT_NOTE_CANCELED);
                }
                finish();
            }
        }.execute(title, phone);
    }

    /**
     * Requests up to five free-form results. requestCode is returned to onActivityResult so the
     * text lands in the right field.
     */
    private void startVoiceRecognitionActivity(int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_invoke));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VOICE_RECOGNITION_REQUEST_TITLE_CODE && resultCode == RESULT_OK) {
            // For the title, the recognizer's first result is used as it stands.
            final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (null != matches && matches.size() > 0) {
                medTextTitle.setText(matches.get(0));
            }

        } else if (requestCode == VOICE_RECOGNITION_REQUEST_PHONE_CODE && resultCode == RESULT_OK) {
            final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // For the phone, spaces are removed from each result in turn, and the first result
            // that is then all digits is used. For example, "555 12 34" becomes "5551234", while a
            // result containing any other character is skipped. If no result qualifies, the field
            // is left unchanged.
            StringBuilder sbnumber = new StringBuilder();
            if (null != matches) {
                for (String match : matches) {
                    // Emptied for each result so digits from an earlier one do not carry over.
                    sbnumber.delete(0, sbnumber.length());
                    for (int i = 0; i < match.length(); i++) {
                        if (match.charAt(i) != ' ')
                            sbnumber.append(match.charAt(i));
                    }
                    if ((sbnumber.toString()).matches("[0-9]+")) {
                        medTextPhone.setText(sbnumber.toString());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation runs on every finish, whether it comes from OK, cancel or the save
        // task.
        overridePendingTransition(R.anim.hold, R.anim.right_out);
    }
}
