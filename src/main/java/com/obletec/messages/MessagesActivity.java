/*
 * Lists message threads, one row per thread showing its newest message, and opens ThreadActivity
 * for the one picked or ChooseContactActivity for a new message. Loading runs in stages: unless
 * the app is already the default SMS app it asks for that role, then it asks for READ_SMS and
 * READ_CONTACTS, and only then reads the SMS provider. Each stage returns early, and the matching
 * result handler calls refreshList to try again. Buttons drives the paged list through the
 * ListActivity callbacks, and five parallel lists hold each row's data at one shared index.
 */
package com.obletec.messages;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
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
import java.util.HashSet;

public class MessagesActivity extends AppCompatActivity implements ListActivity {
    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * Parallel lists with one entry per thread: thread id, newest body, formatted date, address
     * and read flag, all at the same index.
     */
    ArrayList<String> ids;
    ArrayList<String> options;
    ArrayList<String> dates;
    ArrayList<String> addresses;
    ArrayList<Boolean> reads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        ids = new ArrayList<>();
        options = new ArrayList<>();
        dates = new ArrayList<>();
        addresses = new ArrayList<>();
        reads = new ArrayList<>();
        // May return early on the first run after starting a role or permission request. The lists
        // then stay empty until a result handler calls refreshList.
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


        buttons.addListAndButtons(this, this, root, getString(R.string.messages_title), "messages-current-page", false, true, false);
        // The new-message button sits to the right of the first bottom slot, at margin +
        // bottomButtonsWidth + innerMargin from the left.
        buttons.addImageHorizontalButton(this, root,
                buttons.margin + buttons.bottomButtonsWidth + buttons.innerMargin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth,
                buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_create_24,
                getString(R.string.messages_new), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        Intent next = new Intent(context, ChooseContactActivity.class);
                        // This request refreshes on any return, since a message may have been sent.
                        startActivityForResult(next, MainActivity.CHOOSE_CONTACT_ACTIVITY_REQUEST_CODE);
                    }
                });
    }


    @Override
    public void showListPage(int currentPage, ArrayList<LinearLayout> listItems) {
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            int contentPos = buttons.itemsFullyVisible * currentPage + i;
            LinearLayout button = listItems.get(i);
            if (contentPos >= options.size()) {
                button.setVisibility(View.INVISIBLE);
                continue;
            }

            if (button.getVisibility() != View.VISIBLE) {
                button.setVisibility(View.VISIBLE);
            }

            TextView upperText = (TextView) button.getChildAt(0);
            String number = addresses.get(contentPos);
            // The contact name is looked up each time a row is drawn, so a renamed or newly saved
            // contact shows on the next redraw. A null result falls back to the raw address.
            String contactName = Utils.getContactNameOfPhoneNumber(this, number);
            upperText.setText((contactName != null ? contactName : number) + "\n" + options.get(contentPos));
            // Unread threads, whose newest message has a read value other than 1, show in bold.
            boolean read = reads.get(contentPos);
            if (read) {
                upperText.setTypeface(null, Typeface.NORMAL);
            } else {
                upperText.setTypeface(null, Typeface.BOLD);
            }
            TextView lowerText = (TextView) button.getChildAt(1);
            lowerText.setText(dates.get(contentPos));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either ThreadActivity or the contact picker may have changed the messages.
        if (requestCode == MainActivity.MESSAGES_ACTIVITY_REQUEST_CODE || requestCode == MainActivity.CHOOSE_CONTACT_ACTIVITY_REQUEST_CODE) {
            refreshList();
        } else if (requestCode == MainActivity.CHANGE_DEFAULT_SMS_APP_REQUEST_CODE) {
            // Accepting the default SMS role lets refreshList pass the role check and go on to the
            // permission step. Refusing closes the screen.
            if (resultCode == Activity.RESULT_OK) {
                refreshList();
            } else {
                finish();
            }
        }
    }

    @Override
    public void listItemClick(int i, LinearLayout listItem) {
        Intent next = new Intent(this, ThreadActivity.class);
        next.putExtra("id", ids.get(i));
        next.putExtra("number", addresses.get(i));
        String address = addresses.get(i);
        // The name extra is "name (address)" when a contact matches, or the bare address
        // otherwise.
        String name = Utils.getContactNameOfPhoneNumber(this, address);
        next.putExtra("name", name != null ? name + " (" + address + ")" : address);
        startActivityForResult(next, MainActivity.MESSAGES_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public int getListLength() {
        return options.size();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This request needs both READ_SMS and READ_CONTACTS. Any denial closes the screen.
        if (requestCode == MainActivity.READ_SMS_REQUEST_CODE) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
            refreshList();
        }
    }

    private void refreshList() {
        getMessages();
        buttons.numberOfItems = getListLength();
        // The page count rounds up: 9 threads with 4 fully visible items give ceil(9 / 4) = 3
        // pages.
        buttons.numberOfPages = (int)Math.ceil((float)buttons.numberOfItems / (float)buttons.itemsFullyVisible);
        showListPage(buttons.currentPage, buttons.listItems);
    }


    private void getMessages() {
        // The default-app check runs only from Android 4.4, where
        // Telephony.Sms.getDefaultSmsPackage exists. Below that, loading goes straight to the
        // permission step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // check whether own app is the default messages app, if not, ask
            String packageName = getPackageName();
            String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            if (defaultPackageName == null || !defaultPackageName.equals(packageName)) {
                // From Android 10 the SMS role is requested through RoleManager. Older versions
                // use the change-default intent naming this package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    startActivityForResult(intent, MainActivity.CHANGE_DEFAULT_SMS_APP_REQUEST_CODE);
                } else {
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                            packageName);
                    startActivityForResult(intent, MainActivity.CHANGE_DEFAULT_SMS_APP_REQUEST_CODE);
                }
                // The lists stay empty until its result triggers refreshList. The
                // permission check below runs only after that.
                return;
            }
        }

        // If either permission is missing, a single request asks for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                 checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS}, MainActivity.READ_SMS_REQUEST_CODE);
            return;
        }

        options.clear();
        ids.clear();
        dates.clear();
        addresses.clear();
        reads.clear();

        // Holds the thread ids already listed. Rows come newest first, so the first row seen for a
        // thread is its latest message and later ones are skipped. For rows of thread 5 at 10:00,
        // thread 7 at 09:00 and thread 5 at 08:00, two rows result: 5, then 7.
        HashSet<String> threads = new HashSet<>();

        // Use to get all sms
        final String SMS_URI = "content://sms";
        // Columns are read by their position in this projection: 0 thread id, 1 address, 2 date, 3
        // body, 4 read.
        String[] projection = new String[] { Telephony.TextBasedSmsColumns.THREAD_ID, Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.DATE, Telephony.TextBasedSmsColumns.BODY, Telephony.TextBasedSmsColumns.READ };
        Uri uri = Uri.parse(SMS_URI);
        String sortOrder = "date DESC";
        Cursor cursor = getContentResolver().query(uri, projection, null, null, sortOrder);


        // If moveToFirst returns false there are no messages, and the lists stay empty.
        if (cursor.moveToFirst()) {
            do {
                String threadId = cursor.getString(0);
                if (threads.contains(threadId)) {
                    // In a do-while loop, continue jumps to the loop condition, so moveToNext
                    // still runs and a skipped row cannot loop forever.
                    continue;
                }
                threads.add(threadId);
                ids.add(threadId);
                options.add(cursor.getString(3));
                // The date column holds milliseconds since the epoch as text, parsed to a long
                // before formatting.
                dates.add(Utils.getShortDateAndTime(this, Long.parseLong(cursor.getString(2))));
                addresses.add(cursor.getString(1));
                reads.add(cursor.getInt(4) == 1);
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
