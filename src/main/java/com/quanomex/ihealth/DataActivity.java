/*
 * Reads every stored record of one kind, sport day data for type 0 or history sport for type 1, on
 * a worker thread, then shows each as Gson JSON separated by blank lines. The worker stores its
 * result in the static list and pings MyHandler, which reads the same static fields because a
 * static nested class has no activity reference. isGettingData links the two paths: onResume shows
 * the dialog while it is true, and the handler dismisses the dialog and clears the flag.
 */
package com.quanomex.ihealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.google.gson.Gson;
import com.minozo.isportlibrary.database.DbHistorySport;
import com.minozo.isportlibrary.database.DbSprotDayData;
import com.minozo.isportlibrary.entry.HistorySport;
import com.minozo.isportlibrary.entry.SportDayData;

import java.util.ArrayList;
import java.util.List;

public class DataActivity extends Activity {
    /**
     * Created on the main thread with no looper argument, so handleMessage runs there and may
     * update views.
     */
    private final MyHandler mHandler = new MyHandler();
    static TextView tvShowData;
    static List list;
    static int type;
    static boolean isGettingData;
    static ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        dialog = new ProgressDialog(this);
        tvShowData = findViewById(R.id.tv_show_data);
        list = new ArrayList<>();
        // A missing extra defaults to 0; any value other than 0 or 1 loads nothing and leaves list
        // empty.
        type = getIntent().getIntExtra("type", 0);
        // Set before the load starts, so onResume shows the progress dialog while it runs.
        isGettingData = true;

        new Thread() {
            @Override
            public void run() {
                if (type == 0) {
                    list = DbSprotDayData.getInstance().findAll(null, null, null, null);
                } else if (type == 1) {
                    list = DbHistorySport.getInstance().findAll(null, null, null);
                }
                // Sent whatever the query returned; handleMessage ignores the what value.
                mHandler.sendEmptyMessage(1);
            }
        }.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isGettingData) {
            dialog.setMessage("getting data from database");
            dialog.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here too, in case the activity ends before the handler runs.
        dialog.dismiss();
    }

    private static class MyHandler extends Handler {
        public MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StringBuilder builder = new StringBuilder("");
            if (type == 0) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        // Assigned on every pass, so the static field ends up holding the last
                        // record.
                        MasterTabLayoutActivity.mSportDayData = (SportDayData) list.get(i);
                        SportDayData data = (SportDayData) list.get(i);
                        final Gson gson = new Gson();
                        final String json = gson.toJson(data);
                        builder.append(json + "\r\n\r\n");
                        System.out.println("Sport day: " + json);
                    }
                }
            } else if (type == 1) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        HistorySport data = (HistorySport) list.get(i);
                        final Gson gson = new Gson();
                        final String json = gson.toJson(data);
                        builder.append(json + "\r\n\r\n");
                        System.out.println("History sport: " + json);
                    }
                }
            }
            // A null or empty list shows empty text.
            tvShowData.setText(builder.toString());
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            isGettingData = false;

        }
    }

}
