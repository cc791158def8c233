/*
 * Serves the contacts authority with fewer operations than Android's contacts provider. Only
 * data/phones and phone_lookup are accepted, while the real provider serves many other contact
 * URIs. update and delete throw UnsupportedOperationException, and getType returns null, where the
 * real provider changes and removes rows and reports MIME types.
 */
package com.obletec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;

/**
 * Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: one SQLite table of phone rows with contact id, number and display name, queried at
 * content://com.android.contacts/data/phones and looked up by number at phone_lookup/NUMBER.
 * insert at data/phones adds a phone row; a row without contact_id gets its own contact.
 */
public class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1;
    private static final int PHONE_LOOKUP = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT, display_name TEXT, normalized_number TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("phones");
        switch (MATCHER.match(uri)) {
            case PHONES:
                return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                // The lookup's own column names, matched on the number without its formatting.
                HashMap<String, String> columns = new HashMap<>();
                columns.put("_id", "contact_id AS _id");
                columns.put("display_name", "display_name");
                columns.put("number", "data1 AS number");
                builder.setProjectionMap(columns);
                return builder.query(db, projection, "normalized_number = ?",
                        new String[] {PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment())}, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = new ContentValues(initialValues);
        values.put("normalized_number", PhoneNumberUtils.normalizeNumber(values.getAsString("data1")));
        long id = db.insert("phones", null, values);
        if (!values.containsKey("contact_id")) {
            db.execSQL("UPDATE phones SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
