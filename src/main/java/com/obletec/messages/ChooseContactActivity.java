/*
 * Lists every phone number in the device contacts, sorted by display name, and opens
 * ComposeActivity for the one picked. getContacts fills three parallel lists that share one index
 * per row. Buttons builds the paged list and calls back into showListPage, listItemClick and
 * getListLength through the ListActivity interface. When the contacts permission is missing, the
 * first load asks for it, and the grant handler reloads the list and redraws the current page. A
 * return from the composer closes this picker as well.
 */
package com.obletec.messages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.ListActivity;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.R;

import java.util.ArrayList;

public class ChooseContactActivity extends AppCompatActivity implements ListActivity  {
    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * Parallel lists with one entry per phone number: the contact id, the shown label and the
     * number to send to, all at the same index.
     */
    ArrayList<String> ids;
    ArrayList<String> options;
    ArrayList<String> numbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        ids = new ArrayList<>();
        options = new ArrayList<>();
        numbers = new ArrayList<>();
        // Contacts are read before the layout is built. Without permission the lists start empty
        // and are filled after the grant.
        getContacts();

        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pocketProtection is created in setLayout during onCreate, which always runs before
        // onResume.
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


        buttons.addListAndButtons(this, this, root, getString(R.string.messages_contact_title), "choose-contact-current-page", false, false, false);
    }


    @Override
    public void showListPage(int currentPage, ArrayList<LinearLayout> listItems) {
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            // Maps a slot to an item with itemsFullyVisible items per page: with 4 fully visible
            // items, slot 1 on page 2 shows item 4 * 2 + 1 = 9. Slots past the end are hidden
            // rather than removed.
            int contentPos = buttons.itemsFullyVisible * currentPage + i;
            LinearLayout button = listItems.get(i);
            if (contentPos >= options.size()) {
                button.setVisibility(View.INVISIBLE);
                continue;
            }

            if (button.getVisibility() != View.VISIBLE) {
                button.setVisibility(View.VISIBLE);
            }

            if (contentPos < options.size()) {
                TextView upperText = (TextView) button.getChildAt(0);
                upperText.setText(options.get(contentPos));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result under the contact request code reloads the list. A return from ComposeActivity,
        // whatever its result, closes this picker too.
        if (requestCode == MainActivity.CONTACT_ACTIVITY_REQUEST_CODE) {
            refreshList();
        } else if (requestCode == MainActivity.COMPOSE_ACTIVITY_REQUEST_CODE) {
            finish();
        }
    }

    @Override
    public void listItemClick(int i, LinearLayout listItem) {
        // i indexes the parallel lists, so the number and the label sent along come from the same
        // row. The label may be "name (number)" rather than a bare name.
        Intent next = new Intent(this, ComposeActivity.class);
        next.putExtra("number", numbers.get(i));
        next.putExtra("name", options.get(i));
        startActivityForResult(next, MainActivity.COMPOSE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public int getListLength() {
        return options.size();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This request comes from getContacts. If any permission is denied, the list stays as it was
        // and nothing asks again.
        if (requestCode == MainActivity.READ_CONTACTS_REQUEST_CODE) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            refreshList();
        }
    }

    private void refreshList() {
        getContacts();
        // Recomputes paging after a reload: 10 items with 4 fully visible give ceil(10 / 4) = 3
        // pages. The current page is kept as it was.
        buttons.numberOfItems = getListLength();
        buttons.numberOfPages = (int)Math.ceil((float)buttons.numberOfItems / (float)buttons.itemsFullyVisible);
        showListPage(buttons.currentPage, buttons.listItems);
    }


    private void getContacts() {
        // On Android 6 and later without READ_CONTACTS this only asks for it and returns, leaving
        // the lists untouched. onRequestPermissionsResult comes back through refreshList once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MainActivity.READ_CONTACTS_REQUEST_CODE);
            return;
        }

        options.clear();
        ids.clear();
        numbers.clear();

        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        // Querying phone rows rather than contacts gives one row per number, so a contact with two
        // numbers appears twice. Rows sort by display name in the locale's collation.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +
                        " COLLATE LOCALIZED ASC");

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            ids.add(id);
            // A number with no display name is shown alone. Otherwise the label is the name
            // followed by the number in brackets, e.g. "name (123)".
            if (name == null) {
                options.add(number);
            } else {
                options.add(name + " (" + number + ")");
            }
            numbers.add(number);
        }

        cursor.close();
    }

    @Override
    public void finish() {
        super.finish();
        // Every call to finish, including the one after composing, plays the right-slide exit
        // animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
