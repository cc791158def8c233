/*
 * Shows a text editor for one recipient and sends its content as an SMS. The number, a name and an
 * optional thread id come from the intent extras, and the send button exists only while the editor
 * holds text. A global layout listener watches the window height so that the editor resizes and
 * the bottom buttons follow the new bottom edge. send first records the message through
 * MessagesReceiver.saveSMS. It then hands the text to SmsManager with a PendingIntent that reports
 * back to MessagesReceiver, and closes the screen.
 */
package com.obletec.messages;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;

import java.util.ArrayList;

public class ComposeActivity extends AppCompatActivity {
    Buttons buttons;
    PocketProtection pocketProtection;
    RelativeLayout root;
    EditText editText;
    LinearLayout backButton;
    LinearLayout sendButton;

    /**
     * All three stay null when the intent carries no extras. threadId may be null even with
     * extras, since ChooseContactActivity passes none.
     */
    String number = null;
    String threadId = null;
    String name = null;

    /**
     * Window height at the last layout pass, so work is done only when the height really changes.
     */
    int previousHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            number = extras.getString("number", null);
            name = extras.getString("name", null);
            threadId = extras.getString("thread", null);
            // Falls back to the number so the "to" line still shows something when no name was
            // passed.
            if (name == null) name = number;
        }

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
        root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);


        buttons.addTitle(this, root, getString(R.string.messages_compose_title));

        TextView to = buttons.addText(this, root, buttons.margin, buttons.titleHeight,
                buttons.width - buttons.margin * 2, buttons.bottomHeight / 2, Gravity.LEFT,
                getString(R.string.messages_compose_to, name));
        to.setMaxLines(1);
        to.setEllipsize(TextUtils.TruncateAt.END);

        // The editor fills the space between the "to" line and the bottom buttons. With height
        // 1000, bottomHeight 150, innerMargin 10 and titleHeight 120, it is 1000 - 150 - 10 - 120
        // - 75 = 645 tall and starts at 120 + 75 = 195.
        editText = buttons.addEditText(this, root, buttons.margin, buttons.titleHeight + buttons.bottomHeight / 2,
                buttons.width - buttons.margin * 2, buttons.height - buttons.bottomHeight - buttons.innerMargin - buttons.titleHeight - buttons.bottomHeight / 2,
                false, "");

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The null checks keep at most one send button: typing into a non-empty editor
                // adds nothing, and clearing the editor removes the button once.
                if (editText.getText().length() == 0) {
                    if (sendButton != null) {
                        removeSendButton();
                    }
                } else {
                    if (sendButton == null) {
                        addSendButton();
                    }
                }
            }
        });

        editText.setGravity(Gravity.LEFT);
        int textPadding = (int)(buttons.density * 20);
        editText.setPadding(textPadding, textPadding, textPadding, textPadding);

        backButton = buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth,
                buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24,
                getString(R.string.back), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        Utils.closeKeyboard(context, editText);
                        finish();
                    }
                });

        setContentView(root);

        // Read after setContentView as the starting point. Each later layout pass calls
        // onHeightChange, which compares against it.
        previousHeight = buttons.getHeight(this);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onHeightChange();
            }
        });
        Utils.openKeyboard(this, editText);
    }


    private void onHeightChange() {
        int newHeight = buttons.getHeight(this);

        if (newHeight != previousHeight) {
            // Uses the same formula as setLayout with the new height, so if the window drops from
            // 1000 to 600 the editor shrinks from 645 to 245. Bottom buttons are moved only if
            // they still exist, since send removes them.
            buttons.setElementHeight(editText, newHeight - buttons.bottomHeight - buttons.innerMargin - buttons.titleHeight - buttons.bottomHeight / 2);
            if (backButton != null) {
                buttons.setElementTop(backButton, newHeight - buttons.bottomHeight + buttons.innerMargin,
                        buttons.bottomHeight - buttons.innerMargin);
            }
            if (sendButton != null) {
                buttons.setElementTop(sendButton, newHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            }
            pocketProtection.repositionCoverView();
            previousHeight = newHeight;
        }
    }


    private void addSendButton() {
        // Uses the height from getHeight, the same value onHeightChange tracks, so a button added
        // after a height change lines up with the back button.
        sendButton = buttons.addImageHorizontalButton(this, root, buttons.width - buttons.margin - buttons.bottomButtonsWidth,
                buttons.getHeight(this) - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth,
                buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_send_24,
                getString(R.string.messages_compose_send), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        send();
                    }
                });
    }

    private void removeSendButton() {
        // Clearing the field lets the text watcher add a new button later and stops onHeightChange
        // from moving a removed view.
        buttons.removeView(root, sendButton);
        sendButton = null;
    }

    private void removeBackButton() {
        buttons.removeView(root, backButton);
        backButton = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This request comes from send(). Once granted, send is retried. Any denial leaves the text
        // and the buttons in place.
        if (requestCode == MainActivity.SEND_SMS_REQUEST_CODE) {

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            send();
        }
    }

    private void send() {
        // Without SEND_SMS on Android 6 and later, this only asks and returns before touching the
        // buttons, so the screen stays usable. A grant calls send again with whatever text the
        // editor holds then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, MainActivity.SEND_SMS_REQUEST_CODE);
            return;
        }

        // Both buttons are removed before sending, so neither can be pressed again while the
        // screen closes.
        removeSendButton();
        removeBackButton();

        String message = editText.getText().toString();

        // The message is recorded first because its returned id is needed for the result intent
        // below.
        int id = MessagesReceiver.saveSMS(ComposeActivity.this, false, number, message, threadId);


        Intent intent = new Intent(getApplicationContext(), MessagesReceiver.class);
        intent.setAction(MessagesReceiver.MESSAGE_RESULT_ACTION);
        intent.putExtra("messageId", id);
        intent.putExtra("number", number);
        intent.putExtra("threadId", threadId);
        // The message id as request code gives each message its own PendingIntent, so a later
        // send does not replace this one's extras.
        PendingIntent sentIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that is too long for one SMS. A single part goes through
        // sendTextMessage; more parts go as a multipart message with the same sent intent repeated
        // once per part. No delivery report is requested.
        ArrayList<String> parts = smsManager.divideMessage(message);
        if (parts.size() == 1) {
            smsManager.sendTextMessage(number, null, message, sentIntent, null);
        } else {
            ArrayList<PendingIntent> sentIntents = new ArrayList<>(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                sentIntents.add(i, sentIntent);
            }
            smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
        }

        // ChooseContactActivity, when it started this screen, finishes as well on this return.
        Utils.closeKeyboard(ComposeActivity.this, editText);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
