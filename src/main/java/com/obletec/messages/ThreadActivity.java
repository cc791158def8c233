/*
 * Lists the messages of one thread. onCreate reads the thread id, number and name from the extras,
 * and getMessages fills the row lists from the SMS provider and marks unread rows as read before
 * setLayout builds the screen. Buttons.addListAndButtons receives this activity as its
 * ListActivity; getListLength gives the row count and showListPage fills each page of rows. When
 * ComposeActivity returns, refreshList queries again, recomputes the page count and redraws the
 * current page.
 */
package com.obletec.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.ListActivity;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;

import java.util.ArrayList;

/**
 * Shows the messages of one thread, newest first, and marks them read. The reply button opens
 * ComposeActivity for the thread's number.
 */
public class ThreadActivity extends AppCompatActivity implements ListActivity {
    Buttons buttons;
    PocketProtection pocketProtection;

    /**
     * Taken from the "id" extra and used as the selection argument in getMessages.
     */
    String threadId = null;
    String number = null;
    String name = null;

    /**
     * options and dates are parallel lists that share one index per row. getMessages clears
     * and refills them together.
     */
    ArrayList<String> options;
    ArrayList<String> dates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            threadId = extras.getString("id", null);
            number = extras.getString("number", null);
            name = extras.getString("name", null);
        }

        options = new ArrayList<>();
        dates = new ArrayList<>();
        getMessages();

        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        pocketProtection.onPause();
    }

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);


        // The contact name is the title; "thread-current-page" is the key passed for the page
        // state.
        buttons.addListAndButtons(this, this, root, name, "thread-current-page", false, true, false);
        // Takes the second slot of the bottom row: its x is margin + bottomButtonsWidth +
        // innerMargin.
        buttons.addImageHorizontalButton(this, root,
                buttons.margin + buttons.bottomButtonsWidth + buttons.innerMargin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth,
                buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_send_24,
                getString(R.string.messages_reply), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        Intent next = new Intent(context, ComposeActivity.class);
                        next.putExtra("number", number);
                        next.putExtra("name", name);
                        next.putExtra("thread", threadId);
                        startActivityForResult(next, MainActivity.COMPOSE_ACTIVITY_REQUEST_CODE);
                    }
                });
    }


    @Override
    public void showListPage(int currentPage, ArrayList<LinearLayout> listItems) {
        // Fills all itemsPerPage rows but advances by itemsFullyVisible per page; for example,
        // with 4 fully visible rows, page 1 starts at message 4.
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            int contentPos = buttons.itemsFullyVisible * currentPage + i;
            LinearLayout button = listItems.get(i);
            if (contentPos >= options.size()) {
                // INVISIBLE hides rows past the end while keeping their space in the layout.
                button.setVisibility(View.INVISIBLE);
                continue;
            }

            if (button.getVisibility() != View.VISIBLE) {
                button.setVisibility(View.VISIBLE);
            }

            // Child 0 shows the message body and child 1 shows the sent or received date line.
            TextView upperText = (TextView) button.getChildAt(0);
            upperText.setText(options.get(contentPos));
            TextView lowerText = (TextView) button.getChildAt(1);
            lowerText.setText(dates.get(contentPos));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from ComposeActivity reloads, since a reply may have been sent.
        if (requestCode == MainActivity.COMPOSE_ACTIVITY_REQUEST_CODE) {
            refreshList();
        }
    }

    /**
     * Tapping a message does nothing.
     */
    @Override
    public void listItemClick(int i, LinearLayout listItem) {
    }

    @Override
    public int getListLength() {
        return options.size();
    }

    private void refreshList() {
        getMessages();
        // For example, 9 messages with 4 fully visible rows give ceil(2.25) = 3 pages.
        buttons.numberOfItems = getListLength();
        buttons.numberOfPages = (int)Math.ceil((float)buttons.numberOfItems / (float)buttons.itemsFullyVisible);
        showListPage(buttons.currentPage, buttons.listItems);
    }


    private void getMessages() {
        options.clear();
        dates.clear();

        String[] projection = new String[] { Telephony.Sms._ID, Telephony.TextBasedSmsColumns.DATE, Telephony.TextBasedSmsColumns.BODY, Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.READ };
        Uri uri = Uri.parse("content://sms");
        // The thread id is passed as a "?" argument, and rows are ordered newest first.
        Cursor cursor = getContentResolver().query(uri, projection, Telephony.TextBasedSmsColumns.THREAD_ID + " = ?",
                new String[] { threadId }, "date DESC");

        // Unread ids are collected during the scan and updated only after the cursor is closed.
        ArrayList<String> unread = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column indexes follow the projection order: 0 id, 1 date, 2 body, 3 type, 4 read.
            options.add(cursor.getString(2));
            String date = Utils.getShortDateAndTime(this, cursor.getLong(1));
            // Only the inbox type gets the "received" label; every other type, including sent,
            // outbox and failed, gets the "sent" label.
            if (cursor.getInt(3) == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
                dates.add(getString(R.string.messages_thread_received, date));
            } else {
                dates.add(getString(R.string.messages_thread_sent, date));
            }
            if (cursor.getInt(4) != 1) {
                unread.add(cursor.getString(0));
            }
        }

        cursor.close();

        // Shown now, so every message of the thread counts as read.
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.READ, 1);
        for (String id : unread) {
            getContentResolver().update(Uri.withAppendedPath(uri, id), values, null, null);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
