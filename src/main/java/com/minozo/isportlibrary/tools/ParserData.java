package com.minozo.isportlibrary.tools;

import android.content.Context;

import com.minozo.isportlibrary.database.DbHistorySport;
import com.minozo.isportlibrary.database.DbSprotDayData;
import com.minozo.isportlibrary.entry.HistorySport;
import com.minozo.isportlibrary.entry.SportDayData;
import com.minozo.isportlibrary.entry.UserInfo;
import com.minozo.isportlibrary.services.bleservice.OnBleCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Turns the band's sport packets into day data and history rows and stores them.
 * <p>
 * Packet layout (numbers big-endian and unsigned; bytes 0-3 of every packet are its header and
 * are skipped): a synced day is cached as a day packet, then slot packets. The day packet holds
 * year (2 bytes), month, day, steps (4), distance (4) and calories (4) from byte 4; each slot
 * packet holds up to 8 slots of 2-byte step counts from byte 4, the k-th slot of the n-th slot
 * packet (both from 0) being slot n * 8 + k of the day. A live packet holds today's steps (4),
 * distance (4) and calories (4) from byte 4.
 */
public class ParserData {

    private static final int HEADER = 4;
    private static final int SLOTS_PER_PACKET = 8;

    /**
     * Stores one synced day from the packets cached for it, then tells the callback. A cache
     * without a whole day packet stores nothing.
     */
    public static void processData(Context context, String mac, OnBleCallback callback, List cache) {
        if (cache == null || cache.isEmpty()) {
            return;
        }
        byte[] day = (byte[]) cache.get(0);
        if (day == null || day.length < HEADER + 16) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(byteArrayToInt(copy(day, HEADER, 2)), byteToInt(day[HEADER + 2]) - 1, byteToInt(day[HEADER + 3]));
        String dateString = DateUtil.dataToString(calendar.getTime(), "yyyy-MM-dd");
        SportDayData data = saveDay(context, mac, dateString, day, HEADER + 4);

        DbHistorySport dbHistorySport = DbHistorySport.getInstance();
        for (int n = 1; n < cache.size(); n++) {
            byte[] packet = (byte[]) cache.get(n);
            int slots = packet == null ? 0 : Math.min(SLOTS_PER_PACKET, (packet.length - HEADER) / 2);
            for (int k = 0; k < slots; k++) {
                int stepNum = byteArrayToInt(copy(packet, HEADER + k * 2, 2));
                dbHistorySport.save(new HistorySport(mac, dateString, (n - 1) * SLOTS_PER_PACKET + k, stepNum));
            }
        }
        if (callback != null) {
            callback.sportDayDataUpdate(data);
        }
    }

    /**
     * Stores today's totals from a live packet, then tells the callback. A short packet is
     * dropped.
     */
    public static void processRealTimeData(Context context, String mac, OnBleCallback callback, byte[] data) {
        if (data == null || data.length < HEADER + 12) {
            return;
        }
        SportDayData dayData = saveDay(context, mac, DateUtil.dataToString(new Date(), "yyyy-MM-dd"), data, HEADER);
        if (callback != null) {
            callback.sportDayDataUpdate(dayData);
        }
    }

    private static SportDayData saveDay(Context context, String mac, String dateString, byte[] packet, int start) {
        SportDayData data = new SportDayData();
        data.setMac(mac);
        data.setDateString(dateString);
        data.setTotalStep(byteArrayToInt(copy(packet, start, 4)));
        data.setTotalDist(byteArrayToInt(copy(packet, start + 4, 4)));
        data.setTotalCaloric(byteArrayToInt(copy(packet, start + 8, 4)));
        data.setTargetStep(UserInfo.getInstance(context).getTargetStep());
        DbSprotDayData.getInstance().save(data);
        return data;
    }

    private static byte[] copy(byte[] data, int start, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, start, part, 0, length);
        return part;
    }

    /**
     * Reads the bytes as one big-endian unsigned number.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | byteToInt(b);
        }
        return value;
    }

    /**
     * Reads a byte as unsigned, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }
}
