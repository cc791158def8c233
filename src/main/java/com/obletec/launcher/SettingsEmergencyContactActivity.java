/*
 * Lets the user view and edit the phone number stored under the emergency-contact preference. When
 * nothing is stored, the field is prefilled with a fallback number. On Android Q and later that
 * fallback is replaced by the first ambulance number the telephony service reports, provided the
 * phone-state permission is held. The screen holds a title, one edit field and a back button; a
 * save button appears once the text changes and writes the field to preferences before closing. A
 * global layout listener keeps the bottom buttons and the pocket-protection cover aligned with the
 * window height as it changes.
 */
package com.obletec.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

@SuppressWarnings("deprecation")
public class SettingsEmergencyContactActivity extends AppCompatActivity {
    Buttons buttons;

    /**
     * Number shown in the field at start: the stored preference, else a looked-up or fallback
     * value. Only saveContact writes a number back to preferences.
     */
    String emergencyContact;

    PocketProtection pocketProtection;

    LinearLayout backButton;
    LinearLayout saveButton;
    EditText numberEditText;

    /**
     * Window height seen at the last layout pass; onHeightChange compares against it so the bottom
     * buttons move only when the height really changes.
     */
    int previousHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        emergencyContact = buttons.preferences.getString("emergency-contact", null);
        // A default is chosen only when nothing is stored; a stored value is shown as it is.
        if (emergencyContact == null) {
            emergencyContact = "112";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // If READ_PHONE_STATE is not granted, the activity closes before building its
                // layout, so the user never sees the field.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
                TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
                if (telephonyManager != null) {
                    try {
                        // First emergency number of the first subscription for the ambulance category
                        String number = ((ArrayList<EmergencyNumber>) telephonyManager.getEmergencyNumberList(EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE).values().toArray()[0]).get(0).getNumber();
                        // An empty or null number keeps the fallback instead of showing a blank
                        // field.
                        if (number != null && number.length() > 0) {
                            emergencyContact = number;
                        }
                    } catch (ConcurrentModificationException e) {
                        // Reports the SDK level, model, device and product names as an event; the
                        // fallback number stays in place.
                        Utils.sendEvent(this, "ConcurrentModificationException2_" + Build.VERSION.SDK_INT + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT);
                    } catch (IndexOutOfBoundsException e) {
                        // No subscription or no ambulance number listed: the default stays.
                    }
                }
            }
        }

        // Runs last so the field gets the final emergencyContact value. It also creates
        // pocketProtection, which onResume and onPause use.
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

        buttons.addTitle(this, root, buttons.width - 2 * buttons.margin, getString(R.string.settings_emergency_contact_title));

        // Field spans the width between the side margins just below the title, prefilled with
        // emergencyContact.
        numberEditText = buttons.addEditText(this, root, buttons.margin, buttons.titleHeight + buttons.innerMargin, buttons.width - 2 * buttons.margin, buttons.inputsHeight, false, emergencyContact);
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, even one that restores the original text, adds the save button; the
                // null check keeps it from being added twice.
                if (saveButton == null) addSaveButton(root);
            }
        });

        backButton = buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                Utils.closeKeyboard(context, numberEditText);
                finish();
            }
        });

        setContentView(root);

        // Taken after setContentView, so the first onGlobalLayout compares against the height the
        // layout was built for.
        previousHeight = buttons.getHeight(this);

        final View activityRootView = getWindow().getDecorView();
        // Called on every layout pass of the window, so onHeightChange does nothing unless the
        // height differs.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onHeightChange(root);
            }
        });
    }

    private void onHeightChange(RelativeLayout root) {
        int newHeight = buttons.getHeight(this);
        if (newHeight != previousHeight) {
            // The button keeps its bottom-bar offset from the new height. For example, height
            // 1200, bottomHeight 150 and innerMargin 10 put its top at 1060 with a height of 140.
            buttons.setElementTop(backButton, newHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);

            if (saveButton != null) {
                buttons.setElementTop(saveButton, newHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            }

            // The pocket-protection cover is repositioned on the same height changes as the
            // buttons.
            pocketProtection.repositionCoverView();

            previousHeight = newHeight;
        }
    }

    private void addSaveButton(RelativeLayout list) {
        // The button sits at the right edge, mirroring the back button. Its top uses the current
        // height rather than buttons.height, so it lines up with the back button even if the
        // window has shrunk since layout.
        saveButton = buttons.addImageHorizontalButton(this, list, buttons.width - buttons.margin - buttons.bottomButtonsWidth, buttons.getHeight(this) - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_save_24, getString(R.string.save), buttons.getThemeResource("button_green"), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                saveContact();
            }
        });
        saveButton.setActivated(true);
    }

    private void saveContact() {
        // The field text is stored verbatim, empty or not.
        buttons.preferences.putString("emergency-contact", numberEditText.getText().toString());
        Utils.closeKeyboard(this, numberEditText);
        finish();
    }

    @Override
    public void finish() {
        // Every exit, whether by back, save or the permission check, plays the slide-right
        // transition, the reverse of the one set in onCreate.
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
