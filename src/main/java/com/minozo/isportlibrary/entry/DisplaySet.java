/*
 * A plain Serializable bean of eleven independent screen flags, each with one getter and one
 * setter. A new instance shows no screen, since every boolean field starts false. The flags change
 * only through their setters.
 */
package com.minozo.isportlibrary.entry;

import java.io.Serializable;

/**
 * Which screens the band shows. The message content screen is one flag, set by
 * setShowMsgContentPush and read by isShowMsgContent.
 */
public class DisplaySet implements Serializable {

    /**
     * Flags are read and written one at a time, and nothing here ties one flag to another, so any
     * combination can be stored.
     */
    private boolean showLogo;
    private boolean showCala;
    private boolean showDist;
    private boolean showSportTime;
    private boolean showProgress;
    private boolean showEmotion;
    private boolean showAlarm;
    private boolean showSmsMissedCall;
    private boolean showIncomingReminder;
    private boolean showCountDown;
    /**
     * Backing field of the message content screen, and the only field whose setter name does not
     * follow its getter's.
     */
    private boolean showMsgContent;

    /**
     * Each getter returns its field as the last setter left it, or false if that setter never ran.
     */
    public boolean isShowLogo() {
        return showLogo;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public boolean isShowCala() {
        return showCala;
    }

    public void setShowCala(boolean showCala) {
        this.showCala = showCala;
    }

    public boolean isShowDist() {
        return showDist;
    }

    public void setShowDist(boolean showDist) {
        this.showDist = showDist;
    }

    public boolean isShowSportTime() {
        return showSportTime;
    }

    public void setShowSportTime(boolean showSportTime) {
        this.showSportTime = showSportTime;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isShowEmotion() {
        return showEmotion;
    }

    public void setShowEmotion(boolean showEmotion) {
        this.showEmotion = showEmotion;
    }

    public boolean isShowAlarm() {
        return showAlarm;
    }

    public void setShowAlarm(boolean showAlarm) {
        this.showAlarm = showAlarm;
    }

    public boolean isShowSmsMissedCall() {
        return showSmsMissedCall;
    }

    public void setShowSmsMissedCall(boolean showSmsMissedCall) {
        this.showSmsMissedCall = showSmsMissedCall;
    }

    public boolean isShowIncomingReminder() {
        return showIncomingReminder;
    }

    public void setShowIncomingReminder(boolean showIncomingReminder) {
        this.showIncomingReminder = showIncomingReminder;
    }

    public boolean isShowCountDown() {
        return showCountDown;
    }

    public void setShowCountDown(boolean showCountDown) {
        this.showCountDown = showCountDown;
    }

    public boolean isShowMsgContent() {
        return showMsgContent;
    }

    /**
     * Under JavaBeans naming, this method forms a write-only property showMsgContentPush. The
     * getter forms a separate read-only property showMsgContent, although both touch the same
     * field.
     */
    public void setShowMsgContentPush(boolean showMsgContent) {
        this.showMsgContent = showMsgContent;
    }
}
