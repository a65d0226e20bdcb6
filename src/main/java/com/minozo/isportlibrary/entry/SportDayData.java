package com.minozo.isportlibrary.entry;

/**
 * One day's sport totals of a band, identified by its mac and the date ("yyyy-MM-dd").
 */
public class SportDayData {

    private String mac;
    private String dateString;
    private int totalStep;
    private int totalDist;
    private int totalCaloric;
    private int targetStep;

    public SportDayData() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public int getTotalStep() {
        return totalStep;
    }

    public void setTotalStep(int totalStep) {
        this.totalStep = totalStep;
    }

    public int getTotalDist() {
        return totalDist;
    }

    public void setTotalDist(int totalDist) {
        this.totalDist = totalDist;
    }

    public int getTotalCaloric() {
        return totalCaloric;
    }

    public void setTotalCaloric(int totalCaloric) {
        this.totalCaloric = totalCaloric;
    }

    public int getTargetStep() {
        return targetStep;
    }

    public void setTargetStep(int targetStep) {
        this.targetStep = targetStep;
    }
}
