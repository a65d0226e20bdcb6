package com.minozo.isportlibrary.services.bleservice;

import com.minozo.isportlibrary.entry.HeartData;

import java.util.List;

/**
 * Receives heart-rate readings from the band.
 */
public interface OnHeartListener {

    /** A live reading. */
    void onHeartChanged(HeartData heartData);

    /** Readings the band stored earlier. */
    void onHistHeartData(List<HeartData> list);
}
