/*
 * Hosts the main tabbed screen after login and keeps the wearable's day data and settings in
 * static fields that other classes read. onCreate shows a loading dialog that closes after five
 * seconds, then init loads preferences, the stored user and views. checkConnection either pulls
 * the latest day data and settings when a device is connected, registering a receiver for
 * MainService broadcasts, or falls back to the saved day data. The sync menu item is tinted by
 * connection state and starts a MainService sync, whose completion broadcast refreshes fragments
 * through FragmentRefreshListener.
 */
package com.quanomex.ihealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quanomex.ihealth.Adapter.MasterTabAdapter;
import com.quanomex.ihealth.Function.Connectivity;
import com.quanomex.ihealth.Function.Loading;
import com.quanomex.ihealth.Model.User;
import com.quanomex.ihealth.Service.MainService;
import com.quanomex.ihealth.Utils.NetworkCheck;
import com.quanomex.ihealth.Utils.OnTaskCompleted;
import com.quanomex.ihealth.Utils.Webservice;
import com.minozo.isportlibrary.entry.BaseDevice;
import com.minozo.isportlibrary.entry.HeartTiming;
import com.minozo.isportlibrary.entry.SedentaryRemind;
import com.minozo.isportlibrary.entry.SportDayData;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MasterTabLayoutActivity extends AppCompatActivity {

    /**
     * Static so the delayed dismiss, actionSync and the receiver all reach the current dialog;
     * actionSync replaces it, so each dismiss acts on the latest one.
     */
    private static Loading loading;
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private MasterTabAdapter mMainTabAdapter;
    private BaseDevice baseDevice;
    private int state;
    private final int CONNECT_STATE_CHANGE = 0X01;
    /**
     * Set by checkConnection and on sync completion; null when offline and nothing was saved under
     * "sportDayData".
     */
    public static SportDayData mSportDayData;
    private SmartTabLayout smartTabLayout;
    private LayoutInflater inflater;
    private NetworkCheck mNetworkCheck;
    private Webservice mWebservice;

    /**
     * Loaded from preferences only in checkConnection's connected branch; otherwise they keep
     * earlier values, starting as null or false.
     */
    public static HeartTiming heartTiming;
    public static SedentaryRemind sedentaryRemind;
    public static boolean isLeftWrist;
    public static boolean isAutoHeartRate;
    /**
     * Kept static so the static setMenuIconTint can reach them; both stay null until
     * onCreateOptionsMenu runs.
     */
    private static Menu mMenu;
    private static Drawable mDrawableActionSync;
    public static User user;
    /**
     * Also assigned by LoginActivity before it saves a user; both use the same preference file
     * name.
     */
    public static SharedPreferences mPrefs;
    private boolean isSync = false;
    private FragmentRefreshListener fragmentRefreshListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_tab_layout_activity);
        // Must come before anything calls actionSync, which dismisses the existing dialog.
        showLoading(this);
        // init comes before checkConnection, which reads mPrefs and sets the static user and
        // settings.
        init();
        checkConnection();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setElevation(0);
        }

        mViewPager.setAdapter(mMainTabAdapter);
        mViewPager.setCurrentItem(0);
        // ViewPager raises a limit below 1 to 1, so neighbouring pages are still kept alive.
        mViewPager.setOffscreenPageLimit(0);

        // Each tab gets an icon by position and its title from the tab_title array at the same
        // index; positions beyond 3 reuse the heart icon.
        smartTabLayout.setCustomTabView((container, position, adapter) -> {
            View tabView = inflater.inflate(R.layout.layout_tab_icon, container, false);
            ImageView image = tabView.findViewById(R.id.tintIcon);
            TextView textView = tabView.findViewById(R.id.txtTabTitle);
            String[] titles = getResources().getStringArray(R.array.tab_title);

            switch (position) {
                case 0:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_heart));
                    textView.setText(titles[position]);
                    break;
                case 1:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_profile));
                    textView.setText(titles[position]);
                    break;
                case 2:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_settings));
                    textView.setText(titles[position]);
                    break;
                case 3:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_info));
                    textView.setText(titles[position]);
                    break;
                default:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_heart));
                    textView.setText(titles[position]);
                    break;
            }

            return tabView;
        });
        smartTabLayout.setViewPager(mViewPager);
        // Only builds and prints a sample payload; nothing is sent.
        syncRecordToServer();
    }

    /**
     * Replaces the static dialog and posts its dismissal 5000 ms later on a Handler for the UI
     * thread, so the dialog closes even if no sync-completed broadcast arrives.
     */
    private static void showLoading(Context context) {
        loading = new Loading();
        loading.showDialog(context);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.dismissDialog();
            }
        }, 5000);
    }

    /**
     * With a device connected it registers for connection, day-data and sync broadcasts, takes the
     * latest day data from Connectivity, passes it with the preferences to
     * Connectivity.setSportDayData, and reloads the user, wrist mode (default true), auto heart
     * rate (default false), heart timing and sedentary reminder; Gson gives null for an absent
     * entry. Offline it only restores the saved day data.
     */
    public void checkConnection() {
        boolean deviceConnected = Connectivity.isConnected(MasterTabLayoutActivity.this);
        mSportDayData = new SportDayData();
        System.out.println("mSportDayData test: " + mSportDayData.getTotalStep());
        // Checks the step total of a freshly constructed SportDayData; -1 or lower starts a sync
        // and shows a resync toast before the device check.
        if (mSportDayData.getTotalStep() <= -1){
            actionSync();
            Toast.makeText(this, "Masalah Teknikal. Resync data", Toast.LENGTH_SHORT).show();
        }
        if(deviceConnected){
            IntentFilter filter = new IntentFilter();
            filter.addAction(MainService.ACTION_CONNECTION_CHANGE);
            filter.addAction(MainService.ACTION_DAY_DATA_UPDATE);
            filter.addAction(MainService.ACTION_SYNC_COMPLETED);
            registerReceiver(mReceiver, filter);

            mSportDayData = Connectivity.getLatestSportDayData();
            Connectivity.setSportDayData(mSportDayData, mPrefs);
            user = Connectivity.getUserRecord(mPrefs);

            isLeftWrist = mPrefs.getBoolean(getString(R.string.str_shared_pref_wrist_mode), true);
            heartTiming = new Gson().fromJson(mPrefs.getString(getString(R.string.str_shared_pref_heart_timing), null), HeartTiming.class);
            isAutoHeartRate = mPrefs.getBoolean("autoHeartRate", false);
            sedentaryRemind = new Gson().fromJson(mPrefs.getString(getString(R.string.str_shared_pref_sedentary), null), SedentaryRemind.class);

            System.out.println("sync complete from master main --------------");
            if (getFragmentRefreshListener() != null) {
                getFragmentRefreshListener().onRefresh();
            } else {
                System.out.println("Fragment refresh null --------------");
            }
        }else{
            // With the empty default Gson returns null, so mSportDayData is null when no day data
            // was saved.
            mSportDayData = new Gson().fromJson(mPrefs.getString("sportDayData", ""), SportDayData.class);
            Toast.makeText(this, "Not Connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every broadcast updates the sync icon first; sync completion also reloads the day data,
     * refreshes through the listener, which must be set by then, and closes the loading dialog.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeSyncIcon(MasterTabLayoutActivity.this);
            System.out.println("broadcast master main called   ----------  ");
            String action = intent.getAction();
            if (action.equals(MainService.ACTION_CONNECTION_CHANGE)) {
                System.out.println("broadcast connection change   ---- ");
                changeSyncIcon(MasterTabLayoutActivity.this);
            }else if (action.equals(MainService.ACTION_SYNC_COMPLETED)) {
                System.out.println("broadcast sync complete   ---- ");
                // The fragments show the day just synced, not the one loaded when the sync began.
                mSportDayData = Connectivity.getLatestSportDayData();
                getFragmentRefreshListener().onRefresh();
                handler.sendEmptyMessage(1);
                loading.dismissDialog();
            }
        }
    };

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };

    /**
     * Static so any class with a Context can update the icon: connected passes action 1 (green),
     * otherwise 0 (disabled colour).
     */
    public static void changeSyncIcon(Context context){
        boolean isConnected = Connectivity.isConnected(context);
        if(isConnected) {
            setMenuIconTint(context, 1);
        }
        else {
            setMenuIconTint(context, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.main, mMenu);
        // The icon drawable is kept so later connection changes can retint it without rebuilding
        // the menu.
        mDrawableActionSync = menu.findItem(R.id.actionSync).getIcon();
        if(!Connectivity.isConnected(MasterTabLayoutActivity.this)) {
            setMenuIconTint(MasterTabLayoutActivity.this, 0);
        }else {
            setMenuIconTint(MasterTabLayoutActivity.this, 1);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.actionSync) {
            actionSync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any action other than 0 tints green, e.g. 1 from changeSyncIcon; the drawable is wrapped
     * with DrawableCompat so tinting works on older API levels, then set back on the menu item.
     */
    public static void setMenuIconTint(Context context, int action){
        // Before the menu is created there is nothing to tint; onCreateOptionsMenu tints it then.
        if (mDrawableActionSync == null) {
            return;
        }
        mDrawableActionSync = DrawableCompat.wrap(mDrawableActionSync);

        if(action == 0){
            DrawableCompat.setTint(mDrawableActionSync, ContextCompat.getColor(context, R.color.icon_disabled));
        }else {
            DrawableCompat.setTint(mDrawableActionSync, ContextCompat.getColor(context, R.color.green));
        }

        mMenu.findItem(R.id.actionSync).setIcon(mDrawableActionSync);
    }

    /**
     * The new dialog stays up until the sync-completed broadcast or the offline branch dismisses
     * it. When connected it starts MainService's sync, reloads through checkConnection and
     * refreshes the fragment at once, so a listener must already be registered.
     */
    private void actionSync() {
        // The dialog still up, such as the one from onCreate, goes before it is replaced.
        loading.dismissDialog();
        loading = new Loading();
        loading.showDialog(MasterTabLayoutActivity.this);
        if (Connectivity.isConnected(MasterTabLayoutActivity.this)) {
            MainService.getInstance(this).startSyncData();
            checkConnection();
            getFragmentRefreshListener().onRefresh();
        } else {
            Toast.makeText(this, "Ralat! Tiada sambungan", Toast.LENGTH_SHORT).show();
            loading.dismissDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because the receiver is registered only when a device was connected in
            // checkConnection, and unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            unregisterReceiver(mReceiver);
        }catch (Exception e){

        }
    }

    /**
     * Serialises the list as a JSON array string, e.g. the items a and b become ["a","b"].
     */
    public String convertToString(ArrayList<String> listString){
        return new Gson().toJson(listString);
    }

    /**
     * Each inner map is serialised to a string before going into the outer one, so the result
     * nests escaped JSON strings: {1000} becomes "[1000]", and targetSteps holds the string
     * {"column":"[1000]","date_receive":"[1000]"}, with key order left to HashMap. The result is
     * only printed.
     */
    private void syncRecordToServer(){
        Gson gson = new Gson();
        int[] sta = {1000};
        String json = gson.toJson(sta);

        Map<String, String> targetStepMap = new HashMap<>();
        targetStepMap.put("column", json);
        targetStepMap.put("date_receive", json);
        String jsonStepMaps = gson.toJson(targetStepMap);

        Map<String, String> sensorsMap = new HashMap<>();
        sensorsMap.put("targetSteps", jsonStepMaps);
        String jsonSensorsMap = gson.toJson(sensorsMap);

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("date_start", "2010-02-02");
        dataMap.put("date_end", "2010-02-02");
        dataMap.put("sensors", jsonSensorsMap);
        String testString = new Gson().toJson(dataMap);
        System.out.println("test string: " + testString);
    }

    /**
     * Runs the callback on the UI thread with the result of doInBackground, which here is an empty
     * string.
     */
    private class SyncRecordTask extends AsyncTask<Void, Void, String> {
        private OnTaskCompleted onTaskCompleted;
        JSONObject objData;
        SyncRecordTask(JSONObject objData, OnTaskCompleted onTaskCompleted) {
            this.objData = objData;
            this.onTaskCompleted = onTaskCompleted;
        }

        @Override
        protected void onPostExecute(final String s) {
            onTaskCompleted.onCompleted(s);
        }

        @Override
        protected String doInBackground(Void... params) {
            return "";
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

        }
    }

    public FragmentRefreshListener getFragmentRefreshListener() {
        return fragmentRefreshListener;
    }

    /**
     * Holds one listener; setting another replaces the previous one.
     */
    public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
        this.fragmentRefreshListener= fragmentRefreshListener;
    }

    /**
     * Called after checkConnection loads device data, after a sync starts and when a sync
     * completes.
     */
    public interface FragmentRefreshListener{
        void onRefresh();
    }

    /**
     * Binds views and loads the stored user; Gson turns a missing str_shared_pref_user entry into
     * null, replacing the User made just before. The adapter gets a four-slot title array.
     */
    private void init() {
        mNetworkCheck = new NetworkCheck(this);
        mWebservice = new Webservice(this);

        user = new User();
        mPrefs = getSharedPreferences(getString(R.string.str_shared_pref_name), MODE_PRIVATE);
        user = new Gson().fromJson(mPrefs.getString(getString(R.string.str_shared_pref_user), null), User.class);

        mToolbar = findViewById(R.id.toolbar);
        mViewPager = findViewById(R.id.container);
        smartTabLayout = findViewById(R.id.tabs);
        inflater = LayoutInflater.from(this);
        String title[] = new String[4];
        mMainTabAdapter = new MasterTabAdapter(this, getSupportFragmentManager(), title);
    }
}
