package com.minozo.isportlibrary.services.bleservice;

import com.minozo.isportlibrary.entry.DeviceInfo;

/**
 * Answers of the band to setting commands and queries. A boolean tells whether the band accepted
 * the setting; an int flag is 1 for on and 0 for off.
 */
public interface OnDeviceSetting {

    void wristSetting(boolean success);

    void alarmDescripSetting(boolean success);

    void alarmSetting(boolean success);

    void sedentarySetting(boolean success);

    void userInfoSetting(boolean success);

    void autoSleepSetting(boolean success);

    void heartTimingSetting(boolean success);

    void displaySetting(boolean success);

    void bleBroadcastNameModify(boolean success);

    void antiLost(int on);

    void accessibleySetting(int on);

    /** The band is ready to sync. */
    void isReadySync(boolean ready);

    /** Step, calories, minutes, distance, user id, weight, age and height the band holds. */
    void currentUserInfo(int[] info);

    /** Year, month, time zone, unit, 24-hour mode and the display flags the band holds. */
    void deivceTimeZoneMetric24Hour(int[] info);

    void currentDeviceInfo(DeviceInfo deviceInfo);

    void onBatteryChanged(int powerLevel);

    void readRssiCompleted(int rssi);

    /** Every answer of the band, as hex text and as bytes. */
    void customeCmdResult(String cmd, byte[] data);
}
