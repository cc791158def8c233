/*
 * Handles two kinds of broadcast. For SMS_DELIVER, it joins the message parts, writes them to the
 * inbox through saveSMS and posts a notification. For MESSAGE_RESULT_ACTION, it sets the SMS row
 * named by the "messageId" extra to the sent or failed type, based on the broadcast's result code.
 * saveSMS is public and static; its outbox branch writes a row being sent and returns the id that
 * such a result broadcast can carry.
 */
package com.obletec.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;

import com.obletec.launcher.MainActivity;
import com.obletec.launcher.R;
import com.obletec.launcher.Utils;

/**
 * Saves incoming SMS to the inbox and announces them with a notification, and records whether a
 * message that ComposeActivity sent went out.
 */
public class MessagesReceiver extends BroadcastReceiver {
    /**
     * Matched against the incoming action. A broadcast with this action carries the row to update
     * in its "messageId" extra.
     */
    public static final String MESSAGE_RESULT_ACTION = "com.obletec.messages.MESSAGE_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            // A long message arrives in several parts from one sender; they are joined in order.
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            StringBuilder message = new StringBuilder();
            for (SmsMessage part : parts) {
                message.append(part.getMessageBody());
            }
            // The sender is taken from the first part.
            String number = parts[0].getOriginatingAddress();
            saveSMS(context, true, number, message.toString(), null);
            showNotification(context, number, message.toString());
        } else if (MESSAGE_RESULT_ACTION.equals(intent.getAction())) {
            ContentValues values = new ContentValues();
            // getResultCode returns the code set for this broadcast; only Activity.RESULT_OK
            // counts as sent, and any other code marks the message as failed.
            values.put(Telephony.TextBasedSmsColumns.TYPE, getResultCode() == Activity.RESULT_OK ?
                    Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT : Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED);
            // With no "messageId" extra, the id defaults to 0.
            context.getContentResolver().update(Uri.parse("content://sms/" + intent.getIntExtra("messageId", 0)), values, null, null);
        }
    }

    /**
     * Writes a received message to the inbox as unread, or a message being sent to the outbox, in
     * threadId when given, and returns the new row's id.
     */
    public static int saveSMS(Context context, boolean received, String number, String message, String threadId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.ADDRESS, number);
        values.put(Telephony.TextBasedSmsColumns.BODY, message);
        // Received messages start unread (0); messages being sent are stored as read (1).
        values.put(Telephony.TextBasedSmsColumns.READ, received ? 0 : 1);
        if (threadId != null) {
            values.put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId);
        }
        // insert returns the new row's URI, whose last path segment is its numeric id.
        Uri uri = context.getContentResolver().insert(received ? Telephony.Sms.Inbox.CONTENT_URI : Telephony.Sms.Outbox.CONTENT_URI, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private void showNotification(Context context, String number, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id does not make a second one, so this
        // runs on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("messages_channel",
                    context.getString(R.string.messages_notifications_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.messages_notifications_channel_description));
            notificationManager.createNotificationChannel(channel);
        }

        Intent messagesIntent = new Intent(context, MessagesActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context;
        // CLEAR_TOP brings back an open messages screen instead of stacking another one.
        messagesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, messagesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Null when the number has no contact; the title then falls back to the raw number.
        String name = Utils.getContactNameOfPhoneNumber(context, number);
        Notification notification = new NotificationCompat.Builder(context, "messages_channel")
                .setSmallIcon(R.mipmap.ic_messages_round)
                .setContentTitle(name != null ? name : number)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // A fixed id, so each new message replaces the previous notification instead of adding
        // one.
        notificationManager.notify(MainActivity.NEW_MESSAGE_NOTIFICATION_ID, notification);
    }
}
