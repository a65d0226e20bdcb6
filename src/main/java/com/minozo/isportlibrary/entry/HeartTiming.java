/*
 * Holds an automatic heart-rate schedule as one object built in a single constructor call. It
 * takes sixteen values: first the master switch, then the three period switches, then four time
 * values for each period in turn. Only the master switch can change afterwards. Every value is
 * stored exactly as given, with no range check.
 */
package com.minozo.isportlibrary.entry;

/**
 * Automatic heart-rate measuring: on or off, and three daily periods, each with its own switch
 * and its start and end hour and minute.
 */
public class HeartTiming {

    /**
     * The master switch is stored apart from the three period switches, so they keep their values
     * when it is turned off and on again.
     */
    private boolean enable;
    private boolean firstEnable;
    private boolean secondEnable;
    private boolean thirdEnable;
    private int firStartHour, firstStartMin, firstEndHour, firstEndMin;
    private int secStartHour, secStartMin, secEndHour, secEndMin;
    private int thirdStartHour, thirdStartMin, thirdEndHour, thirdEndMin;

    /**
     * Arguments are positional and all the time values are ints, so swapping two of them still
     * compiles but stores a different period. A start of 22:00 with an end of 8:00 is kept as
     * given.
     */
    public HeartTiming(boolean enable, boolean firstEnable, boolean secondEnable, boolean thirdEnable,
                       int firStartHour, int firstStartMin, int firstEndHour, int firstEndMin,
                       int secStartHour, int secStartMin, int secEndHour, int secEndMin,
                       int thirdStartHour, int thirdStartMin, int thirdEndHour, int thirdEndMin) {
        this.enable = enable;
        this.firstEnable = firstEnable;
        this.secondEnable = secondEnable;
        this.thirdEnable = thirdEnable;
        this.firStartHour = firStartHour;
        this.firstStartMin = firstStartMin;
        this.firstEndHour = firstEndHour;
        this.firstEndMin = firstEndMin;
        this.secStartHour = secStartHour;
        this.secStartMin = secStartMin;
        this.secEndHour = secEndHour;
        this.secEndMin = secEndMin;
        this.thirdStartHour = thirdStartHour;
        this.thirdStartMin = thirdStartMin;
        this.thirdEndHour = thirdEndHour;
        this.thirdEndMin = thirdEndMin;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * This is the only setter. To change a period, build a new HeartTiming.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isFirstEnable() {
        return firstEnable;
    }

    public boolean isSecondEnable() {
        return secondEnable;
    }

    public boolean isThirdEnable() {
        return thirdEnable;
    }

    public int getFirStartHour() {
        return firStartHour;
    }

    public int getFirstStartMin() {
        return firstStartMin;
    }

    public int getFirstEndHour() {
        return firstEndHour;
    }

    public int getFirstEndMin() {
        return firstEndMin;
    }

    public int getSecStartHour() {
        return secStartHour;
    }

    public int getSecStartMin() {
        return secStartMin;
    }

    public int getSecEndHour() {
        return secEndHour;
    }

    public int getSecEndMin() {
        return secEndMin;
    }

    public int getThirdStartHour() {
        return thirdStartHour;
    }

    public int getThirdStartMin() {
        return thirdStartMin;
    }

    public int getThirdEndHour() {
        return thirdEndHour;
    }

    /**
     * Last of the twelve time getters, each of which returns its field as the constructor stored
     * it.
     */
    public int getThirdEndMin() {
        return thirdEndMin;
    }
}
