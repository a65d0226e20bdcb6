/*
 * Lets the user scan for nearby BLE wearables, pick one and connect to it through MainService,
 * then opens MasterTabLayoutActivity once the link is up. Scan results arrive as broadcasts on
 * mReceiver and pass through handleActionFound, which drops unsupported models and rebuilds known
 * ones with per-model settings. They then reach the list through handler messages that append to
 * devices. Tapping an item stops scanning, shows the progress dialog and starts a connection; the
 * matching connection-change broadcast hides the dialog and, if connected, moves on. Location
 * permission is requested on resume, and a grant starts a scan.
 */
package com.quanomex.ihealth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quanomex.ihealth.Adapter.DeviceAdapter;
import com.quanomex.ihealth.Service.MainService;
import com.minozo.isportlibrary.entry.BaseDevice;

import java.util.ArrayList;
import java.util.List;

public class ConnectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    DeviceAdapter mAdapter;
    ListView mListView;
    /**
     * Backing list for the adapter: the handler appends to it and btn_scan clears it, each
     * followed by notifyDataSetChanged.
     */
    List<BaseDevice> devices;
    /**
     * Name of the private preferences file opened in onCreate.
     */
    public static String DEVICE_CONFIG = "device_config";
    public static String DEVICE_IS_BIND = "device_is_bind";
    /**
     * Static and assigned in onCreate, so both are null until an instance of this activity has
     * been created; the receiver writes the isconnected flag through editor.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    private MainService mainService;
    /**
     * Device the connection is about: it starts as the basedevice intent extra, which may be null,
     * is replaced by the tapped list item, and then by the device reported in the connected
     * broadcast.
     */
    private BaseDevice baseDevice;
    private ProgressDialog dialog;
    /**
     * Built on the main thread with no looper argument, so messages run there. what 1 carries one
     * BaseDevice and what 2 an ArrayList of them; both append, so results pile up until btn_scan
     * clears the list.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    BaseDevice device = (BaseDevice) msg.obj;
                    devices.add(device);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    ArrayList<BaseDevice> deviceArrayList = (ArrayList<BaseDevice>) msg.obj;
                    devices.addAll(deviceArrayList);
                    mAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Registered both as a global and as a local receiver in onCreate, so it handles these actions
     * whichever way they are sent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(MainService.ACTION_CONNECTION_CHANGE)) {
                // A missing state extra defaults to 0, which equals
                // BluetoothProfile.STATE_DISCONNECTED, so such a broadcast only dismisses the
                // dialog.
                if (intent.getIntExtra(MainService.EXTRA_CONNECTION_STATE, 0) == BluetoothProfile.STATE_CONNECTED) {
                    editor.putBoolean("isconnected", true).commit();
                    Intent intent1 = new Intent(ConnectionActivity.this, MasterTabLayoutActivity.class);
                    // The connected device is taken from the broadcast, not from the tapped item,
                    // and is flagged connected before being passed on as the basedevice extra.
                    baseDevice = (BaseDevice) intent.getSerializableExtra(MainService.EXTRA_CONNECT_DEVICE) ;
                    baseDevice.setConnected(true);
                    intent1.putExtra("basedevice", baseDevice);
                    startActivity(intent1);
                    Toast.makeText(context, "dialog dismiss from here!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // Runs for every connection-change broadcast, connected or not, so a failed
                // attempt also hides the dialog.
                dialog.dismiss();
            } else if (action.equals("com.minozo.ble.ACTION_FOUND")) {

                // A list extra means a batch result; when it is absent, a single device is
                // expected in the other extra.
                ArrayList<BaseDevice> tempList = (ArrayList<BaseDevice>) intent.getSerializableExtra("com.minozo.ble.EXTRA_DEVICE_LIST_FOUNT");
                if (tempList == null) {
                    BaseDevice device = (BaseDevice) intent.getSerializableExtra("com.minozo.ble.EXTRA_DEVICE_FOUND");
                    BaseDevice supportedDevice = handleActionFound(device);
                    if (supportedDevice != null) {
                        Message message = Message.obtain();
                        message.obj = supportedDevice;
                        message.what = 1;
                        handler.sendMessage(message);
                    }

                } else {

                    ArrayList<BaseDevice> deviceArrayList = new ArrayList<BaseDevice>();
                    for (int i = 0; i < tempList.size(); i++) {
                        BaseDevice d = tempList.get(i);
                        String name;
                        if (d.getName() == null) {
                            name = "";
                        } else {
                            name = d.getName();
                        }
                        // Each batch entry is copied into a new BaseDevice carrying only name, MAC
                        // and RSSI, with a null name turned into an empty string, before
                        // filtering.
                        BaseDevice newItem = new BaseDevice(name, d.getMac(),
                                d.getRssi());
                        BaseDevice supportedDevice = handleActionFound(newItem);

                        if (supportedDevice != null) {
                        deviceArrayList.add(supportedDevice);

                        }

                    }
                    // Sent even when no entry passed the filter; an empty list then adds nothing.
                    Message message = Message.obtain();
                    message.obj = deviceArrayList;
                    message.what = 2;
                    handler.sendMessage(message);
                }

            }else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Bond transitions are only logged; they change neither the list nor the dialog.
                int bondState=intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int oldBondState=intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                Log.e("DeviceActivity","bondstate = "+bondState+" , pristate = "+oldBondState);
            }
        }

    };
    /**
     * Returns null when the part of the name before the first underscore is not a supported model,
     * otherwise a BaseDevice for that model. As a side effect, the passed device's name is cut to
     * that part with its case kept. Example: "W307S_12AB" lowercases to "w307s_12ab", splits to
     * {"w307s", "12ab"}, renames the device "W307S", passes the check and takes the W307S branch.
     */
    private BaseDevice handleActionFound(BaseDevice device) {
        String deviceName = device.getName() == null ? "" : device.getName();
        // The lowercase split is used for matching and the original-case split for the kept name;
        // an empty name splits to {""} and so is rejected below.
        String[] deviceSplit = deviceName.toLowerCase().split("_");
        device.setName(deviceName.split("_")[0]);
        // Only w311 is matched as a prefix; every other name must equal the first part ignoring
        // case, so "w311x" passes here but matches no branch below.
        if (!deviceSplit[0].startsWith("w311") && !deviceSplit[0].equalsIgnoreCase("w301s") && !deviceSplit[0].equalsIgnoreCase("w307s") && !deviceSplit[0].equalsIgnoreCase("w285") && !deviceSplit[0].equalsIgnoreCase("sadp 4 a1") && !deviceSplit[0].equalsIgnoreCase("w194") && !deviceSplit[0].equalsIgnoreCase("w240") && !deviceSplit[0].equalsIgnoreCase("p118") && !deviceSplit[0].equalsIgnoreCase("MillionPedometer") && !deviceSplit[0].equalsIgnoreCase("P118S") && !deviceSplit[0].equalsIgnoreCase("activitytracker") && !deviceSplit[0].equalsIgnoreCase("at200") && !deviceSplit[0].equalsIgnoreCase("w301n") && !deviceSplit[0].equalsIgnoreCase("w337B") && !deviceSplit[0].equalsIgnoreCase("w307n") && !deviceSplit[0].equalsIgnoreCase("sas80") && !deviceSplit[0].equalsIgnoreCase("AT100")) {
            return null;
        }
        // Each branch rebuilds the device with the same name, MAC and RSSI plus three trailing
        // constructor arguments that differ by model.
        BaseDevice bleDevice = null;
        if (deviceSplit[0].equalsIgnoreCase("AT100")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 33);
        } else if (deviceSplit[0].equalsIgnoreCase("W311N") || deviceSplit[0].equalsIgnoreCase("SADP 4 A1")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 0);
        } else if (deviceSplit[0].equalsIgnoreCase("W301N")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 10);
        } else if (deviceSplit[0].equalsIgnoreCase("W301S")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 11);
        } else if (deviceSplit[0].equalsIgnoreCase("W307N")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 5);
        } else if (deviceSplit[0].equalsIgnoreCase("W307S")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 6);
        } else if (deviceSplit[0].equalsIgnoreCase("W285")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 16);
        } else if (deviceSplit[0].equalsIgnoreCase("W194")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 20);
        } else if (deviceSplit[0].equalsIgnoreCase("W240")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 21);
        } else if (deviceSplit[0].equalsIgnoreCase("MillionPedometer")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 27);
        } else if (deviceSplit[0].equalsIgnoreCase("P118")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 24);
        } else if (deviceSplit[0].equalsIgnoreCase("activitytracker")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 25);
        } else if (deviceSplit[0].equalsIgnoreCase("P118S")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 26);
        } else if (deviceSplit[0].equalsIgnoreCase("sas80")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 32);
        } else if (deviceSplit[0].equalsIgnoreCase("at100")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 33);
        }  else if (deviceSplit[0].equalsIgnoreCase("at200")) {

            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 34);
        } else if (deviceSplit[0].equalsIgnoreCase("w337B")) {
            bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 3, 31);
        } else {

            // Reached by w311-prefixed names other than W311N, such as "w311x"; the renamed input
            // object is returned as it is.
            bleDevice = device;
        }
        // Copies the scan record from the input onto the result, whichever branch built it.
        bleDevice.setScanRecord(device.getScanRecord());
        return bleDevice;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        // Opened before the receiver is registered, since its connected branch writes through
        // editor.
        sharedPreferences = getSharedPreferences(DEVICE_CONFIG, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Null when the activity was started without a basedevice extra.
        baseDevice = (BaseDevice) getIntent().getSerializableExtra("basedevice");

        mListView = this.findViewById(R.id.list_view);
        devices = new ArrayList<>();
        mAdapter = new DeviceAdapter(devices, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);

        // Connection changes, bond changes and scan results all go to the same receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainService.ACTION_CONNECTION_CHANGE);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("com.minozo.ble.ACTION_FOUND");

        registerReceiver(mReceiver, filter);


        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setMessage(getString(R.string.connecting));
        // Cancelling the dialog, for example with the back key, drops the pending connection to
        // baseDevice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                MainService.getInstance(ConnectionActivity.this).disconnect(baseDevice);
            }
        });

        // getInstance may return null, so each use is checked. If a device is already connected,
        // the scan screen is skipped and MasterTabLayoutActivity opens without a basedevice extra.
        mainService = MainService.getInstance(this);
        if (mainService != null) {
            mainService.getHistoryDevice();
            if (mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                Toast.makeText(mainService, "Already connect with device", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, MasterTabLayoutActivity.class));
                finish();
            }
        }

    }

    /**
     * Set only when onResume asks for the permission; results are ignored while it is still null.
     */
    private String[] requestedPermissions;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, so nothing is started.
                if (requestedPermissions == null || grantResults.length == 0) {

                    return;
                }
                // When the requested location permission is granted, a scan starts straight away
                // without the user pressing btn_scan.
                if (permissions[0].equals(requestedPermissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (MainService.getInstance(this) != null) {
                        MainService.getInstance(this).startLeScan();
                    }

                } else {
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            requestedPermissions[0]);
                }

            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean granted = false;
        // Checked on every resume, so the request repeats each time the activity returns while the
        // permission is still missing; request code 1 ties it to onRequestPermissionsResult.
        granted = (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ? true
                : false;
        if (!granted) {
            requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, requestedPermissions,
                    1);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations from onCreate are undone here.
        unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View view) {
        // Fetched again in case it was null when onCreate ran.
        if (mainService == null) mainService = MainService.getInstance(this);
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // 如果为空，说明该设备不支持BLE蓝牙
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // With Bluetooth off, the button's own action is skipped, so after enabling Bluetooth
            // the user has to press the button again.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        } else {
            switch (view.getId()) {
                case R.id.btn_scan:
                    // Clearing before the scan starts keeps earlier results out of the new list.
                    devices.clear();
                    ((DeviceAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    if (MainService.getInstance(this) != null) MainService.getInstance(this).startLeScan();
                    break;
                case R.id.btn_stop:
                    if (MainService.getInstance(this) != null) MainService.getInstance(this).cancelLeScan();
                    break;

            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops before connecting. The outcome arrives later as ACTION_CONNECTION_CHANGE
        // in mReceiver, which hides the dialog.
        MainService.getInstance(this).cancelLeScan();
        // position indexes devices directly, so the list must stay in step with what the adapter
        // shows.
        baseDevice = devices.get(position);
        dialog.show();
        MainService.getInstance(this).connect(baseDevice, baseDevice.getProfileType(), true);

    }
}
