/*
 * Static helpers that tie together the service's Bluetooth connection state, the sport-day
 * database and Gson-encoded records in SharedPreferences. Nothing is cached between calls: each
 * call asks MainService, queries the database or builds its own Gson instance.
 */
package com.quanomex.ihealth.Function;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quanomex.ihealth.Model.User;
import com.quanomex.ihealth.Service.MainService;
import com.minozo.isportlibrary.database.DbSprotDayData;
import com.minozo.isportlibrary.entry.SportDayData;

import java.util.List;

public class Connectivity {
    /** Check if device is connected. */
    public static boolean isConnected(Context context) {
        // Stays false when MainService.getInstance returns null, so a missing service reads as
        // disconnected.
        boolean isConnected = false;
        MainService mainService = MainService.getInstance(context);
        if (mainService != null) {
            isConnected = (mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED);
        }
        return isConnected;
    }

    /** Retrieve latest SportDayData from database. */
    public static SportDayData getLatestSportDayData() {
        SportDayData latestSportDayData = null;
        DbSprotDayData dbSprotDayData = DbSprotDayData.getInstance();
        List<SportDayData> sportDayDataList = dbSprotDayData.findAll(null,
                null, null, null);
        // Overwrites on every pass, so the result is the last row in list order; an empty list
        // returns null.
        for (int i = 0; i < sportDayDataList.size(); i++) {
            latestSportDayData = sportDayDataList.get(i);
        }
        return latestSportDayData;
    }

    /** Save mSportDayData into Shared Preference. */
    public static void setSportDayData(SportDayData mSportDayData, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor sportDayDataPref = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(mSportDayData);
        // Stored under the key "sportDayData"; any reader must use the same key.
        sportDayDataPref.putString("sportDayData", json);
        sportDayDataPref.apply();
    }

    /** Get last saved user record from Shared Preference. */
    public static User getUserRecord(SharedPreferences sharedPreferences) {
        // Reads the key "userData"; when it is absent the empty default makes Gson.fromJson return
        // null, so callers must handle a null user.
        String json = sharedPreferences.getString("userData", "");
        User userData;
        Gson gson = new Gson();
        userData = gson.fromJson(json, User.class);
        return userData;
    }
}
