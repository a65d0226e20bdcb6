/*
 * Drives the band pairing and band settings screens end to end on Robolectric, with the shadow
 * Bluetooth adapter and LE scanner feeding in scanned and bonded devices. setUp saves a user,
 * grants location, enables the adapter and creates a RecordingService, which records connect calls
 * instead of reaching a band. Each test acts on the UI and then plays the band's reply by calling
 * connectState itself. The tests check which names reach the device lists, the profile and device
 * type each tap passes to connect, and how DeviceAdapter maps RSSI to icons. tearDown destroys the
 * service and resets the singletons, statics and system property a test changes.
 */
package com.quanomex.ihealth;

import static com.quanomex.ihealth.MainScreenJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.toggle.LabeledSwitch;
import com.google.gson.Gson;
import com.minozo.isportlibrary.entry.BaseDevice;
import com.minozo.isportlibrary.entry.DeviceInfo;
import com.minozo.isportlibrary.entry.SedentaryRemind;
import com.quanomex.ihealth.Adapter.DeviceAdapter;
import com.quanomex.ihealth.Fragment.SettingsFragment;
import com.quanomex.ihealth.Model.Constant;
import com.quanomex.ihealth.Model.Holder;
import com.quanomex.ihealth.Service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pair-a-band and band-settings jobs from the app's start, with the Bluetooth shadows
 * playing the band's radio, then the rules they rest on: which scanned names are kept and with
 * which profile, and the RSSI icons.
 */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Scan results and bonded devices are fed through this adapter's shadow before the screens
     * start scanning.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<RecordingService> serviceController;
    private RecordingService service;

    /**
     * MainService as the system creates it. Connecting ends at CmdController, whose hidden
     * strings stay empty, so this one only notes each connect the screens ask for.
     */
    public static class RecordingService extends MainService {
        /**
         * The two lists grow together, so index i of each belongs to the i-th connect call; tests
         * read them at the position they tapped.
         */
        final List<BaseDevice> connected = new ArrayList<>();
        final List<Integer> profiles = new ArrayList<>();

        @Override
        public void connect(BaseDevice device, int profileType, boolean autoConnect) {
            // Does not call super, so no connection is made; a test reports the band's answer
            // itself through connectState.
            connected.add(device);
            profiles.add(profileType);
        }
    }

    @Before
    public void setUp() {
        // Set before any screen starts so the app reads this server setting; tearDown clears it so
        // it does not leak into other tests.
        System.setProperty(Constant.SERVER_PROPERTY, "http://127.0.0.1:1");
        // A saved user lets the app start past login; commit writes it synchronously, before any
        // activity reads the prefs.
        prefs().edit()
                .putString("userData", "{\"username\":\"Aminah\",\"email\":\"aminah@example.com\","
                        + "\"gender\":\"Male\",\"weight\":\"60\",\"height\":\"150\"}").commit();
        // BLE scanning on Android needs location permission and an enabled adapter, so both are
        // set before the scan dialog or ConnectionActivity runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        // create() runs onCreate so the service exists before the app starts; tests read what it
        // recorded through service.
        serviceController = Robolectric.buildService(RecordingService.class).create();
        service = serviceController.get();
    }

    @After
    public void tearDown() {
        serviceController.destroy();
        // These statics and singletons outlive a test in the same process, so battery level and
        // sedentary time are cleared for the next test.
        DeviceInfo.getInstance().resetDeviceInfo();
        SedentaryRemind.noExerceseTime = 0;
        System.clearProperty(Constant.SERVER_PROPERTY);
    }

    // Pair switch, scan dialog, Scan lists the supported bands, Stop, a tap connects, connected view.
    @Test
    public void settingsTabPairsABand() throws InterruptedException {
        View settings = settingsTab();
        // RSSI -50 falls in the three-bar band and -75 in the one-bar band, as rssiIconBands lays
        // out.
        ScanResult w311 = band("W311N_A1B2", "11:22:33:44:55:01", -50);
        ScanResult w337 = band("W337B", "11:22:33:44:55:02", -75);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(w311);
        // Not a supported model name, so the list leaves it out.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(band("Pixel Buds", "11:22:33:44:55:03", -40));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(w337);

        LabeledSwitch pair = settings.findViewById(R.id.switchPair);
        // A scan dialog closed and opened again still lists each band once.
        pair.performClick();
        ShadowDialog.getLatestDialog().cancel();
        pair.performClick();
        // Clicking Pair opens the scan dialog but leaves the switch off; it turns on only after
        // the band reports connected.
        assertFalse(pair.isOn());
        Dialog scanDialog = ShadowDialog.getLatestDialog();
        assertTrue(scanDialog.isShowing());
        scanDialog.findViewById(R.id.btn_scan).performClick();
        // A found device with no name arrives after the scan starts; the count of 2 below shows it
        // is dropped, along with the unsupported name.
        app.sendBroadcast(namelessBandFound());
        idle();

        ListView list = scanDialog.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        Holder first = row(list, 0);
        // The row shows only the model part of the advertised name: "W311N_A1B2" appears as
        // "W311N".
        assertEquals("W311N", first.tvName.getText().toString());
        assertEquals("11:22:33:44:55:01", first.tvMac.getText().toString());
        assertEquals(R.drawable.ic_signal_wifi_3_bar_24dp, iconOf(first.imgRssi));
        assertEquals(R.drawable.ic_signal_wifi_1_bar_24dp, iconOf(row(list, 1).imgRssi));

        scanDialog.findViewById(R.id.btn_stop).performClick();
        // Stop unregisters the scan callback from the shadow scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Taps position 1, the W337B row; connect receives profile 3, the same profile the model
        // table in connectionActivityKeepsSupportedModelsWithTheirProfiles gives W337B.
        list.performItemClick(null, 1, 1);
        assertEquals("11:22:33:44:55:02", service.connected.get(0).getMac());
        assertEquals(Arrays.asList(3), service.profiles);

        // The band answers: CmdController reports the connection through MainService's callback.
        // The tab then restores the reminder saved before.
        DeviceInfo.getInstance().setPowerLevel(80);
        SedentaryRemind.noExerceseTime = 45;
        // The saved reminder is enabled and runs from 9:00 to 17:30, so the tab shows "09:00",
        // "17:30" and the sedentary switch on.
        prefs().edit().putString("sedentary", new Gson().toJson(new SedentaryRemind(true, 9, 0, 17, 30))).commit();
        // Same device as the tapped row, so its MAC is what ends up saved under "baseDevice".
        service.connectState(w337.getDevice(), BluetoothProfile.STATE_CONNECTED);
        idle();
        assertTrue(((LabeledSwitch) settings.findViewById(R.id.switchPair)).isOn());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.incContentDetails).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.app_bar_device_desc).getVisibility());
        assertEquals("80%", ((TextView) settings.findViewById(R.id.txtBatteryStatus)).getText().toString());
        assertFalse(scanDialog.isShowing());
        assertTrue(prefs().getString("baseDevice", "").contains("11:22:33:44:55:02"));
        assertTrue(((LabeledSwitch) settings.findViewById(R.id.switchSendentary)).isOn());
        assertEquals("45 Min", ((TextView) settings.findViewById(R.id.txtInactiveTime)).getText().toString());
        assertEquals("09:00", ((TextView) settings.findViewById(R.id.txtInactiveStartTime)).getText().toString());
        assertEquals("17:30", ((TextView) settings.findViewById(R.id.txtInactiveEndTime)).getText().toString());
    }

    // With no band the band settings toast and fall back; notifications only show their row.
    @Test
    public void bandSettingsWithoutABand() throws InterruptedException {
        View settings = settingsTab();
        String notConnected = app.getString(R.string.str_device_not_connect);

        LabeledSwitch heart = settings.findViewById(R.id.switchHeartRate);
        // With no connected band, the click only toasts the not-connected text and the switch
        // stays off.
        heart.performClick();
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        assertFalse(heart.isOn());

        ShadowToast.reset();
        LabeledSwitch sedentary = settings.findViewById(R.id.switchSendentary);
        sedentary.performClick();
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        assertFalse(sedentary.isOn());
        // The sedentary details stay hidden because the switch never turned on.
        assertEquals(View.GONE, settings.findViewById(R.id.incSendentaryDetails).getVisibility());

        settings.findViewById(R.id.rlWristMode).performClick();
        // Choosing right wrist updates the label, but with no band connected nothing is stored
        // under "wristMode".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWristRight).performClick();
        assertEquals(app.getString(R.string.str_right_wrist),
                ((TextView) settings.findViewById(R.id.txtWristMode)).getText().toString());
        assertFalse(prefs().contains("wristMode"));

        LabeledSwitch notification = settings.findViewById(R.id.switchNotification);
        View row = settings.findViewById(R.id.rlNotificationDetails);
        // Notifications need no band: the switch starts on, and each click toggles both the switch
        // and its details row.
        assertTrue(notification.isOn());
        assertEquals(View.VISIBLE, row.getVisibility());
        notification.performClick();
        assertFalse(notification.isOn());
        assertEquals(View.GONE, row.getVisibility());
        notification.performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
    }

    // Pairing in ConnectionActivity, and the model rules: bands known from before arrive as one list.
    @Test
    public void connectionActivityKeepsSupportedModelsWithTheirProfiles() {
        // Each kept model maps to {profile passed to connect, device type on the BaseDevice}; for
        // example, "W194" is connected with profile 2 and type 20.
        Map<String, int[]> kept = new HashMap<>();
        kept.put("AT100", new int[]{1, 33});
        kept.put("W311N", new int[]{1, 0});
        kept.put("SADP 4 A1", new int[]{1, 0});
        kept.put("W301N", new int[]{1, 10});
        kept.put("W301S", new int[]{1, 11});
        kept.put("W307N", new int[]{1, 5});
        kept.put("W307S", new int[]{1, 6});
        kept.put("W194", new int[]{2, 20});
        kept.put("W240", new int[]{2, 21});
        kept.put("MillionPedometer", new int[]{2, 27});
        kept.put("P118", new int[]{2, 24});
        kept.put("activitytracker", new int[]{2, 25});
        kept.put("P118S", new int[]{2, 26});
        kept.put("sas80", new int[]{1, 32});
        kept.put("at200", new int[]{1, 34});
        kept.put("w337B", new int[]{3, 31});
        kept.put("W311T", new int[]{0, 0});
        kept.put("w285", new int[]{1, 16});
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // n starts at 10, so each MAC ends in two digits, and the 18 models get :10 to :27;
        // HashMap order decides which model gets which MAC.
        int n = 10;
        // Each bonded name carries an "_X" tail; the list is expected to show the bare model name,
        // which is then looked up in kept.
        for (String name : kept.keySet()) {
            bonded.add(band(name + "_X", "11:22:33:44:55:" + n++, 0).getDevice());
        }
        bonded.add(band("Mi Band 3", "11:22:33:44:66:01", 0).getDevice());
        // "P118X" is dropped even though it begins with the kept "P118", so matching is not a
        // plain prefix test; "Mi Band 3" is simply unsupported.
        bonded.add(band("P118X", "11:22:33:44:66:02", 0).getDevice());
        shadowOf(adapter).setBondedDevices(bonded);

        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        idle();
        app.sendBroadcast(namelessBandFound());
        idle();
        ListView list = activity.findViewById(R.id.list_view);
        // 20 bonded devices plus the nameless broadcast give 18 rows, one per kept model.
        assertEquals(kept.size(), list.getAdapter().getCount());
        for (int i = 0; i < kept.size(); i++) {
            String name = row(list, i).tvName.getText().toString();
            // The i-th tap makes the i-th connect call, so profiles and connected are read at
            // index i.
            list.performItemClick(null, i, i);
            int[] expected = kept.get(name);
            assertNotNull(name, expected);
            assertEquals(name, expected[0], (int) service.profiles.get(i));
            assertEquals(name, expected[1], service.connected.get(i).getDeviceType());
        }

        // :10 is the first bonded MAC; reporting it connected makes ConnectionActivity start the
        // main screen with that BaseDevice under "basedevice" and then finish.
        service.connectState(adapter.getRemoteDevice("11:22:33:44:55:10"), BluetoothProfile.STATE_CONNECTED);
        idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MasterTabLayoutActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("11:22:33:44:55:10", ((BaseDevice) main.getSerializableExtra("basedevice")).getMac());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rssiIconBands() {
        // The values come in pairs around each boundary. -30 gives four bars and -31 three, so
        // three bars cover -31 to -67, two bars -68 to -70, one bar -71 to -80, and anything below
        // -80 gives none.
        int[] rssi = {-30, -31, -67, -68, -70, -71, -80, -81};
        int[] icon = {R.drawable.ic_signal_wifi_4_bar_24dp, R.drawable.ic_signal_wifi_3_bar_24dp,
                R.drawable.ic_signal_wifi_3_bar_24dp, R.drawable.ic_signal_wifi_2_bar_24dp,
                R.drawable.ic_signal_wifi_2_bar_24dp, R.drawable.ic_signal_wifi_1_bar_24dp,
                R.drawable.ic_signal_wifi_1_bar_24dp, R.drawable.ic_signal_wifi_0_bar_24dp};
        List<BaseDevice> devices = new ArrayList<>();
        for (int r : rssi) {
            devices.add(new BaseDevice("W311N", "11:22:33:44:55:66", r));
        }
        // getView with a null convertView inflates a new row each time and stores its Holder as
        // the view's tag.
        DeviceAdapter deviceAdapter = new DeviceAdapter(devices, app);
        for (int i = 0; i < rssi.length; i++) {
            View view = deviceAdapter.getView(i, null, null);
            assertEquals("rssi " + rssi[i], icon[i], iconOf(((Holder) view.getTag()).imgRssi));
        }
    }

    /** Starts the app as the launcher does, with a saved user, and opens the settings tab. */
    private View settingsTab() {
        // Tab index 2 holds SettingsFragment; openTab returns that fragment's view.
        return MainScreenJobsTest.openTab(MainScreenJobsTest.startApp(), 2, SettingsFragment.class);
    }

    private ScanResult band(String name, String mac, int rssi) {
        // Naming the device on its shadow makes getName return that name to the screens; the
        // ScanResult has no scan record and a zero timestamp, so it carries only the device and
        // its RSSI.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, rssi, 0);
    }

    /** One found device, as MainService reports it, whose band advertised no name. */
    private static Intent namelessBandFound() {
        return new Intent("com.minozo.ble.ACTION_FOUND")
                .putExtra("com.minozo.ble.EXTRA_DEVICE_FOUND", new BaseDevice(null, "11:22:33:44:66:03", -50));
    }

    private static Holder row(ListView list, int position) {
        // Renders a new row for the position and returns its Holder, so text and icon can be read
        // without laying out the list.
        return (Holder) list.getAdapter().getView(position, null, list).getTag();
    }

    private static int iconOf(ImageView image) {
        // Compares by the resource id the drawable was created from, since the ImageView holds
        // only the built Drawable.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so work the app posts after a
        // broadcast or connect state finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
