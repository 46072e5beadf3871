/*
 * Exercises RBNCLNS_SMSMain's contact buttons against ContactsProvider, which is registered under
 * ContactsContract.AUTHORITY. setUp fills the provider through the content resolver before it
 * builds the activity. pick then answers each picker intent with one of the stored contact Uris.
 * Assertions read the static RBNCLNS_SMSMain.contacts list, the contact field and the
 * RecyclerView's laid-out rows, so pick idles the main looper before any check.
 */
package com.teltavio.writesmsbyvoicetextmessagebyvoice2019;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.ContactsProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking, adding and removing recipients, with the contacts stand-in as the phone's provider. */
@RunWith(RobolectricTestRunner.class)
public class RBNCLNS_ContactsAdapterTest {

    private RBNCLNS_SMSMain activity;
    private Uri ann, bob, dan, carl;

    @Before
    public void setUp() {
        // The recipient list is static and outlives each activity, so it is emptied before a new
        // one is built; otherwise an earlier test's numbers would appear here.
        RBNCLNS_SMSMain.contacts.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // Registered before the inserts below, because contact writes through the resolver and
        // needs a provider for this authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ann = contact("Ann", "5550101", Phone.TYPE_MOBILE);
        bob = contact("Bob", "5550102", Phone.TYPE_MOBILE);
        dan = contact("Dan", "5550104", Phone.TYPE_MOBILE);
        // Carl has only a home number, so the tests use him as a contact with no mobile number to
        // take.
        carl = contact("Carl", "5550103", Phone.TYPE_HOME);
        activity = Robolectric.buildActivity(RBNCLNS_SMSMain.class).setup().get();
    }

    /**
     * Inserts the person, then a phone row whose CONTACT_ID is parsed from the returned Uri, so
     * the number is tied to that person; the returned Uri, ending in the new row id such as /1 in
     * a fresh table, is what pick hands back as the picker's result data.
     */
    private static Uri contact(String name, String number, int type) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues person = new ContentValues();
        person.put(Contacts.DISPLAY_NAME, name);
        Uri uri = resolver.insert(Contacts.CONTENT_URI, person);
        ContentValues phone = new ContentValues();
        phone.put(Phone.CONTACT_ID, ContentUris.parseId(uri));
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, type);
        resolver.insert(Phone.CONTENT_URI, phone);
        return uri;
    }

    /** Taps a picker button and answers the phone's contact picker with a contact, or cancels. */
    private void pick(View button, Uri contact) {
        button.performClick();
        // Takes the intent the click started for a result and checks that it is a pick from the
        // contacts table.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Contacts.CONTENT_URI, picker.getData());
        shadowOf(activity).receiveResult(picker,
                contact == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(contact));
        // Runs what the result handling posted to the main thread, such as the list's layout pass,
        // so fields and rows are settled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only the attached child views, so it shows what is laid out on screen rather than the
     * adapter's data.
     */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.edtContacts)).getText().toString());
        }
        return shown;
    }

    private int cardVisibility() {
        return activity.findViewById(R.id.card_view_outer).getVisibility();
    }

    @Test
    public void pickPutsTheMobileNumberInTheContactField() {
        // The main button fills the field and leaves the list alone; the card shows because the
        // field is no longer empty.
        pick(activity.ivContact, bob);
        assertEquals("5550102", activity.edtContact.getText().toString());
        assertEquals(View.VISIBLE, cardVisibility());
        assertTrue(RBNCLNS_SMSMain.contacts.isEmpty());
    }

    @Test
    public void addAppendsEachNumberAndListsOneRowEach() {
        pick(activity.ivAddContacts, ann);
        pick(activity.ivAddContacts, bob);
        assertEquals(Arrays.asList("5550101", "5550102"), RBNCLNS_SMSMain.contacts);
        assertEquals(Arrays.asList("5550101", "5550102"), rows());
        assertEquals("", activity.edtContact.getText().toString());
    }

    @Test
    public void removeDropsThatRecipientOnly() {
        pick(activity.ivAddContacts, ann);
        pick(activity.ivAddContacts, bob);
        pick(activity.ivAddContacts, dan);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // A second quick tap lands before the list lays out again.
        list.getChildAt(1).findViewById(R.id.ivDelContact).performClick();
        // Both taps hit the row view at index 1, Bob's; Dan would move to that index after layout,
        // so the expected list keeps Dan only if the repeated tap removes nobody else.
        list.getChildAt(1).findViewById(R.id.ivDelContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("5550101", "5550104"), RBNCLNS_SMSMain.contacts);
        assertEquals(Arrays.asList("5550101", "5550104"), rows());
    }

    @Test
    public void noMobileNumberOrCancelledPickChangesNothing() {
        // The add button and a cancelled pick must also leave the field empty, the list empty and
        // the card gone.
        pick(activity.ivContact, carl);
        assertEquals("Invalid Contact", ShadowToast.getTextOfLatestToast());
        pick(activity.ivAddContacts, carl);
        pick(activity.ivAddContacts, null);
        assertEquals("", activity.edtContact.getText().toString());
        assertTrue(RBNCLNS_SMSMain.contacts.isEmpty());
        assertEquals(View.GONE, cardVisibility());
    }

    @Test
    public void withoutContactsPermissionThePickerStaysShutAndItIsRequested() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        activity.ivContact.performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Only the permission request was started, so the picker never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No assertion follows the empty answer below, so it only has to be handled without
        // throwing.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A cancelled request, for example by a rotation, answers with empty arrays.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
    }
}
