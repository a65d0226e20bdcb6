package com.minozo.isportlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minozo.isportlibrary.entry.SportDayData;
import com.minozo.isportlibrary.services.IsportApp;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite table of the synced days' totals, one row per mac and date. The columns carry the
 * names of SportDayData's fields (mac, dateString, totalStep, totalDist, totalCaloric,
 * targetStep), so a selection names them the same way.
 */
public class DbSprotDayData extends SQLiteOpenHelper {

    private static final String TABLE = "sport_day_data";
    private static DbSprotDayData instance;
    private final Context context;

    private DbSprotDayData(Context context) {
        super(context, "sport_day_data.db", null, 1);
        this.context = context;
    }

    /**
     * One instance per running application, opened on IsportApp's context.
     */
    public static synchronized DbSprotDayData getInstance() {
        IsportApp app = IsportApp.getInstance();
        if (instance == null || instance.context != app) {
            instance = new DbSprotDayData(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (mac TEXT, dateString TEXT, totalStep INTEGER,"
                + " totalDist INTEGER, totalCaloric INTEGER, targetStep INTEGER,"
                + " UNIQUE (mac, dateString))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows matching the selection (all rows when it is null), as in SQLiteDatabase.query.
     */
    public List<SportDayData> findAll(String selection, String[] selectionArgs, String groupBy, String orderBy) {
        List<SportDayData> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, groupBy, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                SportDayData data = new SportDayData();
                data.setMac(cursor.getString(cursor.getColumnIndexOrThrow("mac")));
                data.setDateString(cursor.getString(cursor.getColumnIndexOrThrow("dateString")));
                data.setTotalStep(cursor.getInt(cursor.getColumnIndexOrThrow("totalStep")));
                data.setTotalDist(cursor.getInt(cursor.getColumnIndexOrThrow("totalDist")));
                data.setTotalCaloric(cursor.getInt(cursor.getColumnIndexOrThrow("totalCaloric")));
                data.setTargetStep(cursor.getInt(cursor.getColumnIndexOrThrow("targetStep")));
                list.add(data);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Stores the day, replacing the row of the same mac and date.
     */
    public void save(SportDayData data) {
        ContentValues values = new ContentValues();
        values.put("mac", data.getMac());
        values.put("dateString", data.getDateString());
        values.put("totalStep", data.getTotalStep());
        values.put("totalDist", data.getTotalDist());
        values.put("totalCaloric", data.getTotalCaloric());
        values.put("targetStep", data.getTargetStep());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
