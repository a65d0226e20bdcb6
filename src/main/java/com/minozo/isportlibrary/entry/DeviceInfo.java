package com.minozo.isportlibrary.entry;

/**
 * What the connected band told about itself: model, versions, battery level and its setting bits.
 * The four setting bytes are laid out as the band sends them and as the setting commands write
 * them back:
 * <ul>
 * <li>byte 0: photo, lock, vibrate, find phone, high, music, BLE interface, protected (bit 0..7)</li>
 * <li>byte 1: menu, 5-vibrate, call message, connect vibrate, PIN code, heart icon, calorie
 * method (bit 0..6)</li>
 * <li>byte 2: unused</li>
 * <li>byte 3: real-time broadcast (bits 0-1), left/right (2), anti-lost (3), call remind (4),
 * message content (bits 5-6), message icon (7)</li>
 * </ul>
 */
public class DeviceInfo {

    private static DeviceInfo sInstance;

    private String deviceModel;
    private int hardwareVersion;
    private int firmwareHighVersion;
    private int firmwareLowVersion;
    private int powerLevel;

    private int statePhoto, stateLock, stateVibrate, stateFindPhone, stateHigh, stateMusic,
            stateBleInterface, stateProtected;
    private int stateMenu, state5Vibrate, stateCallMsg, stateConnectVibrate, statePinCode,
            calIconHeart, calCaculateMethod;
    private int bleRealTimeBroad, stateleftRight, stateAntiLost, stateCallRemind,
            stateMessageContent, stateMessageIcon;

    private DeviceInfo() {
    }

    public static synchronized DeviceInfo getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfo();
        }
        return sInstance;
    }

    /** Reads the four setting bytes the band reports (see the class comment). */
    public void paraserInfo(byte[] info) {
        int b0 = info[0] & 0xff;
        int b1 = info[1] & 0xff;
        int b3 = info[3] & 0xff;
        statePhoto = b0 & 1;
        stateLock = (b0 >> 1) & 1;
        stateVibrate = (b0 >> 2) & 1;
        stateFindPhone = (b0 >> 3) & 1;
        stateHigh = (b0 >> 4) & 1;
        stateMusic = (b0 >> 5) & 1;
        stateBleInterface = (b0 >> 6) & 1;
        stateProtected = (b0 >> 7) & 1;
        stateMenu = b1 & 1;
        state5Vibrate = (b1 >> 1) & 1;
        stateCallMsg = (b1 >> 2) & 1;
        stateConnectVibrate = (b1 >> 3) & 1;
        statePinCode = (b1 >> 4) & 1;
        calIconHeart = (b1 >> 5) & 1;
        calCaculateMethod = (b1 >> 6) & 1;
        bleRealTimeBroad = b3 & 3;
        stateleftRight = (b3 >> 2) & 1;
        stateAntiLost = (b3 >> 3) & 1;
        stateCallRemind = (b3 >> 4) & 1;
        stateMessageContent = (b3 >> 5) & 3;
        stateMessageIcon = (b3 >> 7) & 1;
    }

    /** Forgets everything the band told, as when it disconnects. */
    public void resetDeviceInfo() {
        deviceModel = null;
        hardwareVersion = firmwareHighVersion = firmwareLowVersion = powerLevel = 0;
        paraserInfo(new byte[4]);
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getFirmwareHighVersion() {
        return firmwareHighVersion;
    }

    public void setFirmwareHighVersion(int firmwareHighVersion) {
        this.firmwareHighVersion = firmwareHighVersion;
    }

    public void setFirmwareLowVersion(int firmwareLowVersion) {
        this.firmwareLowVersion = firmwareLowVersion;
    }

    /** Battery level in percent. */
    public int getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public int getStatePhoto() {
        return statePhoto;
    }

    public int getStateLock() {
        return stateLock;
    }

    public int getStateVibrate() {
        return stateVibrate;
    }

    public int getStateFindPhone() {
        return stateFindPhone;
    }

    public int getStateHigh() {
        return stateHigh;
    }

    public int getStateMusic() {
        return stateMusic;
    }

    public int getStateBleInterface() {
        return stateBleInterface;
    }

    public int getStateProtected() {
        return stateProtected;
    }

    public int getStateMenu() {
        return stateMenu;
    }

    public int getState5Vibrate() {
        return state5Vibrate;
    }

    public int getStateCallMsg() {
        return stateCallMsg;
    }

    public int getStateConnectVibrate() {
        return stateConnectVibrate;
    }

    public int getStatePinCode() {
        return statePinCode;
    }

    public int getCalIconHeart() {
        return calIconHeart;
    }

    public int getCalCaculateMethod() {
        return calCaculateMethod;
    }

    public int getBleRealTimeBroad() {
        return bleRealTimeBroad;
    }

    public int getStateleftRight() {
        return stateleftRight;
    }

    public int getStateAntiLost() {
        return stateAntiLost;
    }

    public int getStateCallRemind() {
        return stateCallRemind;
    }

    public int getStateMessageContent() {
        return stateMessageContent;
    }

    public int getStateMessageIcon() {
        return stateMessageIcon;
    }
}
