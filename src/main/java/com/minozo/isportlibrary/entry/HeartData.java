package com.minozo.isportlibrary.entry;

/**
 * One heart-rate reading: beats per minute and when it was taken (milliseconds since the epoch).
 */
public class HeartData {

    private final int heartRate;
    private final long time;

    public HeartData(int heartRate, long time) {
        this.heartRate = heartRate;
        this.time = time;
    }

    public int getHeartRate() {
        return heartRate;
    }
}
