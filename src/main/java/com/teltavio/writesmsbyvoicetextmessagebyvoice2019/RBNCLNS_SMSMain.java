/*
 * Lets the user write a text message by typing or by speech recognition, hear it read aloud, share
 * it, and send it as SMS to a main number plus a list of extra numbers. Both contact buttons open
 * the system contact picker; onActivityResult passes the pick to retrieveContactNumber, which
 * resolves a mobile number and routes it either into the main field or into the static contacts
 * list that the adapter shows, depending on isMainClicked. The mic button starts the recognizer,
 * whose first result replaces the message. The text-to-speech engine is built in onCreate and
 * enables the speak button in onInit. Each permission check asks at runtime and returns false, so
 * a denied action needs another tap once granted.
 */
package com.teltavio.writesmsbyvoicetextmessagebyvoice2019;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("ALL")
public class RBNCLNS_SMSMain extends Activity implements TextToSpeech.OnInitListener {

    // Speech To Text
    private final int REQ_CODE_SPEECH_INPUT = 100;

    // Text To Speech
    private TextToSpeech tts;
    /**
     * Used both as the picker's activity request code and as the contacts permission request code.
     */
    private static final int REQUEST_CODE_PICK_CONTACTS = 1;

    // Selecting Contact
    private Uri uriContact;
    /**
     * Carries the picked contact's id from the first query in retrieveContactNumber to the
     * phone-number query.
     */
    private String contactID;
    EditText edtContact;
    /**
     * Extra recipients beyond edtContact. The field is public and static so the adapter can read
     * it; entries stay for the life of the process until a send succeeds or a row is deleted.
     */
    public static ArrayList<String> contacts = new ArrayList<>();
    RBNCLNS_ContactsAdapter contactsAdapter;
    RecyclerView my_recycler_view;
    RelativeLayout card_view_outer, card_view, card_view2, header;

    TextView title, msg, sendto;
    ImageView ivBack;

    ImageView ivContact, ivMic, ivDelete, ivSpeak, ivErase, ivSend, ivShare, ivAddContacts;
    EditText edtMsg;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.rbnclns_sms_main);
        title = findViewById(R.id.title);
        msg = findViewById(R.id.msg);
        sendto = findViewById(R.id.sendto);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/regular.ttf");

        title.setTypeface(typeface);
        msg.setTypeface(typeface);
        sendto.setTypeface(typeface);
        // Stops the keyboard from opening on start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The engine starts asynchronously and later calls onInit on this activity.
        tts = new TextToSpeech(this, this);

        ivContact = findViewById(R.id.ivContact);
        ivMic = findViewById(R.id.ivMic);
        edtContact = findViewById(R.id.edtContact);
        edtContact.setTypeface(typeface);
        edtMsg = findViewById(R.id.edtMsg);
        edtMsg.setTypeface(typeface);
        ivDelete = findViewById(R.id.ivDelete);
        ivSpeak = findViewById(R.id.ivSpeak);
        // An ImageView can't start disabled from its layout. onInit enables it once the engine is ready.
        ivSpeak.setEnabled(false);
        ivErase = findViewById(R.id.ivErase);
        ivSend = findViewById(R.id.ivSend);
        ivShare = findViewById(R.id.ivShare);
        ivBack = findViewById(R.id.ivBack);
        ivAddContacts = findViewById(R.id.ivAddContacts);

        card_view_outer = findViewById(R.id.card_view_outer);

        my_recycler_view = findViewById(R.id.my_recycler_view);
        contactsAdapter = new RBNCLNS_ContactsAdapter(this);

        my_recycler_view.setLayoutManager(new LinearLayoutManager(this));
        my_recycler_view.setAdapter(contactsAdapter);

        // Shows or hides card_view_outer as the main number field fills or empties.
        edtContact.addTextChangedListener(new onEdit());

        ivBack.setOnClickListener(new onBack());

        ivContact.setOnClickListener(new onContact());

        ivAddContacts.setOnClickListener(new onAddContact());

        ivMic.setOnClickListener(new onMic());

        ivSpeak.setOnClickListener(new onSpeak());

        ivDelete.setOnClickListener(new onDelete());

        ivErase.setOnClickListener(new onErase());

        ivSend.setOnClickListener(new onSend());

        card_view = findViewById(R.id.card_view);
        card_view2 = findViewById(R.id.card_view2);

        // Offers the current message, even an empty one, to any app that accepts plain text.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, edtMsg.getText().toString());
                startActivity(Intent.createChooser(share, "Share using"));
            }
        });

        // Asks for storage permissions at startup; the returned flag is not used here.
        isReadWritePermissionGranted();


        header = findViewById(R.id.header);

        // Sizes scale from a 1080x1920 design: on a 720x1280 screen the header is 1080 * 720 /
        // 1080 = 720 px wide and 150 * 1280 / 1920 = 100 px high.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                1080 * getResources().getDisplayMetrics().widthPixels / 1080,
                150 * getResources().getDisplayMetrics().heightPixels / 1920
        );
        header.setLayoutParams(layoutParams);


        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                150 * getResources().getDisplayMetrics().widthPixels / 1080,
                150 * getResources().getDisplayMetrics().heightPixels / 1920
        );

        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        // Margins are raw pixels and do not scale with the screen.
        params1.setMargins(10, 0, 0, 0);

        ivBack.setLayoutParams(params1);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                960 * getResources().getDisplayMetrics().widthPixels / 1080,
                600 * getResources().getDisplayMetrics().heightPixels / 1920
        );
        // On a 720x1280 screen the message card becomes 640 by 400 px, centred.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 15, 0, 0);

        card_view.setLayoutParams(params);


        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                966 * getResources().getDisplayMetrics().widthPixels / 1080,
                167 * getResources().getDisplayMetrics().heightPixels / 1920
        );
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        params2.setMargins(0, 15, 0, 0);

        card_view2.setLayoutParams(params2);


        // Pins the speak button to the bottom right corner of its parent.
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                266 * getResources().getDisplayMetrics().widthPixels / 1080,
                111 * getResources().getDisplayMetrics().heightPixels / 1920
        );
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivSpeak.setLayoutParams(params3);


        // Both sides come from the screen width so the icon stays square, e.g. 100 * 720 / 1080 =
        // 66 px.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                100 * getResources().getDisplayMetrics().widthPixels / 1080,
                100 * getResources().getDisplayMetrics().widthPixels / 1080
        );
        layoutParams1.setMargins(0, 0, 10, 0);
        ivContact.setLayoutParams(layoutParams1);


        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                117 * getResources().getDisplayMetrics().widthPixels / 1080,
                117 * getResources().getDisplayMetrics().widthPixels / 1080
        );
        layoutParams2.setMargins(0, 0, 8, 0);
        ivAddContacts.setLayoutParams(layoutParams2);


        // All five action buttons share the 160x208 design size; only their 30 px margins differ,
        // and those set the spacing in the row.
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                160 * getResources().getDisplayMetrics().widthPixels / 1080,
                208 * getResources().getDisplayMetrics().heightPixels / 1920
        );

        ivErase.setLayoutParams(params4);

        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                160 * getResources().getDisplayMetrics().widthPixels / 1080,
                208 * getResources().getDisplayMetrics().heightPixels / 1920
        );

        params5.setMargins(30, 0, 0, 0);
        ivDelete.setLayoutParams(params5);

        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
                160 * getResources().getDisplayMetrics().widthPixels / 1080,
                208 * getResources().getDisplayMetrics().heightPixels / 1920
        );
        params6.setMargins(30, 0, 30, 0);
        ivMic.setLayoutParams(params6);


        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(
                160 * getResources().getDisplayMetrics().widthPixels / 1080,
                208 * getResources().getDisplayMetrics().heightPixels / 1920
        );

        params7.setMargins(0, 0, 30, 0);
        ivShare.setLayoutParams(params7);


        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
                160 * getResources().getDisplayMetrics().widthPixels / 1080,
                208 * getResources().getDisplayMetrics().heightPixels / 1920
        );

        ivSend.setLayoutParams(params8);

    }

    @Override
    public void onBackPressed() {
        // The caller always gets RESULT_OK, whether or not a message was sent.
        setResult(RESULT_OK);
        finish();
    }

    class onBack implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The back icon takes the same path as the hardware back key.
            onBackPressed();
        }
    }

    /**
     * True when the main contact button started the pick; retrieveContactNumber reads it to choose
     * where the number goes.
     */
    Boolean isMainClicked = false;

    class onContact implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // If permission is missing, the request is made and the picker is not opened; the user
            // taps again after granting.
            if (isReadContactPermissionGranted()) {
                isMainClicked = true;
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACTS);
            }
        }
    }

    class onAddContact implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isReadContactPermissionGranted()) {
                // False sends the picked number into the extra-recipient list instead of the main
                // field.
                isMainClicked = false;
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACTS);
            }
        }
    }

    class onEdit implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text at all, even one character, shows the recipient card.
            if (edtContact.getText().length() > 0)
                card_view_outer.setVisibility(View.VISIBLE);
            else
                card_view_outer.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    class onErase implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With "hello" and the cursor at 5, the range 4 to 5 is deleted, leaving "hell". With
            // a selection, only the character before its end goes. A position of 0 or -1 (no
            // cursor) deletes nothing.
            int cursorPosition = edtMsg.getSelectionEnd();
            if (cursorPosition > 0) {
                edtMsg.getText().delete(cursorPosition - 1, cursorPosition);
            }
        }
    }

    class onDelete implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the whole message, unlike onErase, which removes one character.
            edtMsg.setText("");
        }
    }

    class onSpeak implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            speakOut();
        }
    }

    class onMic implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            promptSpeechInput();
        }
    }

    class onSend implements View.OnClickListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            // Without the permission a request is made and nothing is sent on this tap.
            if (isSendSMSPermissionGranted()) {
                String number = edtContact.getText().toString();
                String message = edtMsg.getText().toString();
                Log.e("lg", number + message);
                // The message is checked before the number, so with both empty only "Message is
                // Empty!" shows.
                if (message.length() < 1) {
                    Toast.makeText(RBNCLNS_SMSMain.this, "Message is Empty!", Toast.LENGTH_SHORT).show();
                } else if (number.length() < 1) {
                    Toast.makeText(RBNCLNS_SMSMain.this, "Please Enter Contact Number.", Toast.LENGTH_SHORT).show();
                } else {
                    // With no extra recipients, only the main number gets the message.
                    if (contacts.size() == 0) {
                        try {
                            SmsManager smsManager = SmsManager.getDefault();
                            // A text longer than one SMS goes as several parts joined on arrival.
                            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null);
                            Toast.makeText(RBNCLNS_SMSMain.this, "SMS Sent", Toast.LENGTH_SHORT).show();
                            edtMsg.setText("");
                            // Clearing the number fires onEdit, which hides the recipient card.
                            edtContact.setText("");
                        } catch (Exception e) {
                            Log.e("SMS Exception", e + "");
                            Toast.makeText(RBNCLNS_SMSMain.this, "SMS Failed!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            SmsManager smsManager = SmsManager.getDefault();
                            // The message is split once and the same parts go to every recipient:
                            // the main number plus two list entries makes three multipart sends.
                            ArrayList<String> parts = smsManager.divideMessage(message);
                            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
                            for (String contact : contacts) {
                                smsManager.sendMultipartTextMessage(contact, null, parts, null, null);
                            }
                            Toast.makeText(RBNCLNS_SMSMain.this, "SMS Sent", Toast.LENGTH_SHORT).show();
                            edtMsg.setText("");
                            edtContact.setText("");

                            // Runs only after every send call has returned. An exception part way
                            // leaves the list and both fields as they were, though messages
                            // already handed off have gone.
                            contacts.clear();
                            contactsAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Log.e("SMS Exception", e + "");
                            Toast.makeText(RBNCLNS_SMSMain.this, "SMS Failed!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    private void promptSpeechInput() {
        // The free-form model suits dictating arbitrary text rather than commands.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            // The result arrives in onActivityResult with code 100; if no app handles the intent,
            // the exception is swallowed and nothing happens.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {

        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The voice is set to US English whatever the device locale; on missing or unsupported
            // data, ivSpeak stays disabled.
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                ivSpeak.setEnabled(true);
                // Reads the current message aloud as soon as the engine is ready.
                speakOut();
            }
        } else {
            Log.e("TTS", "Initialization Failed!");
        }
    }

    private void speakOut() {
        // QUEUE_FLUSH drops any speech still playing or queued before starting this text.
        tts.speak(edtMsg.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACTS:
                if (resultCode == RESULT_OK) {
                    Log.d("TAG", "Response: " + data.toString());
                    uriContact = data.getData();
                    // The returned data URI names the picked contact and is kept for the queries
                    // that follow.
                    retrieveContactNumber();
                }
                break;

            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first recognized phrase replaces the whole message instead of being
                    // appended.
                    edtMsg.setText(result.get(0));
                }
                break;
            }

        }
    }

    private void retrieveContactNumber() {
        String contactNumber = null;
        // First query: only the _ID column of the picked contact.
        Cursor cursorID = getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();
        Log.e("TAG", "Contact ID: " + contactID);

        // Second query: phone rows for that contact id, limited to the mobile type. The id is
        // bound through "?", and the type is written into the selection as a constant.
        Cursor cursorPhone = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                new String[]{contactID},
                null);

        // Only the first matching mobile number is used; a contact with only non-mobile numbers
        // gives null and the "Invalid Contact" toast.
        if (cursorPhone.moveToFirst()) {
            contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cursorPhone.close();
        Log.e("TAG", "Contact Phone Number: " + contactNumber);
        if (contactNumber != null) {
            if (isMainClicked) {
                edtContact.setText(contactNumber);
                // Reset so the next pick defaults to the list unless the main button sets it
                // again.
                isMainClicked = false;
            } else {
                contacts.add(contactNumber);
                contactsAdapter.notifyDataSetChanged();
            }
            // Shown in both branches because a recipient now exists.
            card_view_outer.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(this, "Invalid Contact", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isReadContactPermissionGranted() {
        // Below API 23, permissions are granted at install, so these checks return true at once.
        if (Build.VERSION.SDK_INT < 23) {
            Log.v("TAG", "Permission is granted1");
            return true;
        } else {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted1");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked1");
                // The picker's request code also marks this request in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_PICK_CONTACTS);
                return false;
            }
        }
    }

    public boolean isSendSMSPermissionGranted() {
        if (Build.VERSION.SDK_INT < 23) {
            Log.v("TAG", "Permission is granted1");
            return true;
        } else {
            if (checkSelfPermission(Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted1");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked1");
                // Code 2 is shared with the storage request; onRequestPermissionsResult treats
                // both the same.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 2);
                return false;
            }
        }
    }

    public boolean isReadWritePermissionGranted() {
        if (Build.VERSION.SDK_INT < 23) {
            Log.v("TAG", "Permission is granted1");
            return true;
        } else {
            // True if either storage permission is held; otherwise both are requested together.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted1");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked1");
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both branches only log the outcome. No action is resumed, so the button that asked must
        // be tapped again.
        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACTS:
                Log.d("TAG", "External storage2");

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("TAG", "Permission: " + permissions[0] + "was " + grantResults[0]);
                }
                break;
            case 2:
                Log.d("TAG", "External storage2");

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("TAG", "Permission: " + permissions[0] + "was " + grantResults[0]);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // stop halts any speech, and shutdown frees the engine held since onCreate.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
