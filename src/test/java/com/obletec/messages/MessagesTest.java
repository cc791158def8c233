/*
 * Robolectric tests that drive the messages screens against stub SMS and contacts providers and a
 * stub SMS service, all installed in setUp before each test. Helpers seed SMS and contact rows,
 * read back the newest row of a box, and send text through ComposeActivity while capturing what
 * SmsManager sent. Each test chains screens by taking the intent an activity started for a result
 * and building the next activity from that same intent. It then asserts on list items, stored rows
 * and broadcast results.
 */
package com.obletec.messages;

import static com.obletec.launcher.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.stubs.ContactsProvider;
import com.obletec.stubs.SmsProvider;
import com.obletec.stubs.SmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/** Jobs 22-25: conversations, one conversation with a reply, a new message, an incoming SMS. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The first test grants only these two after the app's permission request, without the
     * SEND_SMS that allow() adds.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
    private Application app;

    @Before
    public void setUp() {
        // Every content resolver call goes through this application, so the providers registered
        // next answer the app's own queries.
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // SmsManager needs the "isms" service in place before any message can be sent, so it is
        // installed for every test.
        SmsService.register();
    }

    private void allow() {
        // Making the app the default SMS app and granting all three permissions up front means the
        // activities skip the role and permission requests that the first test walks through step
        // by step.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
    }

    private void sms(String box, String number, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        app.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    /**
     * No contact_id is given, so the stub gives each inserted number a contact of its own.
     */
    private void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    private static TextView text(LinearLayout item, int child) {
        return (TextView) item.getChildAt(child);
    }

    /**
     * A null typeface counts as not bold, and so does BOLD_ITALIC, because the style must equal
     * BOLD exactly.
     */
    private static boolean bold(TextView text) {
        return text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Types the text and sends it as a person does, returning the SMS that went out. */
    private static ShadowSmsManager.TextSmsParams send(Intent compose, String message) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the text is typed.
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
        activity.editText.setText(message);
        // The send button is found and tapped by its visible label.
        tap(activity, activity.getString(com.obletec.launcher.R.string.messages_compose_send));
        assertTrue(activity.isFinishing());
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The newest row of the box: address, body, read, type, thread_id. */
    private String[] row(String box) {
        // Sorting by date DESC puts the newest row first. An empty box selects no type filter, so
        // row("") reads across all boxes. getString returns integer columns as decimal text, so
        // read is compared as "1" or "0".
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://sms/" + box),
                new String[] {"address", "body", "read", "type", "thread_id"}, null, null, "date DESC");
        cursor.moveToFirst();
        String[] row = new String[5];
        for (int i = 0; i < row.length; i++) {
            row[i] = cursor.getString(i);
        }
        cursor.close();
        return row;
    }

    @Test
    public void conversationsListAfterTheAppBecomesTheSmsAppAndIsAllowed() {
        // The contact is stored as "555 0101" but the SMS address is "5550101". The thread still
        // shows "Ann" only if the number lookup ignores the formatting, as the stub's phone_lookup
        // does.
        contact("Ann", "555 0101");
        // Ann's newest message at 3000 is newer than the sent one at 2000, so Ann's thread comes
        // first. It is bold because that newest message has read 0.
        sms("inbox", "5550101", "Old news", 1000, 1);
        sms("inbox", "5550101", "See you", 3000, 0);
        sms("sent", "5550202", "On my way", 2000, 1);
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();

        // Before showing anything, the activity asks for the SMS role with request code 9.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, ask.requestCode);
        assertEquals(RoleManager.ROLE_SMS, ask.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        // The role is granted by making the shadow report this package as the default before the
        // OK result arrives; a permission request with code 8 should follow.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permissions are granted in the shadow before the callback runs, so any permission
        // check made inside the callback passes.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(8, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        LinearLayout first = activity.buttons.listItems.get(0);
        LinearLayout second = activity.buttons.listItems.get(1);
        assertEquals("Ann\nSee you", text(first, 0).getText().toString());
        assertTrue(bold(text(first, 0)));
        assertTrue(text(first, 1).getText().length() > 0);
        assertEquals("5550202\nOn my way", text(second, 0).getText().toString());
        assertFalse(bold(text(second, 0)));
        // Only two threads exist, so the third list slot stays in place but hidden.
        assertEquals(View.INVISIBLE, activity.buttons.listItems.get(2).getVisibility());
    }

    @Test
    public void aConversationOpensMarkedReadAndTakesAReply() {
        allow();
        contact("Ann", "5550101");
        sms("sent", "5550101", "Lunch?", 1000, 1);
        sms("inbox", "5550101", "Yes please", 2000, 0);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // Clicking the thread starts ThreadActivity for a result with code 7. Its "name" extra
        // joins the contact name with the number.
        messages.buttons.listItems.get(0).performClick();
        ShadowActivity.IntentForResult open = shadowOf(messages).getNextStartedActivityForResult();
        assertEquals(7, open.requestCode);
        assertEquals("Ann (5550101)", open.intent.getStringExtra("name"));

        // The thread screen is built from the very intent that was started, so it receives the
        // same "id" extra that is checked against the outbox row at the end.
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, open.intent).setup().get();
        // Messages are listed newest first: the received one at 2000 comes before the sent one at
        // 1000.
        assertEquals("Yes please", text(thread.buttons.listItems.get(0), 0).getText().toString());
        assertTrue(text(thread.buttons.listItems.get(0), 1).getText().toString().startsWith("Received "));
        assertEquals("Lunch?", text(thread.buttons.listItems.get(1), 0).getText().toString());
        assertTrue(text(thread.buttons.listItems.get(1), 1).getText().toString().startsWith("Sent "));
        // Opening the thread has marked the unread inbox message as read.
        assertEquals("1", row("inbox")[2]);

        // Reply starts ComposeActivity for a result. Sending from that intent addresses the reply
        // to the thread's number.
        tap(thread, thread.getString(com.obletec.launcher.R.string.messages_reply));
        ShadowActivity.IntentForResult reply = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals("5550101", send(reply.intent, "At noon").getDestinationAddress());
        // Once the compose result comes back, the thread list shows the new reply at the top. The
        // outbox row carries the opened thread's id.
        shadowOf(thread).receiveResult(reply.intent, Activity.RESULT_CANCELED, null);
        assertEquals("At noon", text(thread.buttons.listItems.get(0), 0).getText().toString());
        assertEquals(open.intent.getStringExtra("id"), row("outbox")[4]);
    }

    @Test
    public void aNewMessageGoesToAChosenContactAndItsResultIsRecorded() throws Exception {
        allow();
        contact("Bob", "5550303");
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // "New message" starts the contact chooser for a result. The chooser then starts compose
        // for the chosen contact.
        tap(messages, messages.getString(com.obletec.launcher.R.string.messages_new));
        Intent choose = shadowOf(messages).getNextStartedActivityForResult().intent;

        ChooseContactActivity contacts = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
        assertEquals("Bob (5550303)", text(contacts.buttons.listItems.get(0), 0).getText().toString());
        contacts.buttons.listItems.get(0).performClick();
        ShadowActivity.IntentForResult compose = shadowOf(contacts).getNextStartedActivityForResult();
        ShadowSmsManager.TextSmsParams sent = send(compose.intent, "Hello Bob");
        assertEquals("5550303", sent.getDestinationAddress());
        assertEquals("Hello Bob", sent.getText());
        // Before any send result arrives, the message is stored in the outbox.
        assertEquals("Hello Bob", row("outbox")[1]);

        // Firing the sent PendingIntent with RESULT_OK plays the radio's report. Idling the main
        // looper lets the app's receiver run, and the row moves to the sent box.
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello Bob", row("sent")[1]);
        // The same intent fired again with a generic failure leaves the newest row of all boxes
        // with the failed type.
        sent.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED), row("")[3]);
        // A later message goes out before this one's result comes in: the result stays this one's.
        send(compose.intent, "Bye Bob");
        // sent still holds the first message's PendingIntent, so this OK must again update "Hello
        // Bob" and not "Bye Bob".
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello Bob", row("sent")[1]);
        // A cancelled result from compose makes the chooser finish as well.
        shadowOf(contacts).receiveResult(compose.intent, Activity.RESULT_CANCELED, null);
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void anIncomingSmsIsSavedToTheInboxAndNotified() {
        allow();
        // A GSM SMS-DELIVER from +31641600986 reading "How are you?".
        String hex = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
        // Each pair of hex digits is parsed as one byte of the PDU.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // The broadcast carries the PDU array and its "3gpp" format in the same extras the
        // platform uses for an incoming SMS. Idling the looper lets the receiver store the message
        // and post the notification.
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        deliver.putExtra("pdus", new Object[] {pdu});
        deliver.putExtra("format", "3gpp");
        app.sendBroadcast(deliver);
        shadowOf(Looper.getMainLooper()).idle();

        String[] inbox = row("inbox");
        assertEquals("+31641600986", inbox[0]);
        assertEquals("How are you?", inbox[1]);
        // An incoming message is stored unread.
        assertEquals("0", inbox[2]);
        // The notification is looked up by the id constant that MainActivity exposes. Tapping it
        // must open MessagesActivity.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(com.obletec.launcher.MainActivity.NEW_MESSAGE_NOTIFICATION_ID);
        assertEquals("How are you?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MessagesActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
