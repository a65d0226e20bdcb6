package com.minozo.isportlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minozo.isportlibrary.entry.HistorySport;
import com.minozo.isportlibrary.services.IsportApp;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite table of the synced days' time slots, one row per mac, date and slot. The columns are
 * mac, dateString, idx (HistorySport's index, a word SQL keeps for itself) and stepNum.
 */
public class DbHistorySport extends SQLiteOpenHelper {

    private static final String TABLE = "history_sport";
    private static DbHistorySport instance;
    private final Context context;

    private DbHistorySport(Context context) {
        super(context, "history_sport.db", null, 1);
        this.context = context;
    }

    /**
     * One instance per running application, opened on IsportApp's context.
     */
    public static synchronized DbHistorySport getInstance() {
        IsportApp app = IsportApp.getInstance();
        if (instance == null || instance.context != app) {
            instance = new DbHistorySport(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (mac TEXT, dateString TEXT, idx INTEGER,"
                + " stepNum INTEGER, UNIQUE (mac, dateString, idx))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows matching the selection (all rows when it is null), as in SQLiteDatabase.query.
     */
    public List<HistorySport> findAll(String selection, String[] selectionArgs, String orderBy) {
        List<HistorySport> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                list.add(new HistorySport(cursor.getString(cursor.getColumnIndexOrThrow("mac")),
                        cursor.getString(cursor.getColumnIndexOrThrow("dateString")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("idx")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("stepNum"))));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Stores the slot, replacing the row of the same mac, date and index.
     */
    public void save(HistorySport data) {
        ContentValues values = new ContentValues();
        values.put("mac", data.getMac());
        values.put("dateString", data.getDateString());
        values.put("idx", data.getIndex());
        values.put("stepNum", data.getStepNum());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
