/*
 * Settings screen for a paired wearable band: it scans for, connects to and unbinds the band, and
 * sends auto heart-rate timing, wrist side and sedentary reminder settings to it. It goes through
 * MainService, then stores the results in MasterTabLayoutActivity's static fields and its mPrefs
 * preferences. A scan broadcast reaches mReceiver, and handleActionFound keeps only supported
 * names. The handler then adds the survivors to the adapter list, and a list tap calls connect.
 * The connection-change broadcast then reruns bluetoothConnectionSetup to refresh the screen.
 * setSwitchBluetooth must run before the receiver, handler or click callbacks, because it creates
 * the editor, device list, adapter and dialogs they use.
 */
package com.quanomex.ihealth.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.github.angads25.toggle.LabeledSwitch;
import com.google.gson.Gson;
import com.quanomex.ihealth.Adapter.DeviceAdapter;
import com.quanomex.ihealth.Function.Connectivity;
import com.quanomex.ihealth.Function.GetView;
import com.quanomex.ihealth.Function.Loading;
import com.quanomex.ihealth.MasterTabLayoutActivity;
import com.quanomex.ihealth.R;
import com.quanomex.ihealth.Service.MainService;
import com.minozo.isportlibrary.entry.BaseDevice;
import com.minozo.isportlibrary.entry.DeviceInfo;
import com.minozo.isportlibrary.entry.HeartTiming;
import com.minozo.isportlibrary.entry.SedentaryRemind;
import com.minozo.isportlibrary.entry.WristMode;
import com.ramotion.fluidslider.FluidSlider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;

/**
 * Receives its own list taps and scan/stop button clicks, because setSwitchBluetooth registers
 * this fragment as the listener for the scan dialog's list and buttons.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private View rootView;
    private DeviceAdapter mAdapter;
    private ListView mListView;
    private View incContentDetails, incSendentaryDetails, appBarDeviceDesc;
    private RelativeLayout rlWristMode, rlInactiveTime, rlInactiveStartTime, rlInactiveEndTime, rlSendetaryDetails, rlNotificationDetails, rlAutoHeartRate;
    private LabeledSwitch switchPair, switchAutoHeartRate, switchSedentary, switchNotification;
    private TextView txtWristMode, txtInactiveTime, txtInactiveStartTime, txtInactiveEndTime;
    private Context mContext;
    private TextView txtLastSync, txtBatteryStatus;
    /**
     * Defaults used until the slider or time pickers change them: a 30 minute inactivity limit and
     * a 9:00 to 17:00 window; setSedentary(true) sends whatever these hold at the time.
     */
    private int sedentaryReminderMin = 30;
    private int beginSedentaryHour = 9;
    private int beginSedentaryMin = 0;
    private int endSedentaryHour = 17;
    private int endSedentaryMin = 0;

    /**
     * Backing list of the scan dialog's adapter; created in setSwitchBluetooth, appended to by the
     * handler and cleared before each new scan.
     */
    private List<BaseDevice> devices;
    private IntentFilter filter;
    /**
     * Tracks only the activity-level receiver registration so onDestroy unregisters it once; the
     * LocalBroadcastManager registration is not tracked by this flag.
     */
    private boolean isReceiverRegistered;
    private String[] requestedPermissions;
    /**
     * Device that unBind, disconnect and connect act on; replaced from preferences in
     * onCreateView, from the activity intent in setSwitchBluetooth, by a list tap, and by the
     * connected-device extra in the receiver.
     */
    private BaseDevice baseDevice;

    /**
     * Opened on the DEVICE_CONFIG file in setSwitchBluetooth; the receiver writes the
     * "isconnected" flag through this editor, so it is null until that method has run.
     */
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;

    /**
     * Name of the separate preferences file that holds the connection flag, distinct from
     * MasterTabLayoutActivity.mPrefs.
     */
    public String DEVICE_CONFIG = "device_config";
    /**
     * Scan dialog built in setSwitchBluetooth; the receiver dismisses it once a connection is
     * reported.
     */
    private AlertDialog dialogBluetoothScan;
    /**
     * Shown on a list tap while connecting; cancelling it disconnects baseDevice, and the receiver
     * dismisses it on any connection change.
     */
    private ProgressDialog progressDialog;

    /**
     * Cached MainService used by the scan dialog's cancel check; onClick fills it again if it is
     * still null.
     */
    private MainService mainService;

    /**
     * Instance method, so a caller needs an existing fragment to get a new one; it takes no
     * arguments and passes none on.
     */
    public SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Views must be looked up in init before any listener setup below, because every setup method
     * dereferences the fields init assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings_layout, container, false);
        // The screen is pinned to portrait each time its view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        init();

        // Bluetooth connection setup
        baseDevice = new Gson().fromJson(MasterTabLayoutActivity.mPrefs.getString(getString(R.string.str_shared_pref_base_device), null), BaseDevice.class);
        // Restores battery, last sync, wrist, heart-rate and sedentary state from preferences when
        // Connectivity reports a connection, and wires the pair switch either way.
        bluetoothConnectionSetup();

        //Auto HeartRate
        setAutoHeartRateListener();

        //Wrist
        wristListener();

        //Sedentary Reminder
        sedentaryListener();

        //Notification
        toggleNotificationSwitch();
        // Sets the switch to the opposite of what isOn() reports when the handler runs and shows
        // or hides the details row to match; toggleNotificationSwitch has already flipped it once
        // at creation, so the starting state is the reverse of the layout's. Nothing here is saved
        // or sent to the band.
        switchNotification.setOnClickListener(view -> {
            if (!switchNotification.isOn()) {
                switchNotification.setOn(true);
                rlNotificationDetails.setVisibility(View.VISIBLE);
            } else {
                switchNotification.setOn(false);
                rlNotificationDetails.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    /**
     * Takes the context and looks up every view the listeners use; the device description bar
     * starts hidden and is only shown once a connection is seen.
     */
    private void init() {
        mContext = getContext();
        appBarDeviceDesc = rootView.findViewById(R.id.app_bar_device_desc);
        appBarDeviceDesc.setVisibility(View.GONE);
        txtLastSync = rootView.findViewById(R.id.txtLastSync);
        txtBatteryStatus = rootView.findViewById(R.id.txtBatteryStatus);
        switchPair = rootView.findViewById(R.id.switchPair);
        switchNotification = rootView.findViewById(R.id.switchNotification);
        incContentDetails = rootView.findViewById(R.id.incContentDetails);

        //Wrist Mode
        rlWristMode = rootView.findViewById(R.id.rlWristMode);
        txtWristMode = rootView.findViewById(R.id.txtWristMode);

        //Auto HeartRate
        switchAutoHeartRate = rootView.findViewById(R.id.switchHeartRate);
        rlAutoHeartRate = rootView.findViewById(R.id.rlAutoHeartRate);

        //Sedentary Reminder
        switchSedentary = rootView.findViewById(R.id.switchSendentary);
        incSendentaryDetails = rootView.findViewById(R.id.incSendentaryDetails);
        rlSendetaryDetails = rootView.findViewById(R.id.rlSendetaryDetails);
        rlInactiveTime = rootView.findViewById(R.id.rlInactiveTime);
        rlInactiveStartTime = rootView.findViewById(R.id.rlInactiveStartTime);
        rlInactiveEndTime = rootView.findViewById(R.id.rlInactiveEndTime);
        txtInactiveTime = rootView.findViewById(R.id.txtInactiveTime);
        txtInactiveStartTime = rootView.findViewById(R.id.txtInactiveStartTime);
        txtInactiveEndTime = rootView.findViewById(R.id.txtInactiveEndTime);

        //Notification
        rlNotificationDetails = rootView.findViewById(R.id.rlNotificationDetails);
    }

    /**
     * When the switch reports off, enabling needs a live connection: a fixed HeartTiming is built,
     * sent and saved, otherwise a toast appears and the switch is forced off. When it reports on,
     * the existing shared heartTiming is disabled, sent and saved with no connection check, so
     * that object must already be non-null.
     */
    private void setAutoHeartRateListener() {
        switchAutoHeartRate.setOnClickListener(view -> {
            if (!switchAutoHeartRate.isOn()) {
                if (MainService.getInstance(mContext).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    // The timing values are constants, replaced as a whole each time the feature
                    // is switched on, so earlier custom values are not kept.
                    MasterTabLayoutActivity.heartTiming = new HeartTiming(true, true, true, true,
                            10, 0, 10, 30,
                            15, 0, 15, 30,
                            22, 0, 22, 30);
                    MainService.getInstance(mContext).setHeartTimingTest(MasterTabLayoutActivity.heartTiming);
                    saveAutoHeartRateRecord();
                } else {
                    Toast.makeText(mContext, R.string.str_device_not_connect, Toast.LENGTH_SHORT).show();
                    switchAutoHeartRate.setOn(false);
                }
            } else {
                // Reuses the stored object and only clears its enable flag, so the other timing
                // values survive for the next save.
                MasterTabLayoutActivity.heartTiming.setEnable(false);
                MainService.getInstance(mContext).setHeartTimingTest(MasterTabLayoutActivity.heartTiming);
                saveAutoHeartRateRecord();
            }
        });
    }

    /**
     * Serialises the shared heartTiming with Gson under the literal key "heartTiming"; a null
     * field is written as Gson's JSON null.
     */
    private void saveAutoHeartRateRecord() {
        SharedPreferences.Editor editor = MasterTabLayoutActivity.mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(MasterTabLayoutActivity.heartTiming);
        editor.putString("heartTiming", json);
        editor.apply();
    }

    /**
     * The switch flips itself and the details panel, then setSedentary pushes the change; if the
     * band is not connected, setSedentary turns the switch and panel off again.
     */
    private void sedentaryListener() {
        switchSedentary.setOnClickListener(view -> {
            if (!switchSedentary.isOn()) {
                switchSedentary.setOn(true);
                incSendentaryDetails.setVisibility(View.VISIBLE);
                setSedentary(true);
            } else {
                switchSedentary.setOn(false);
                incSendentaryDetails.setVisibility(View.GONE);
                setSedentary(false);
            }
        });

        // Opens a slider dialog for the inactivity limit in minutes; the value only takes effect
        // when Done is pressed while connected.
        rlInactiveTime.setOnClickListener(view -> {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(R.layout.slider_selection_layout, null);
            final AlertDialog alertDialog = GetView.getAlertDialog(mContext, dialogLayout);
            FluidSlider slider = dialogLayout.findViewById(R.id.fluidSlider);
            slider.setBeginTrackingListener(() ->
                    Unit.INSTANCE
            );
            slider.setEndTrackingListener(() ->
                    Unit.INSTANCE
            );
            // Maps the 0 to 1 slider position onto 1 to 60 minutes: pos 0 gives 1, pos 1 gives 60,
            // and the starting pos 0.3 gives 1 + 17.7 = 18.7, which the int cast truncates to 18.
            slider.setPositionListener(pos -> {
                slider.setBubbleText(String.valueOf((int) (1 + (pos * 59))));
                return Unit.INSTANCE;
            });
            slider.setPosition(0.3f);
            slider.setStartText(String.valueOf(1));
            slider.setEndText(String.valueOf(60));

            final Button sliderDone = dialogLayout.findViewById(R.id.btnDone);
            // The bubble text is parsed back into sedentaryReminderMin, so it must stay a plain
            // integer; it is set only by the position listener above.
            sliderDone.setOnClickListener(view1 -> {
                if (MainService.getInstance(mContext).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    // Label and stored minutes change only when connected; when not connected,
                    // only a toast is shown and the previous value stays.
                    txtInactiveTime.setText(slider.getBubbleText() + "min");
                    sedentaryReminderMin = Integer.parseInt(slider.getBubbleText());
                    setSedentary(true);
                } else {
                    Toast.makeText(mContext, R.string.str_device_not_connect, Toast.LENGTH_SHORT).show();
                }
                // The dialog closes in both cases, so a failed attempt needs the row tapped again.
                alertDialog.dismiss();
            });

            final Button sliderCancel = dialogLayout.findViewById(R.id.btnCancel);
            sliderCancel.setOnClickListener(view12 -> alertDialog.dismiss());

            alertDialog.show();
        });


        // Start and end rows share one picker; the status string decides which pair of fields the
        // chosen time is written to.
        rlInactiveStartTime.setOnClickListener(view -> {
            displayTimePicker(txtInactiveStartTime, "start");
        });

        rlInactiveEndTime.setOnClickListener(view -> {
            displayTimePicker(txtInactiveEndTime, "end");
        });

    }

    /**
     * When connected, b = true sends the current limit and window, and b = false sends an all-zero
     * reminder with the off flag and a zero limit. The reminder goes to the band as a one-element
     * list. When not connected, nothing is sent and the switch and panel are reset to off. The
     * record is saved in both cases.
     */
    private void setSedentary(boolean b) {
        if (MainService.getInstance(mContext).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (b) {
                // The static limit is assigned before the reminder object is built and sent, so
                // the value from the slider travels with this update.
                SedentaryRemind.noExerceseTime = sedentaryReminderMin;
                MasterTabLayoutActivity.sedentaryRemind = new SedentaryRemind(b, beginSedentaryHour, beginSedentaryMin, endSedentaryHour, endSedentaryMin);
            } else {
                SedentaryRemind.noExerceseTime = 0;
                MasterTabLayoutActivity.sedentaryRemind = new SedentaryRemind(b, 0, 0, 0, 0);
            }

            List<SedentaryRemind> list = new ArrayList<>();
            list.add(MasterTabLayoutActivity.sedentaryRemind);
            MainService.getInstance(mContext).setSedentaryRemind(list);
        } else {
            Toast.makeText(mContext, R.string.str_device_not_connect, Toast.LENGTH_SHORT).show();
            switchSedentary.setOn(false);
            incSendentaryDetails.setVisibility(View.GONE);
        }
        // Runs even when nothing was sent, so it saves whatever sedentaryRemind already held,
        // which may be null.
        saveSedentaryReminderRecord();
    }

    /**
     * Stored as Gson JSON under the resource-defined sedentary key, the same key
     * bluetoothConnectionSetup reads back to restore the switch and labels.
     */
    private void saveSedentaryReminderRecord() {
        SharedPreferences.Editor editor = MasterTabLayoutActivity.mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(MasterTabLayoutActivity.sedentaryRemind);
        editor.putString(getString(R.string.str_shared_pref_sedentary), json);
        editor.apply();
    }

    /**
     * The left wheel offers hours 0 to 23 and the right wheel minutes 0 to 59. Done stores the
     * pick into the begin fields when status equals "start", ignoring case, and into the end
     * fields otherwise. It writes a padded label and resends the reminder as enabled.
     */
    private void displayTimePicker(TextView text, String status) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.time_wheelpicker_layout, null);

        final AlertDialog alertDialog = GetView.getAlertDialog(mContext, dialogLayout);
        WheelPicker wheelLeft = dialogLayout.findViewById(R.id.wheelPickerLeft);
        WheelPicker wheelRight = dialogLayout.findViewById(R.id.wheelPickerRight);
        // Hours 0 to 23 inclusive, 24 entries, so a wheel index equals the hour it shows.
        List<Integer> hours = range(0, 23);
        // The list holds 60 values, 0 through 59.
        List<Integer> mins = range(0, 59);
        wheelLeft.setData(hours);
        wheelRight.setData(mins);

        final Button btnDone = dialogLayout.findViewById(R.id.btnDone);
        // Reads the value at each wheel's current position rather than the position itself; the
        // two are equal here only because both lists start at 0.
        btnDone.setOnClickListener(view -> {
            if (status.equalsIgnoreCase("start")) {
                beginSedentaryHour = (int) wheelLeft.getData().get(wheelLeft.getCurrentItemPosition());
                beginSedentaryMin = (int) wheelRight.getData().get(wheelRight.getCurrentItemPosition());
            } else {
                endSedentaryHour = (int) wheelLeft.getData().get(wheelLeft.getCurrentItemPosition());
                endSedentaryMin = (int) wheelRight.getData().get(wheelRight.getCurrentItemPosition());
            }

            String hour = String.valueOf(wheelLeft.getData().get(wheelLeft.getCurrentItemPosition()));
            String min = String.valueOf(wheelRight.getData().get(wheelRight.getCurrentItemPosition()));

            // Zero-pad hour and minute independently
            String label = ((int) wheelLeft.getData().get(wheelLeft.getCurrentItemPosition()) < 10 ? "0" + hour : hour)
                    + ":" + ((int) wheelRight.getData().get(wheelRight.getCurrentItemPosition()) < 10 ? "0" + min : min);

            text.setText(label);
            // Always sends as enabled, so picking a time while the switch is off turns the
            // reminder on when connected; if not connected, setSedentary resets the switch and
            // only the fields and label keep the new time.
            setSedentary(true);
            alertDialog.dismiss();
        });

        final Button btnCancel = dialogLayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(view -> alertDialog.dismiss());

        alertDialog.show();
    }

    // Minimum Inclusive Maximum Inclusive
    private List<Integer> range(int min, int max) {
        // Builds an inclusive list by counting min upward; range(0, 3) gives [0, 1, 2, 3], and min
        // greater than max gives an empty list.
        List<Integer> element = new LinkedList<>();
        while (min <= max)
            element.add(min++);
        return element;
    }

    /**
     * The label starts from the shared isLeftWrist flag. The dialog highlights the button that
     * matches the current label, and each choice changes the label at once but sends and saves
     * only when connected.
     */
    private void wristListener() {
        //Wrist Mode
        if (MasterTabLayoutActivity.isLeftWrist) {
            txtWristMode.setText(getString(R.string.str_left_wrist));
        } else {
            txtWristMode.setText(getString(R.string.str_right_wrist));
        }

        rlWristMode.setOnClickListener(view -> {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(R.layout.select_wrist_layout, null);

            final AlertDialog alertDialog = GetView.getAlertDialog(mContext, dialogLayout);
            String wristLeft = getString(R.string.str_left_wrist);
            Button btnLeft = dialogLayout.findViewById(R.id.btnWristLeft);
            Button btnRight = dialogLayout.findViewById(R.id.btnWristRight);
            // Matching is by the visible label text, so the highlight follows the label even when
            // it differs from the saved flag; the flag is then reset from the label.
            if (wristLeft.equals(txtWristMode.getText().toString())) {
                setButtonColorChecked(btnLeft);
                MasterTabLayoutActivity.isLeftWrist = true;
            } else {
                setButtonColorChecked(btnRight);
                MasterTabLayoutActivity.isLeftWrist = false;
            }

            // The label is changed before the connection check, so while disconnected the label
            // can show a side that isLeftWrist and preferences do not hold.
            dialogLayout.findViewById(R.id.btnWristLeft).setOnClickListener(view1 -> {
                txtWristMode.setText(R.string.str_left_wrist);
                if (MainService.getInstance(mContext).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    MainService.getInstance(mContext).setWristMode(new WristMode(true));
                    MasterTabLayoutActivity.isLeftWrist = true;
                    saveWristMode();
                }
                alertDialog.dismiss();
            });

            dialogLayout.findViewById(R.id.btnWristRight).setOnClickListener(view1 -> {
                txtWristMode.setText(R.string.str_right_wrist);
                if (MainService.getInstance(mContext).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    MainService.getInstance(mContext).setWristMode(new WristMode(false));
                    MasterTabLayoutActivity.isLeftWrist = false;
                    saveWristMode();
                }
                alertDialog.dismiss();
            });

            alertDialog.show();

        });
    }

    /**
     * Saves the shared flag under the resource-defined wrist key; bluetoothConnectionSetup reads
     * it back with a default of left.
     */
    private void saveWristMode() {
        SharedPreferences.Editor editor = MasterTabLayoutActivity.mPrefs.edit();
        editor.putBoolean(getString(R.string.str_shared_pref_wrist_mode), MasterTabLayoutActivity.isLeftWrist);
        editor.apply();
    }

    /**
     * Marks the current choice by filling the button with the primary colour and turning its text
     * white; the other button keeps its layout styling.
     */
    private void setButtonColorChecked(Button button) {
        button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        button.setTextColor(ContextCompat.getColor(mContext, R.color.white));
    }

    /**
     * Flips the switch and the details row together so they always agree; called once from
     * onCreateView before the click handler is attached.
     */
    private void toggleNotificationSwitch() {
        if (!switchNotification.isOn()) {
            switchNotification.setOn(true);
            rlNotificationDetails.setVisibility(View.VISIBLE);
        } else {
            switchNotification.setOn(false);
            rlNotificationDetails.setVisibility(View.GONE);
        }
    }

    /**
     * When Connectivity reports a connection, restores battery level and last sync, then the
     * wrist, heart-rate and sedentary controls, from mPrefs and shows the details. It then wires
     * the pair switch, and it runs again from the receiver after each successful connection to
     * refresh the screen.
     */
    private void bluetoothConnectionSetup() {
        boolean isConnect = Connectivity.isConnected(mContext);
        System.out.println("isConnect: " + isConnect);
        if (isConnect) {
            txtBatteryStatus.setText(DeviceInfo.getInstance().getPowerLevel() + "");
            txtBatteryStatus.append("%");

            //Last sync update
            updateLastSync();

            switchPair.setOn(true);
            incContentDetails.setVisibility(View.VISIBLE);
            appBarDeviceDesc.setVisibility(View.VISIBLE);

            // Gson returns null when the stored string is null, so missing records leave the
            // shared fields null and the checks below fall back to switches off.
            MasterTabLayoutActivity.heartTiming = new Gson().fromJson(MasterTabLayoutActivity.mPrefs.getString(getString(R.string.str_shared_pref_heart_timing), null), HeartTiming.class);
            MasterTabLayoutActivity.sedentaryRemind = new Gson().fromJson(MasterTabLayoutActivity.mPrefs.getString(getString(R.string.str_shared_pref_sedentary), null), SedentaryRemind.class);
            // Missing wrist preference defaults to left.
            MasterTabLayoutActivity.isLeftWrist = MasterTabLayoutActivity.mPrefs.getBoolean(getString(R.string.str_shared_pref_wrist_mode), true);

            if (MasterTabLayoutActivity.isLeftWrist) {
                txtWristMode.setText(R.string.str_left_wrist);
            } else {
                txtWristMode.setText(R.string.str_right_wrist);
            }

            if (MasterTabLayoutActivity.heartTiming != null) {
                if (MasterTabLayoutActivity.heartTiming.isEnable())
                    switchAutoHeartRate.setOn(true);
                else
                    switchAutoHeartRate.setOn(false);
            } else {
                switchAutoHeartRate.setOn(false);
            }

            // Sedentary labels are only refreshed when the saved reminder is on; an off or missing
            // reminder leaves the switch and labels as they were.
            if (MasterTabLayoutActivity.sedentaryRemind != null) {
                if (MasterTabLayoutActivity.sedentaryRemind.isOn()) {
                    switchSedentary.setOn(true);
                    incSendentaryDetails.setVisibility(View.VISIBLE);

                    // twoDigits pads single digits, so 5 shows as "05" and 12 as "12".
                    String noExerciseTime = twoDigits(MasterTabLayoutActivity.sedentaryRemind.getNoExerceseTime()) + " Min";
                    String startTime = twoDigits(MasterTabLayoutActivity.sedentaryRemind.getBeginHour()) + ":" + twoDigits(MasterTabLayoutActivity.sedentaryRemind.getBeginMin());
                    String endTime = twoDigits(MasterTabLayoutActivity.sedentaryRemind.getEndHour()) + ":" + twoDigits(MasterTabLayoutActivity.sedentaryRemind.getEndMin());

                    txtInactiveTime.setText(noExerciseTime);
                    txtInactiveStartTime.setText(startTime);
                    txtInactiveEndTime.setText(endTime);
                }

            }

        }

        // The pair switch reporting off starts pairing: with Bluetooth on, it opens the scan
        // dialog and updates the sync icon; with Bluetooth off, it asks the adapter to enable and
        // shows a loading dialog. The switch reporting on unbinds the band and tears down the
        // receivers.
        switchPair.setOnClickListener(view -> {
            System.out.println("Bluetooth switch state: " + switchPair.isOn());

            if (!switchPair.isOn()) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        setSwitchBluetooth();
                        MasterTabLayoutActivity.changeSyncIcon(getContext());
                    } else {
                        // Enabling is asynchronous, so no scan starts here; the user has to tap
                        // the switch again once the adapter is on.
                        mBluetoothAdapter.enable();
                        Toast.makeText(mContext, "Bluetooth sedang diaktifkan. Sila tunggu", Toast.LENGTH_SHORT).show();
                        switchPair.setOn(false);
                        Loading loading = new Loading();
                        loading.showDialog(mContext);
                        // The loading dialog is closed after a fixed 3000 ms whether or not
                        // Bluetooth has come up by then.
                        new Handler().postDelayed(() -> loading.dismissDialog(), 3000);
                    }
                }
                // The switch is left off in every pairing path; it is turned on only when a
                // connection broadcast reruns bluetoothConnectionSetup.
                switchPair.setOn(false);
            } else {
                System.out.println("Bluetooth switch state: " + switchPair.isOn());
                // Unbinds whichever device baseDevice currently holds, which may come from
                // preferences, the activity intent or the last connection.
                MainService.getInstance(mContext).unBind(baseDevice);
                incContentDetails.setVisibility(View.GONE);
                // Calling onDestroy directly removes both receiver registrations, so no further
                // connection or scan broadcasts reach this fragment until setSwitchBluetooth
                // registers again.
                onDestroy();
            }

        });

    }

    /**
     * Values of 10 or more are returned as plain decimal text with no padding.
     */
    private String twoDigits(int time) {
        if (time < 10) {
            return "0" + time;
        } else {
            return time + "";
        }
    }

    /**
     * Builds the scan dialog and the objects the scan path depends on: the DEVICE_CONFIG editor,
     * device list, adapter, progress dialog and receiver registrations. It then shows the dialog
     * only when MainService is not already connected.
     */
    private void setSwitchBluetooth() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.activity_connection, null);
        dialogBluetoothScan = GetView.getAlertDialog(mContext, dialogLayout);

        // The receiver writes the "isconnected" flag through this editor, so broadcasts handled
        // before this point cannot record it.
        sharedPreferences = mContext.getSharedPreferences(DEVICE_CONFIG, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Replaces baseDevice with the activity's "basedevice" intent extra, which is null if the
        // extra is absent.
        baseDevice = (BaseDevice) ((Activity) mContext).getIntent().getSerializableExtra("basedevice");

        mListView = dialogLayout.findViewById(R.id.list_view);
        // A new list and adapter are made each time the dialog is built, so earlier scan results
        // are not carried over.
        devices = new ArrayList<>();
        mAdapter = new DeviceAdapter(devices, mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        dialogLayout.findViewById(R.id.btn_scan).setOnClickListener(this);
        dialogLayout.findViewById(R.id.btn_stop).setOnClickListener(this);

        filter = new IntentFilter();
        filter.addAction(MainService.ACTION_CONNECTION_CHANGE);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("com.minozo.ble.ACTION_FOUND");

        // Registered with both the activity and LocalBroadcastManager, so any of these actions
        // arrive whichever way they are sent. The activity keeps one registration until onDestroy.
        if (!isReceiverRegistered) {
            getActivity().registerReceiver(mReceiver, filter);
            isReceiverRegistered = true;
        }

        // The local registration is repeated on every call; the LocalBroadcastManager allows the
        // same receiver to be registered more than once.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(mContext.getString(R.string.connecting));
        // Cancelling the connecting dialog disconnects whichever device baseDevice holds at that
        // moment, which is the one tapped in onItemClick.
        progressDialog.setOnCancelListener(dialogInterface -> MainService.getInstance(mContext).disconnect(baseDevice));

        mainService = MainService.getInstance(mContext);

        if (mainService != null) {
            mainService.getHistoryDevice();

            // An existing connection skips the scan dialog and just reveals the device details.
            if (mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                dialogBluetoothScan.dismiss();
                incContentDetails.setVisibility(View.VISIBLE);
                appBarDeviceDesc.setVisibility(View.VISIBLE);
            } else {
                dialogBluetoothScan.show();
                incContentDetails.setVisibility(View.GONE);
            }
        }

        // On cancel while not connected, only the local registration is removed; the activity
        // registration stays until onDestroy, and onResume re-adds the local one.
        dialogBluetoothScan.setOnCancelListener(dialogInterface -> {
            System.out.println("dialog close");
            if (mainService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            }
        });
    }

    /**
     * Feeds scan results into the adapter list; messages come from mReceiver, so devices and
     * mAdapter must already exist from setSwitchBluetooth.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 carries one BaseDevice, what 2 an ArrayList of them; any other code is
            // ignored, and every handled message is followed by an adapter refresh.
            switch (msg.what) {
                case 1:
                    BaseDevice device = (BaseDevice) msg.obj;
                    devices.add(device);
                    mAdapter.notifyDataSetChanged();
                    break;
                // List results are appended, not merged, so a device reported twice appears twice
                // until the next scan clears the list.
                case 2:
                    ArrayList<BaseDevice> dataList = (ArrayList<BaseDevice>) msg.obj;
                    devices.addAll(dataList);
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Reformats the latest sport day's date from the "yyyy-MM-dd" form into a weekday
     * abbreviation, month abbreviation and two-digit day; nothing changes when there is no sport
     * data.
     */
    private void updateLastSync() {
        if (MasterTabLayoutActivity.mSportDayData != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = sdf.parse(MasterTabLayoutActivity.mSportDayData.getDateString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String formattedDate = new SimpleDateFormat("EEE, MMM dd").format(date);
            txtLastSync.setText(formattedDate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after the scan dialog's cancel removed it; removing it first keeps one
        // registration.
        if (filter != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
        }
    }

    /**
     * LocalBroadcastManager ignores unregistering a receiver it does not hold, so the local call
     * needs no flag; the activity call is guarded because that registration is tracked by
     * isReceiverRegistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        }
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps the part of the scanned name before the first underscore. It is lowercased for
     * matching but kept in its original case as the shown name; "W311N_X" matches as "w311n" and
     * shows as "W311N". Returns null for names outside the supported set, and callers drop those.
     * A missing name is read as "", and that matches nothing.
     */
    private BaseDevice handleActionFound(BaseDevice device) {
        String name = device.getName() == null ? "" : device.getName();
        // The lowercased prefix is used for matching and the original-case prefix becomes the
        // stored name; both take the text before the first underscore.
        String[] split = name.toLowerCase().split("_");
        String namePrefix = split[0];
        name = name.split("_")[0];
        device.setName(name);
        BaseDevice bleDevice = null;
        // Names that pass this check but match no branch below, such as a w311 prefix other than
        // w311n, keep the scanned device object.
        if (namePrefix.startsWith("w311") || namePrefix.equalsIgnoreCase("w301s") || namePrefix.equalsIgnoreCase("w307s")
                || namePrefix.equalsIgnoreCase("w285") || namePrefix.equalsIgnoreCase("sadp 4 a1") || namePrefix.equalsIgnoreCase("w194")
                || namePrefix.equalsIgnoreCase("w240") || namePrefix.equalsIgnoreCase("p118") || namePrefix.equalsIgnoreCase("MillionPedometer")
                || namePrefix.equalsIgnoreCase("P118S") || namePrefix.equalsIgnoreCase("activitytracker") || namePrefix.equalsIgnoreCase("at200")
                || namePrefix.equalsIgnoreCase("w301n") || namePrefix.equalsIgnoreCase("w337B") || namePrefix.equalsIgnoreCase("w307n") || namePrefix.equalsIgnoreCase("sas80")
                || namePrefix.equalsIgnoreCase("AT100")) {
            // Supported names without a specific profile keep the scanned device
            bleDevice = device;
            // Each supported prefix is matched ignoring case and gets a new BaseDevice with the
            // scanned name, MAC and RSSI plus fixed trailing arguments. For example, "W194_X"
            // gives prefix "w194", name "W194" and the arguments 0, 2, 20. The chain is checked
            // top to bottom and the first match wins.
            if (namePrefix.equalsIgnoreCase("AT100")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 33);
            } else if (namePrefix.equalsIgnoreCase("W311N") || namePrefix.equalsIgnoreCase("SADP 4 A1")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 0);
            } else if (namePrefix.equalsIgnoreCase("W301N")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 10);
            } else if (namePrefix.equalsIgnoreCase("W301S")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 11);
            } else if (namePrefix.equalsIgnoreCase("W307N")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 5);
            } else if (namePrefix.equalsIgnoreCase("W307S")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 6);
            } else if (namePrefix.equalsIgnoreCase("W285")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 16);
            } else if (namePrefix.equalsIgnoreCase("W194")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 20);
            } else if (namePrefix.equalsIgnoreCase("W240")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 21);
            } else if (namePrefix.equalsIgnoreCase("MillionPedometer")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 27);
            } else if (namePrefix.equalsIgnoreCase("P118")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 24);
            } else if (namePrefix.equalsIgnoreCase("activitytracker")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 25);
            } else if (namePrefix.equalsIgnoreCase("P118S")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 2, 26);
            } else if (namePrefix.equalsIgnoreCase("sas80")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 32);
            } else if (namePrefix.equalsIgnoreCase("at100")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 33);
            } else if (namePrefix.equalsIgnoreCase("at200")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 1, 34);
            } else if (namePrefix.equalsIgnoreCase("w337B")) {
                bleDevice = new BaseDevice(device.getName(), device.getMac(), device.getRssi(), 0, 3, 31);
            }
            // A newly built device does not inherit the scan record, so it is copied over here;
            // for a kept scanned device this sets its own record again.
            bleDevice.setScanRecord(device.getScanRecord());
        }
        return bleDevice;
    }

    //Get connection setup
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles three actions. A connection change saves the connected device and refreshes the
        // screen. A found device or list is filtered and passed to the handler. A bond-state
        // change has its extras read with no further effect. Connection handling needs
        // setSwitchBluetooth to have run first, because it uses editor, progressDialog and
        // dialogBluetoothScan.
        public void onReceive(Context context, Intent intent) {
            System.out.println("broadcast from settings fragment  ------------");

            final String action = intent.getAction();
            // intent.getAction() is dereferenced directly, so each broadcast must carry an action;
            // the filters only admit the three listed ones.
            if (action.equals(MainService.ACTION_CONNECTION_CHANGE)) {
                int connectState = intent.getIntExtra(MainService.EXTRA_CONNECTION_STATE, 0);
                if (connectState == BluetoothProfile.STATE_CONNECTED) {
                    // Two records are written on connect: the boolean in the DEVICE_CONFIG file
                    // and the device JSON under "baseDevice" in mPrefs.
                    editor.putBoolean("isconnected", true).apply();
                    // The connected device replaces baseDevice, so a later unbind or cancel acts
                    // on the device the service reports, not necessarily the one tapped.
                    baseDevice = (BaseDevice) intent.getSerializableExtra(MainService.EXTRA_CONNECT_DEVICE);
                    baseDevice.setConnected(true);

                    SharedPreferences.Editor prefsEditor = MasterTabLayoutActivity.mPrefs.edit();
                    Gson gson = new Gson();
                    String json = gson.toJson(baseDevice);
                    prefsEditor.putString("baseDevice", json);
                    prefsEditor.apply();

                    progressDialog.dismiss();
                    dialogBluetoothScan.dismiss();
                    // Rerunning setup refreshes the switches and labels from preferences and
                    // attaches the pair-switch listener again.
                    bluetoothConnectionSetup();
                    MasterTabLayoutActivity.setMenuIconTint(getContext(), 1);
                } else {
                    MasterTabLayoutActivity.setMenuIconTint(getContext(), 0);
                }

                // Runs for every connection state, so battery text and the latest sport data are
                // refreshed on disconnect too, from whatever DeviceInfo and Connectivity hold.
                progressDialog.dismiss();
                MasterTabLayoutActivity.mSportDayData = Connectivity.getLatestSportDayData();
                txtBatteryStatus.setText(DeviceInfo.getInstance().getPowerLevel() + "");
                txtBatteryStatus.append("%");
                System.out.println("broadcast settings: connect change!");
            } else if (action.equals("com.minozo.ble.ACTION_FOUND")) {
                ArrayList<BaseDevice> foundList = (ArrayList<BaseDevice>) intent.getSerializableExtra("com.minozo.ble.EXTRA_DEVICE_LIST_FOUNT");
                // A null list means the broadcast carries a single device; only a supported one is
                // posted as a what 1 message.
                if (foundList == null) {
                    BaseDevice device = (BaseDevice) intent.getSerializableExtra("com.minozo.ble.EXTRA_DEVICE_FOUND");
                    BaseDevice supportedDevice = handleActionFound(device);
                    if (null != supportedDevice) {
                        Message msg = Message.obtain();
                        msg.obj = supportedDevice;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } else {
                    // Each entry is rebuilt from name, MAC and RSSI only, with a null name
                    // replaced by an empty string before filtering, so list results carry no scan
                    // record.
                    ArrayList<BaseDevice> tempList = new ArrayList<>();
                    for (int i = 0; i < foundList.size(); i++) {
                        BaseDevice temp = foundList.get(i);
                        String tempName = "";
                        if (temp.getName() == null) {
                            tempName = "";
                        } else {
                            tempName = temp.getName();
                        }

                        BaseDevice newItem = new BaseDevice(tempName, temp.getMac(), temp.getRssi());
                        BaseDevice device = handleActionFound(newItem);
                        if (null != device) {
                            tempList.add(device);
                        }
                    }
                    // The filtered list is posted even when empty, which only triggers an adapter
                    // refresh.
                    Message msg = Message.obtain();
                    msg.obj = tempList;
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int oldBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            }
        }
    };

    /**
     * Acts only on request code 1, and only when requestedPermissions is set, results are
     * non-empty, and the first returned permission equals the first requested one. A granted
     * result then starts a scan if MainService is available; every other case does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (requestedPermissions == null || grantResults.length == 0)
                    break;
                if (permissions[0].equals(requestedPermissions[0])) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (MainService.getInstance(getContext()) != null) {
                            MainService.getInstance(getContext()).startLeScan();
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Every click first needs an enabled adapter. If the adapter is missing or off, the system
     * enable prompt opens with request code 1 and the click is dropped, so the user must press the
     * button again.
     */
    @Override
    public void onClick(View view) {
        if (mainService == null) {
            mainService = MainService.getInstance(mContext);
        }

        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (null == mBluetoothAdapter || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            return;
        }

        switch (view.getId()) {
            // The list is emptied and the adapter refreshed before scanning, so each scan starts
            // from a blank list.
            case R.id.btn_scan:
                devices.clear();
                ((DeviceAdapter) mListView.getAdapter()).notifyDataSetChanged();
                if (MainService.getInstance(mContext) != null) {
                    MainService.getInstance(mContext).startLeScan();
                }
                break;
            // Stopping only cancels the scan; results already listed stay.
            case R.id.btn_stop:
                if (MainService.getInstance(mContext) != null) {
                    MainService.getInstance(mContext).cancelLeScan();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scanning is cancelled before connecting, and the chosen device is kept in baseDevice so the
     * progress dialog's cancel can disconnect it. The outcome arrives later through the
     * connection-change broadcast, which dismisses both dialogs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainService.getInstance(mContext).cancelLeScan();
        // Position indexes devices directly, so the adapter must still be backed by this same
        // list.
        baseDevice = devices.get(position);
        progressDialog.show();
        MainService.getInstance(mContext).connect(baseDevice, baseDevice.getProfileType(), true);
    }
}
