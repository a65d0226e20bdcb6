package com.minozo.isportlibrary.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.minozo.isportlibrary.controller.CmdController;

import java.nio.charset.Charset;

/**
 * Keeps the last received SMS for the band and tells the band of it with its first 15 bytes; the
 * band then asks for the rest in 15-byte parts (notification type index 18).
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * 60 bytes: 15 of the sender, then 45 of the text, each cut at its length and padded with
     * 0xFF, the layout NotificationService gives its notiContents.
     */
    public static byte[] smsContent = new byte[60];

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        // The parts of a long message arrive together and are joined in order.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        String sender = messages[0].getDisplayOriginatingAddress();
        byte[] content = new byte[60];
        fill(content, 0, 15, sender);
        fill(content, 15, 45, body.toString());
        smsContent = content;
        byte[] msg = new byte[15];
        System.arraycopy(content, 0, msg, 0, msg.length);
        CmdController.getInstance(context).sendNotiCmd(msg, 1, 18);
    }

    private static void fill(byte[] target, int start, int length, String text) {
        byte[] bytes = (text == null ? "" : text).getBytes(Charset.forName("UTF-8"));
        int count = Math.min(bytes.length, length);
        System.arraycopy(bytes, 0, target, start, count);
        for (int i = start + count; i < start + length; i++) {
            target[i] = (byte) 0xff;
        }
    }
}
