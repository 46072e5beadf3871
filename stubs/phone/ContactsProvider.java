/*
 * Stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not have. Compiled for the tests only, which register it. It keeps contacts and
 * their numbers in an in-memory SQLite database and answers the two queries the app makes, a
 * picked contact (Contacts.CONTENT_URI/ID) and phone numbers (Phone.CONTENT_URI), by applying
 * their projection, selection, arguments and sort order. Inserts add a contact or a number.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, PHONES = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT)");
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URIS.match(uri)) {
            case CONTACT:
                return db.query("contacts", projection,
                        DatabaseUtils.concatenateWhere(selection, Contacts._ID + " = ?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}),
                        null, null, sortOrder);
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URIS.match(uri)) {
            case CONTACTS:
                return ContentUris.withAppendedId(Contacts.CONTENT_URI, db.insert("contacts", null, values));
            case PHONES:
                return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phones", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
