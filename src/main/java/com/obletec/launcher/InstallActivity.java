/*
 * Screen that asks the user to install the companion phone or messages app. The "phone" intent
 * extra chooses which one, and is true if missing. setLayout sizes the title, icon, description
 * and the two bottom buttons from Buttons' screen measurements. The install button opens the store
 * page for the chosen package. pocketProtection is created in setLayout, so onResume and onPause
 * depend on onCreate having run first.
 */
package com.obletec.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class InstallActivity extends AppCompatActivity {

    Buttons buttons;
    boolean isPhone = true;
    PocketProtection pocketProtection;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Without extras, or without the key, the default true shows the phone-app variant.
            isPhone = extras.getBoolean("phone", true);
        }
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
        buttons.addTitle(this, root, getString(isPhone ? R.string.install_phone_app : R.string.install_messages_app));
        // Splits the height left after the title, two bottom rows and four inner margins into
        // quarters. The icon takes one quarter and the description three. Example: height 1000,
        // title 100, bottom 100, margin 10 gives (1000-100-200-40)/4 = 165.
        int iconSize = (buttons.height - buttons.titleHeight - buttons.bottomHeight * 2 - buttons.innerMargin * 4) / 4;
        int textWidth = buttons.width - (int) (buttons.margin * 1.5f) - iconSize;
        // With the example numbers, padding is 165-40 = 125 and topSection is 100+10+165 = 275.
        int padding = iconSize - buttons.innerMargin * 4;
        int topSection = buttons.titleHeight + buttons.innerMargin + iconSize;
        buttons.addImage(this, root, buttons.margin, topSection + buttons.innerMargin * 2, padding, padding, isPhone ? R.mipmap.ic_phone_round : R.mipmap.ic_messages_round);
        buttons.addText(this, root, buttons.margin + iconSize, topSection, textWidth, iconSize * 3, Gravity.TOP, getString(isPhone ? R.string.install_phone_app_description : R.string.install_messages_app_description));
        // The install button sits two bottom rows above the bottom edge; the back button takes the
        // last row below it.
        buttons.addTextButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight * 2, buttons.width - buttons.margin * 2, buttons.bottomHeight, buttons.getThemeResource("button_green"), getString(!isPhone ? R.string.install_messages_app : R.string.install_phone_app), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                String packageName = "com.obletec." + (isPhone ? "phone" : "messages");
                try {
                    // market: URIs open the store app directly. If no app handles them, the web
                    // store page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        }).setActivated(true);
        buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                finish();
            }
        });
        setContentView(root, lp);
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

}
