/*
 * Holds the values only: every field is filled through its own setter and nothing here reads or
 * checks them. The whole object is carried by Java serialization, with no serialVersionUID
 * declared. So adding, removing or retyping a field changes the default one, and a receiver built
 * from other code can then fail to read the entry.
 */
package com.minozo.isportlibrary.entry;

import java.io.Serializable;

/**
 * The sleep and nap settings the band reports, sent on in a local broadcast. Remind times are
 * minutes before the start.
 */
public class SleepEntry implements Serializable {

    private boolean autoSleep;
    private boolean sleep;
    private boolean nap;
    private boolean sleepRemind;
    private boolean napRemind;
    /**
     * Hours and minutes are clock times, as AutoSleep's 22:00 sleep start and 13:00 nap start use
     * them.
     */
    private int sleepStartHour;
    private int sleepStartMin;
    private int sleepEndHour;
    private int sleepEndMin;
    /**
     * For example, 15 with a 22:00 sleep start puts the reminder at 21:45.
     */
    private int sleepRemindTime;
    private int napStartHour;
    private int napStartMin;
    /**
     * Unlike AutoSleep, which holds only start times, the entry also keeps an end time for sleep
     * and for nap.
     */
    private int napEndHour;
    private int napEndMin;
    private int napRemindTime;

    public void setAutoSleep(boolean autoSleep) {
        this.autoSleep = autoSleep;
    }

    public void setSleep(boolean sleep) {
        this.sleep = sleep;
    }

    public void setNap(boolean nap) {
        this.nap = nap;
    }

    public void setSleepRemind(boolean sleepRemind) {
        this.sleepRemind = sleepRemind;
    }

    public void setNapRemind(boolean napRemind) {
        this.napRemind = napRemind;
    }

    public void setSleepStartHour(int sleepStartHour) {
        this.sleepStartHour = sleepStartHour;
    }

    public void setSleepStartMin(int sleepStartMin) {
        this.sleepStartMin = sleepStartMin;
    }

    public void setSleepEndHour(int sleepEndHour) {
        this.sleepEndHour = sleepEndHour;
    }

    public void setSleepEndMin(int sleepEndMin) {
        this.sleepEndMin = sleepEndMin;
    }

    public void setSleepRemindTime(int sleepRemindTime) {
        this.sleepRemindTime = sleepRemindTime;
    }

    public void setNapStartHour(int napStartHour) {
        this.napStartHour = napStartHour;
    }

    public void setNaoStartMin(int napStartMin) {
        this.napStartMin = napStartMin;
    }

    public void setNapEndHour(int napEndHour) {
        this.napEndHour = napEndHour;
    }

    public void setNapEndMin(int napEndMin) {
        this.napEndMin = napEndMin;
    }

    public void setNapRemindTime(int napRemindTime) {
        this.napRemindTime = napRemindTime;
    }
}
