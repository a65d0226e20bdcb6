package com.minozo.isportlibrary.entry;

import android.content.Context;

/**
 * The band's sleep and nap settings that the controller sends. Nothing in the app changes them,
 * so they keep these values: automatic sleep off, sleep from 22:00 with a reminder 15 minutes
 * before, nap from 13:00 with the same reminder, and a sleep target of 8 hours.
 */
public class AutoSleep {

    private static AutoSleep sInstance;

    private final boolean autoSleep = false;
    private final boolean sleep = true;
    private final boolean sleepRemind = true;
    private final boolean nap = false;
    private final boolean napRemind = false;
    private final int sleepStartHour = 22;
    private final int sleepStartMin = 0;
    private final int sleepRemindTime = 15;
    private final int napStartHour = 13;
    private final int napStartMin = 0;
    private final int napRemindTime = 15;
    private final int sleepTargetHour = 8;
    private final int sleepTargetMin = 0;

    private AutoSleep() {
    }

    public static synchronized AutoSleep getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AutoSleep();
        }
        return sInstance;
    }

    public boolean isAutoSleep() {
        return autoSleep;
    }

    public boolean isSleep() {
        return sleep;
    }

    public boolean isSleepRemind() {
        return sleepRemind;
    }

    public boolean isNap() {
        return nap;
    }

    public boolean isNapRemind() {
        return napRemind;
    }

    public int getSleepStartHour() {
        return sleepStartHour;
    }

    public int getSleepStartMin() {
        return sleepStartMin;
    }

    /**
     * Minutes before the sleep start that the band reminds.
     */
    public int getSleepRemindTime() {
        return sleepRemindTime;
    }

    public int getNapStartHour() {
        return napStartHour;
    }

    public int getNapStartMin() {
        return napStartMin;
    }

    /**
     * Minutes before the nap start that the band reminds.
     */
    public int getNapRemindTime() {
        return napRemindTime;
    }

    public int getSleepTargetHour() {
        return sleepTargetHour;
    }

    public int getSleepTargetMin() {
        return sleepTargetMin;
    }
}
