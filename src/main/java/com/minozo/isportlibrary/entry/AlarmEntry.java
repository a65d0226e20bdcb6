/*
 * Carries a band alarm between Android components as a Parcelable. writeToParcel flattens the four
 * fields in a fixed order, and CREATOR rebuilds the entry through the Parcel constructor, which
 * reads them back in that same order. The fields are set once by a constructor and have only
 * getters.
 */
package com.minozo.isportlibrary.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One band alarm: its time, its repeat byte (one bit a weekday) and whether it is on.
 */
public class AlarmEntry implements Parcelable {

    private int startHour;
    private int startMin;
    private byte repeat;
    private boolean on;

    public AlarmEntry(int startHour, int startMin, byte repeat, boolean on) {
        this.startHour = startHour;
        this.startMin = startMin;
        this.repeat = repeat;
        this.on = on;
    }

    /**
     * Java evaluates these arguments left to right, so the reads match writeToParcel's order:
     * hour, minute, repeat, flag. Any flag byte other than 0 reads as on.
     */
    protected AlarmEntry(Parcel in) {
        this(in.readInt(), in.readInt(), in.readByte(), in.readByte() != 0);
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public byte getRepeat() {
        return repeat;
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(startHour);
        dest.writeInt(startMin);
        dest.writeByte(repeat);
        // The flag travels as one byte, 1 for on and 0 for off, which the Parcel constructor turns
        // back into a boolean.
        dest.writeByte((byte) (on ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmEntry> CREATOR = new Creator<AlarmEntry>() {
        @Override
        public AlarmEntry createFromParcel(Parcel in) {
            return new AlarmEntry(in);
        }

        @Override
        public AlarmEntry[] newArray(int size) {
            return new AlarmEntry[size];
        }
    };
}
