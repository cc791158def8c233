/*
 * Serves fewer SMS boxes and operations than Android's SMS provider. Any path other than inbox,
 * sent or outbox throws, whereas the real provider also serves boxes such as draft and failed.
 * delete throws UnsupportedOperationException, and getType returns null instead of a MIME type.
 */
package com.obletec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for Android's SMS provider (content://sms), which Robolectric lacks: one SQLite table
 * of messages, queried over content://sms and its inbox, sent and outbox; insert assigns _id,
 * date and a thread per address when none is given; update changes one row, content://sms/ID.
 */
public class SmsProvider extends ContentProvider {
    private static final int TYPE_INBOX = 1;
    private static final int TYPE_SENT = 2;
    private static final int TYPE_OUTBOX = 4;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " date INTEGER, body TEXT, read INTEGER DEFAULT 0, type INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
        return true;
    }

    /** The message type that a box stands for, 0 for all of content://sms. */
    private static int boxType(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        switch (box) {
            case "": return 0;
            case "inbox": return TYPE_INBOX;
            case "sent": return TYPE_SENT;
            case "outbox": return TYPE_OUTBOX;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = boxType(uri);
        if (type != 0) {
            selection = "type = ?" + (selection != null ? " AND (" + selection + ")" : "");
            String[] args = new String[selectionArgs != null ? selectionArgs.length + 1 : 1];
            args[0] = String.valueOf(type);
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        Cursor cursor = db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values = new ContentValues(initialValues);
        int type = boxType(uri);
        if (type != 0) {
            values.put("type", type);
        } else if (!values.containsKey("type")) {
            values.put("type", TYPE_INBOX);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        if (!values.containsKey("thread_id")) {
            String address = values.getAsString("address");
            db.execSQL("INSERT OR IGNORE INTO threads (address) VALUES (?)", new Object[] {address});
            Cursor thread = db.rawQuery("SELECT _id FROM threads WHERE address = ?", new String[] {address});
            thread.moveToFirst();
            values.put("thread_id", thread.getLong(0));
            thread.close();
        }
        long id = db.insert("sms", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection is ignored and only the row whose id ends the URI changes, unlike the real
        // provider, which applies the selection.
        int count = db.update("sms", values, "_id = ?", new String[] {String.valueOf(ContentUris.parseId(uri))});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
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
