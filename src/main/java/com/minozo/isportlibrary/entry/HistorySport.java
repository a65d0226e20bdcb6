/*
 * Every field is set once by the constructor and only read after, through getters. DbHistorySport
 * keeps one row per mac, date and index, and a later save of the same three replaces it.
 */
package com.minozo.isportlibrary.entry;

/**
 * The steps of one time slot (index) of a synced day.
 */
public class HistorySport {

    private String mac;
    private String dateString;
    /**
     * The slot within the day; stored in the idx column.
     */
    private int index;
    private int stepNum;

    public HistorySport(String mac, String dateString, int index, int stepNum) {
        this.mac = mac;
        this.dateString = dateString;
        this.index = index;
        this.stepNum = stepNum;
    }

    public String getMac() {
        return mac;
    }

    public String getDateString() {
        return dateString;
    }

    public int getIndex() {
        return index;
    }

    public int getStepNum() {
        return stepNum;
    }
}
