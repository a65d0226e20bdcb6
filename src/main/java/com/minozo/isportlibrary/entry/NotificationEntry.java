package com.minozo.isportlibrary.entry;

import android.content.Context;
import android.content.SharedPreferences;

import com.minozo.isportlibrary.services.NotificationService;

/**
 * The notification switches, read from the preferences NotificationService keeps (noti_config)
 * each time they are asked, so a change made through putConfigWithKey counts at once. Every
 * switch is on until it is set off.
 */
public class NotificationEntry {

    public static final String KEY_ALLOW_APP = "noti_allow_app";
    public static final String KEY_OPEN_NOTI = "noti_open";
    public static final String KEY_SHOW_DETAIL = "noti_show_detail";

    private final SharedPreferences preference;

    private NotificationEntry(Context context) {
        preference = context.getSharedPreferences(NotificationService.NOTI_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * The switches as the given context's preferences hold them.
     */
    public static NotificationEntry getInstance(Context context) {
        return new NotificationEntry(context);
    }

    /**
     * Whether app notifications (as opposed to calls and SMS) go to the band.
     */
    public boolean isAllowApp() {
        return preference.getBoolean(KEY_ALLOW_APP, true);
    }

    /**
     * Whether notification forwarding is on at all.
     */
    public boolean isOpenNoti() {
        return preference.getBoolean(KEY_OPEN_NOTI, true);
    }

    /**
     * Whether the given package's notifications go to the band; the package name is its key.
     */
    public boolean isAllowPackage(String packageName, boolean defValue) {
        return preference.getBoolean(packageName, defValue);
    }

    /**
     * Whether the message text, not only its title, reaches the band.
     */
    public boolean isShowDetail() {
        return preference.getBoolean(KEY_SHOW_DETAIL, true);
    }
}
