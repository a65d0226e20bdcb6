package com.minozo.isportlibrary.services.bleservice;

import android.bluetooth.BluetoothDevice;

import com.minozo.isportlibrary.entry.SportDayData;

/**
 * What a band controller reports to its owner: connection changes, connection errors, the end of
 * a sync and each day record it has stored.
 */
public interface OnBleCallback {

    /** The connection to the device changed; state is a BluetoothProfile state (2 = connected). */
    void connectState(BluetoothDevice device, int state);

    /** The connection failed; state is the state the link reported with the error. */
    void connectionError(BluetoothDevice device, int state);

    /** The sync finished (0) or timed out (3). */
    void syncState(int state);

    /** A day record was stored from the band's data. */
    void sportDayDataUpdate(SportDayData data);
}
