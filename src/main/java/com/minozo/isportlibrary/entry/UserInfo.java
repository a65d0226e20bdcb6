package com.minozo.isportlibrary.entry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The wearer's data the band needs (target steps, birthday, body measures, units, time zone),
 * kept in the library's "user_info" preferences. Values never set read as the defaults below.
 */
public class UserInfo {

    private static UserInfo sInstance;
    private final SharedPreferences preferences;

    private UserInfo(Context context) {
        preferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    public static synchronized UserInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserInfo(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Daily step goal; 10000 until set. */
    public int getTargetStep() {
        return preferences.getInt("targetStep", 10000);
    }

    public void setTargetStep(int targetStep) {
        preferences.edit().putInt("targetStep", targetStep).apply();
    }

    /** Birthday as "yyyy-MM-dd". */
    public String getBirthday() {
        return preferences.getString("birthday", "1990-01-01");
    }

    /** 0 male, 1 female. */
    public int getGender() {
        return preferences.getInt("gender", 0);
    }

    /** Height in metres. */
    public float getHeight() {
        return preferences.getFloat("height", 1.70f);
    }

    /** Weight in kilograms. */
    public float getWeight() {
        return preferences.getFloat("weight", 60f);
    }

    /** Stride length in metres. */
    public float getStrideLength() {
        return preferences.getFloat("strideLength", 0.70f);
    }

    /** 0 metric, 1 imperial. */
    public int getMetricImperial() {
        return preferences.getInt("metricImperial", 0);
    }

    /** Hours from UTC of the wearer's active time zone. */
    public int getActiveTimeZone() {
        return preferences.getInt("activeTimeZone", 0);
    }
}
