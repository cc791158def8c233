/*
 * Shows the settings menu as a paged list built by Buttons.addListAndButtons, with this activity
 * as the ListActivity that fills the rows and handles their clicks. onCreate creates Buttons and
 * InAppBilling and fills options before setLayout, because building the list calls getListLength,
 * which reads both. Clicks on entries 0 to 4 open the matching settings screen, and any other
 * entry starts the purchase flow, whose results come back through onPurchasesUpdated. Slide
 * animations run when the screen opens and when it finishes.
 */
package com.obletec.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the settings screens, and the purchase of the full version while it is not bought.
 */
public class SettingsActivity extends AppCompatActivity implements ListActivity, PurchasesUpdatedListener {
    Buttons buttons;

    /**
     * The order here is the order of the cases in listItemClick; moving an entry means moving its
     * case too.
     */
    String options[];

    /**
     * Created in setLayout, which onCreate calls, so onResume and onPause can rely on it.
     */
    PocketProtection pocketProtection;

    InAppBilling inAppBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        // Must exist before setLayout, since building the list reads inAppBilling.active through
        // getListLength.
        inAppBilling = new InAppBilling(this, buttons.preferences, this);

        // The last option, the purchase, is left out of the list once the full version is active.
        options = new String[] { getString(R.string.settings_select_apps_title), getString(R.string.settings_rows_title), getString(R.string.settings_columns_title),
                getString(R.string.settings_text_size_title), getString(R.string.settings_emergency_contact_title), getString(R.string.buy_full_version) };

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

        buttons.addListAndButtons(this, this, root, getString(R.string.main_settings), "settings-current-page", false, false, false);
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> items) {
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            // Row i of page p shows entry itemsFullyVisible * p + i. Example: 4 rows fully visible
            // on page 1 gives entries 4 to 8, the last cut off.
            int index = buttons.itemsFullyVisible * page + i;

            LinearLayout item = items.get(i);

            // Rows past the end are hidden but keep their place, so the rows above do not move.
            if (index >= getListLength()) {
                item.setVisibility(View.INVISIBLE);
            } else {
                // No icons are used on this list, so child 0 of a row is its text.
                if (item.getVisibility() != View.VISIBLE) item.setVisibility(View.VISIBLE);

                ((TextView)item.getChildAt(0)).setText(options[index]);
            }
        }
    }

    @Override
    public void listItemClick(int index, LinearLayout item) {
        Intent intent;
        switch (index) {
            case 0:
                intent = new Intent(this, SettingsSelectAppsActivity.class);
                break;
            case 1:
                intent = new Intent(this, SettingsRowsColumnsActivity.class);
                // The "type" extra tells SettingsRowsColumnsActivity which entry was picked: false
                // for rows, true for columns.
                intent.putExtra("type", false);
                break;
            case 2:
                intent = new Intent(this, SettingsRowsColumnsActivity.class);
                intent.putExtra("type", true);
                break;
            case 3:
                intent = new Intent(this, SettingsTextSizeActivity.class);
                break;
            case 4:
                intent = new Intent(this, SettingsEmergencyContactActivity.class);
                break;
            default:
                // Only the purchase entry, index 5, reaches here, since getListLength leaves it
                // out once the full version is active; its row text is passed to the purchase
                // flow.
                inAppBilling.launchPurchaseFlow(this, this, (TextView)item.getChildAt(0), false);
                return;
        }
        startActivity(intent);
    }

    @Override
    public int getListLength() {
        // Five entries once the full version is active, six before.
        return inAppBilling.active ? options.length - 1 : options.length;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        inAppBilling.onPurchasesUpdated(this, billingResult, purchases);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-out animation replaces the default exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
