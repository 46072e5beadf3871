/*
 * Drives RBNCLNS_SMSMain's screen through Robolectric: dictation, reading aloud, the edit buttons,
 * the recipients card, sending, sharing and closing. SentTexts replaces the SmsManager shadow for
 * the class and records each multipart send. That lets the send tests compare the whole ordered
 * list of texts. setUp clears that list and the static recipient list before it builds the
 * activity, because both are static and outlive a single test.
 */
package com.teltavio.writesmsbyvoicetextmessagebyvoice2019;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers SentTexts for the class, so the activity's SmsManager calls reach it instead of the
 * default shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RBNCLNS_SMSMainTest.SentTexts.class)
public class RBNCLNS_SMSMainTest {

    /** Robolectric's SmsManager keeps only the last text; this keeps every one, in order, its parts split by "|". */
    @Implements(SmsManager.class)
    public static class SentTexts extends ShadowSmsManager {
        /**
         * Static because the tests read it through the class rather than a shadow instance; setUp
         * empties it.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
                                                ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            // Passes the call on first, so Robolectric's own record of the last text is kept as
            // well.
            super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
            // A two-part text to 5550100 is stored as "5550100: first|second".
            sent.add(destination + ": " + String.join("|", parts));
        }

        /** Robolectric has no SMS service to name the SIM that divideMessage asks for; this phone has one. */
        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    /**
     * Kept so the last test can drive the activity through destroy.
     */
    private ActivityController<RBNCLNS_SMSMain> controller;
    private RBNCLNS_SMSMain activity;

    @Before
    public void setUp() {
        RBNCLNS_SMSMain.contacts.clear();
        SentTexts.sent.clear();
        // Storage is granted up front: the prompt that onCreate raises otherwise stays open here,
        // and Android cancels every later request while one is open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() takes the activity through create and resume, so its views and listeners exist
        // before each test.
        controller = Robolectric.buildActivity(RBNCLNS_SMSMain.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the most recently created engine. This is the activity's own engine only until
     * another activity is built.
     */
    private ShadowTextToSpeech speech() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    @Test
    public void screenOpensAndTypedTextReachesTheFields() {
        int[] ids = {R.id.header, R.id.ivBack, R.id.card_view, R.id.edtMsg, R.id.ivSpeak,
                R.id.ivErase, R.id.ivDelete, R.id.card_view2, R.id.edtContact, R.id.ivContact,
                R.id.ivMic, R.id.ivShare, R.id.ivSend};
        for (int id : ids) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The recipients card starts gone because the contact field is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.card_view_outer).getVisibility());
        ((EditText) activity.findViewById(R.id.edtMsg)).setText("On my way");
        ((EditText) activity.findViewById(R.id.edtContact)).setText("5550100");
        assertEquals("On my way", activity.edtMsg.getText().toString());
        assertEquals("5550100", activity.edtContact.getText().toString());
    }

    @Test
    public void micDictatesAndTheFirstMatchReplacesTheMessage() {
        activity.edtMsg.setText("old text");
        activity.ivMic.performClick();

        Intent recognize = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // The recognizer is asked for the device's default locale.
        assertEquals(Locale.getDefault(), recognize.getSerializableExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(activity.getString(R.string.speech_prompt),
                recognize.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        Intent matches = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("see you at six", "sea you at six")));
        // Only the first match is used, and it replaces the old text rather than adding to it.
        shadowOf(activity).receiveResult(recognize, Activity.RESULT_OK, matches);
        assertEquals("see you at six", activity.edtMsg.getText().toString());
    }

    @Test
    public void micWithNoRecognizerInstalledDoesNothing() {
        // With activity checking on, starting an intent nothing handles throws
        // ActivityNotFoundException. The test passes only if the click copes with that and leaves
        // the message untouched.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.edtMsg.setText("kept");
        activity.ivMic.performClick();
        assertEquals("kept", activity.edtMsg.getText().toString());
    }

    @Test
    public void readyEngineEnablesSpeakAndReadsTheMessage() {
        // Makes the shadow engine report US English as available; the failure test below skips
        // this and so finds no supported language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        activity.edtMsg.setText("Hello there");
        // Speak stays disabled until the engine reports that it is ready.
        assertFalse(activity.ivSpeak.isEnabled());

        // A successful init is expected to enable Speak, set US English and read the current text
        // at once.
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(activity.ivSpeak.isEnabled());
        assertEquals(Locale.US, speech().getCurrentLanguage());
        assertEquals("Hello there", speech().getLastSpokenText());

        activity.edtMsg.setText("Once more");
        activity.ivSpeak.performClick();
        assertEquals("Once more", speech().getLastSpokenText());
    }

    @Test
    public void failedEngineOrUnsupportedLanguageSpeaksNothing() {
        activity.edtMsg.setText("Hello there");
        // An error result must leave the engine silent.
        speech().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(speech().getLastSpokenText());

        // No language is available, so US English is not supported.
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(speech().getLastSpokenText());
        assertFalse(activity.ivSpeak.isEnabled());
    }

    @Test
    public void eraseDeletesBeforeTheCursorAndClearEmptiesTheMessage() {
        activity.edtMsg.setText("abc");
        // With the cursor at 2 in "abc", the character before it is 'b', so one erase gives "ac".
        activity.edtMsg.setSelection(2);
        activity.ivErase.performClick();
        assertEquals("ac", activity.edtMsg.getText().toString());

        // At position 0 nothing precedes the cursor, so erasing changes nothing.
        activity.edtMsg.setSelection(0);
        activity.ivErase.performClick();
        assertEquals("ac", activity.edtMsg.getText().toString());

        // Clear empties the whole message wherever the cursor is.
        activity.ivDelete.performClick();
        assertEquals("", activity.edtMsg.getText().toString());
    }

    @Test
    public void recipientsCardFollowsTheContactField() {
        View card = activity.findViewById(R.id.card_view_outer);
        // Visibility follows the text as it changes, with no button pressed.
        activity.edtContact.setText("5550100");
        assertEquals(View.VISIBLE, card.getVisibility());
        activity.edtContact.setText("");
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void sendTextsTheNumberAndClearsBothFields() {
        grant(Manifest.permission.SEND_SMS);
        // 170 characters: more than one SMS holds, so it goes as a 153-character part and the rest.
        String message = "Running late. " + "x".repeat(156);
        activity.edtMsg.setText(message);
        activity.edtContact.setText("5550100");
        activity.ivSend.performClick();

        // A single entry with two parts: the message leaves as one multipart send, not as two
        // separate texts.
        assertEquals(Arrays.asList("5550100: " + message.substring(0, 153) + "|" + message.substring(153)),
                SentTexts.sent);
        assertEquals("SMS Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.edtMsg.getText().toString());
        // Both fields are emptied after a successful send.
        assertEquals("", activity.edtContact.getText().toString());
    }

    @Test
    public void sendGoesToTheMainNumberThenEachListedOneAndEmptiesTheList() {
        grant(Manifest.permission.SEND_SMS);
        // Filled directly, as the add button would fill it.
        RBNCLNS_SMSMain.contacts.addAll(Arrays.asList("5550101", "5550102"));
        activity.edtMsg.setText("Dinner at 8");
        activity.edtContact.setText("5550100");
        activity.ivSend.performClick();

        // The typed number is texted first, then each listed number in list order.
        assertEquals(Arrays.asList("5550100: Dinner at 8", "5550101: Dinner at 8", "5550102: Dinner at 8"),
                SentTexts.sent);
        assertEquals("SMS Sent", ShadowToast.getTextOfLatestToast());
        assertTrue(RBNCLNS_SMSMain.contacts.isEmpty());
    }

    @Test
    public void sendChecksTheMessageFirstThenTheNumber() {
        grant(Manifest.permission.SEND_SMS);
        // With both fields empty, only the message error appears, which shows the message is
        // checked first.
        activity.ivSend.performClick();
        assertEquals("Message is Empty!", ShadowToast.getTextOfLatestToast());

        activity.edtMsg.setText("Hi");
        activity.ivSend.performClick();
        assertEquals("Please Enter Contact Number.", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt sent anything.
        assertTrue(SentTexts.sent.isEmpty());
    }

    @Test
    public void sendWithoutPermissionSendsNothingAndAsksForIt() {
        activity.edtMsg.setText("Hi");
        activity.edtContact.setText("5550100");
        // SEND_SMS was never granted here, because setUp grants only storage.
        activity.ivSend.performClick();

        assertTrue(SentTexts.sent.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, request.requestedPermissions);
        // The typed message is kept after the refused send.
        assertEquals("Hi", activity.edtMsg.getText().toString());
        // Answers with empty arrays under the activity's own request code; no assertion follows,
        // so the call only has to return without throwing.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
    }

    @Test
    public void shareOffersTheMessageAsPlainText() {
        activity.edtMsg.setText("Meet at noon");
        activity.ivShare.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Meet at noon", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backFinishesWithResultOkAndDestroyReleasesTheEngine() {
        // Captured now because building the second activity below creates a newer engine, after
        // which speech() would return that one.
        ShadowTextToSpeech engine = speech();
        activity.ivBack.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Destroying the activity must stop and shut down the engine it created.
        controller.destroy();
        assertTrue(engine.isStopped());
        assertTrue(engine.isShutdown());

        RBNCLNS_SMSMain other = Robolectric.buildActivity(RBNCLNS_SMSMain.class).setup().get();
        // Both key events are sent because Android acts on Back at key up, after a matching key
        // down.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
    }
}
