package com.minozo.isportlibrary.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;

import com.minozo.isportlibrary.services.bleservice.OnBleCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A band connection: the GATT link, its connection and sync state, the callback that hears about
 * them, and a small preference store for what the controller remembers between connections.
 */
public abstract class BaseController extends BluetoothGattCallback {

    private static final String PREFS_NAME = "isport_controller";

    protected Context context;
    /** Log of the link's events and commands. */
    protected StringBuilder logBuilder;
    /** BluetoothGatt.STATE_* of the band link. */
    protected int state = BluetoothGatt.STATE_DISCONNECTED;
    /** BluetoothGatt.STATE_DISCONNECTED when idle, BluetoothGatt.STATE_CONNECTING while a sync runs. */
    protected int syncState;
    /** Told of connection changes, sync ends and stored day data. */
    public OnBleCallback callback;
    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothGattService mGattService;
    /** MAC address of the band last connected to. */
    protected String currentMac;
    /** Whether the band has had the base time for this connection. */
    protected boolean hasSyncBaseTime;

    /** Sends raw command bytes to the band. */
    public abstract void sendCustomeCmd(byte[] data);

    /** Asks the band for its device information. */
    public abstract void sendDeviceInfo();

    /** Forgets what the controller stored and its sync state. */
    public void reset() {
        preferences().edit().clear().apply();
        syncState = BluetoothGatt.STATE_DISCONNECTED;
        hasSyncBaseTime = false;
    }

    protected void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    protected String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    protected void removeString(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * The phone's own Bluetooth address, read from the adapter's system service because the
     * public getter hides it; null when it cannot be read.
     */
    protected String getBtAddressViaReflection() {
        try {
            Field serviceField = BluetoothAdapter.class.getDeclaredField("mService");
            serviceField.setAccessible(true);
            Object service = serviceField.get(BluetoothAdapter.getDefaultAdapter());
            if (service == null) {
                return null;
            }
            Method getAddress = service.getClass().getMethod("getAddress");
            Object address = getAddress.invoke(service);
            return address instanceof String ? (String) address : null;
        } catch (Exception e) {
            return null;
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
