/*
 * Shows a first-run screen with a title, explanatory text and two buttons: one opens the system
 * notification-listener settings, the other stores "wizard-complete" as true and closes the
 * screen. onCreate must build Buttons before setLayout, because setLayout reads its sizes, theme
 * resources and preferences. setLayout also creates the PocketProtection that onResume and onPause
 * then drive.
 */
package com.obletec.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First-run screen, opened by the home screen until "wizard-complete" is stored. It asks for the
 * notification access that the home screen needs to mark buttons.
 */
public class WizardActivity extends AppCompatActivity {

    /**
     * Created in onCreate before setLayout runs, since every position and theme resource in the
     * layout comes from it.
     */
    Buttons buttons;
    /**
     * Assigned only in setLayout, so onResume and onPause rely on onCreate having run first, as
     * the activity lifecycle ensures.
     */
    PocketProtection pocketProtection;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from one side; finish plays the matching slide back out.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        buttons = new Buttons(this);
        setLayout();
    }

    @Override protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttons.addTitle(this, root, getString(R.string.wizard_title));
        // The text fills the space between the title and the two bottom rows: for example, height
        // 1000, titleHeight 100, bottomHeight 150 and innerMargin 10 give top 110 and height 1000
        // - 100 - 300 - 20 = 580.
        buttons.addText(this, root, buttons.margin, buttons.titleHeight + buttons.innerMargin, buttons.width - buttons.margin * 2, buttons.height - buttons.titleHeight - buttons.bottomHeight * 2 - buttons.innerMargin * 2, Gravity.TOP, getString(R.string.wizard_text));
        // Sits one bottomHeight above the bottom row, spanning the full width inside the margins,
        // and is set activated as soon as it is made.
        buttons.addTextButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight * 2, buttons.width - buttons.margin * 2, buttons.bottomHeight, buttons.getThemeResource("button_green"), getString(R.string.wizard_notifications_access), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                // The wizard stays open underneath, so the user can come back after granting
                // access and press done.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        }).setActivated(true);
        // Takes the right half of the bottom row: its left edge is width / 2 + innerMargin / 2.
        buttons.addImageHorizontalButton(this, root, buttons.width / 2 + buttons.innerMargin / 2, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_arrow_forward_24, getString(R.string.wizard_done), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                // Storing this flag keeps the home screen from opening the wizard again, as
                // HomeTest checks after a pause and resume.
                buttons.preferences.putBoolean("wizard-complete", true);
                finish();
            }
        });
        // Set last, after every child has been added to root.
        setContentView(root, lp);
    }

    /**
     * Overridden so that every way of closing, not only the done button, plays the reverse slide.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

}
