package com.minozo.isportlibrary.entry;

import android.bluetooth.BluetoothProfile;

import java.io.Serializable;

/**
 * A band seen in a scan or paired before: its advertised name, MAC address, signal strength and
 * scan record, whether it is connected, and the profile and model type it is handled with.
 */
public class BaseDevice implements Serializable {

    private String name;
    private String mac;
    private int rssi;
    private byte[] scanRecord;
    private boolean connected;
    private int profileType;
    private int deviceType;

    public BaseDevice(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    /**
     * @param connectState BluetoothProfile state of the device (0 = disconnected)
     * @param profileType  how the app talks to the model
     * @param deviceType   the model's type code
     */
    public BaseDevice(String name, String mac, int rssi, int connectState, int profileType, int deviceType) {
        this(name, mac, rssi);
        this.connected = connectState == BluetoothProfile.STATE_CONNECTED;
        this.profileType = profileType;
        this.deviceType = deviceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getProfileType() {
        return profileType;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
