package com.minozo.isportlibrary.controller;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.minozo.isportlibrary.services.bleservice.OnDeviceSetting;

/**
 * Requests the band makes in its live packets. Each handler tells whether the packet, in the
 * controller's hex text (two digits a byte, space-separated), is its request and, if so, acts on
 * it. A request has 07 in byte 1 and its code in byte 2: 01 take a photo, 02 find the phone,
 * 03 play or pause music, 04 next track, 05 previous track.
 */
public class HandlerCommand {

    public static final String ACTION_TAKE_PHOTO = "com.minozo.isportlibrary.Constants.ACTION_TAKE_PHOTO";

    private static int requestCode(StringBuilder builder) {
        String[] values = builder.toString().trim().split(" ");
        if (values.length < 3 || !"07".equals(values[1])) {
            return -1;
        }
        try {
            return Integer.parseInt(values[2], 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The camera screen takes the photo: it gets a local ACTION_TAKE_PHOTO broadcast.
     */
    public static boolean handleTakePhoto(Context context, StringBuilder builder, OnDeviceSetting setting) {
        if (requestCode(builder) != 0x01) {
            return false;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_TAKE_PHOTO));
        return true;
    }

    /**
     * Rings the phone's default ringtone once.
     */
    public static boolean handleFindPhone(Context context, StringBuilder builder, OnDeviceSetting setting) {
        if (requestCode(builder) != 0x02) {
            return false;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
        return true;
    }

    /**
     * Sends the media key of the request to the playing app.
     */
    public static boolean handleMusicController(Context context, StringBuilder builder) {
        int keyCode;
        switch (requestCode(builder)) {
            case 0x03:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case 0x04:
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case 0x05:
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            default:
                return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return true;
    }
}
