package com.minozo.isportlibrary.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sedentary reminder period: on or off, and its start and end hour and minute. The minutes
 * without movement before the band reminds are one value for every period.
 */
public class SedentaryRemind implements Parcelable {

    /** Minutes without movement before a reminder, shared by all periods. */
    public static int noExerceseTime;

    private boolean on;
    private int beginHour;
    private int beginMin;
    private int endHour;
    private int endMin;

    public SedentaryRemind(boolean on, int beginHour, int beginMin, int endHour, int endMin) {
        this.on = on;
        this.beginHour = beginHour;
        this.beginMin = beginMin;
        this.endHour = endHour;
        this.endMin = endMin;
    }

    public boolean isOn() {
        return on;
    }

    public int getBeginHour() {
        return beginHour;
    }

    public int getBeginMin() {
        return beginMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public int getNoExerceseTime() {
        return noExerceseTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(on ? 1 : 0);
        dest.writeInt(beginHour);
        dest.writeInt(beginMin);
        dest.writeInt(endHour);
        dest.writeInt(endMin);
    }

    public static final Creator<SedentaryRemind> CREATOR = new Creator<SedentaryRemind>() {
        @Override
        public SedentaryRemind createFromParcel(Parcel in) {
            return new SedentaryRemind(in.readInt() == 1, in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public SedentaryRemind[] newArray(int size) {
            return new SedentaryRemind[size];
        }
    };
}
