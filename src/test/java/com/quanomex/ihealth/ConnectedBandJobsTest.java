package com.quanomex.ihealth;

import static com.quanomex.ihealth.MainScreenJobsTest.idleFor;
import static com.quanomex.ihealth.MainScreenJobsTest.startApp;
import static com.quanomex.ihealth.MainScreenJobsTest.syncIconTint;
import static com.quanomex.ihealth.MainScreenJobsTest.tabStrip;
import static com.quanomex.ihealth.MainScreenJobsTest.text;
import static com.quanomex.ihealth.MainScreenJobsTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.minozo.isportlibrary.entry.HeartData;
import com.minozo.isportlibrary.entry.UserInfo;
import com.minozo.isportlibrary.services.bleservice.OnHeartListener;
import com.minozo.isportlibrary.tools.ParserData;
import com.quanomex.ihealth.Fragment.HealthFragment;
import com.quanomex.ihealth.Service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;

/**
 * The band side of live heart rate, target steps and sync, each from the app's
 * start with a band connected before the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedBandJobsTest {
    static final String MAC = "AA:BB:CC:DD:EE:FF";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RecordingService> controller;
    private RecordingService service;

    /**
     * MainService as the system creates it. Band commands end at CmdController, whose hidden
     * strings stay empty, so this one only notes the commands the screens send.
     */
    public static class RecordingService extends MainService {
        OnHeartListener heartListener;
        int userInfoSyncs;
        int syncs;

        @Override
        public void setHeartListener(OnHeartListener listener) {
            heartListener = listener;
        }

        @Override
        public void syncUserInfo() {
            userInfoSyncs++;
        }

        @Override
        public void startSyncData() {
            syncs++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // No account server: a port that nothing listens on, so the update check fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ihealth.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        app.getSharedPreferences("iHealthPrefs", Context.MODE_PRIVATE).edit()
                .putString("userData", MainScreenJobsTest.USER).commit();
        HealthFragment.mainFragmentPosition = 0;
        controller = Robolectric.buildService(RecordingService.class).create();
        service = controller.get();
        // The band answers as CmdController would: connected.
        service.connectState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC),
                BluetoothProfile.STATE_CONNECTED);
    }

    @After
    public void tearDown() {
        controller.destroy();
        HealthFragment.mainFragmentPosition = 0;
        System.clearProperty("ihealth.server");
    }

    // The heart-rate page listens to the band and shows its live reading.
    @Test
    public void heartRatePageShowsLiveReading() {
        MasterTabLayoutActivity main = startApp();
        View health = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HealthFragment) {
                health = fragment.getView();
            }
        }
        // The health tab's own pager: its second page is heart rate.
        tabStrip(health.findViewById(R.id.tabs)).getChildAt(1).performClick();
        idleFor(100);
        assertNotNull(service.heartListener);

        service.heartListener.onHeartChanged(new HeartData(87, System.currentTimeMillis()));
        idleFor(100);
        assertEquals("87", text(health, R.id.txtHeartRate));
    }

    // Target steps, band side: Done while connected stores the target and sends it to the band.
    @Test
    public void targetFromWheelIsSentToTheBand() {
        MasterTabLayoutActivity main = startApp();
        main.findViewById(R.id.llGrid4).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        turn(dialog.findViewById(R.id.wheelPickerLeft), 6);
        dialog.findViewById(R.id.btnDone).performClick();

        assertEquals("13000", text(main.findViewById(R.id.frame_layout), R.id.txtValue4));
        assertEquals(13000, UserInfo.getInstance(app).getTargetStep());
        assertEquals(1, service.userInfoSyncs);
    }

    // The sync icon asks the band for its data; the synced day then shows on the health tab.
    @Test
    public void syncedDayShowsOnHealthTab() {
        MasterTabLayoutActivity main = startApp();
        Dialog startLoading = ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(R.id.actionSync);
        assertEquals(1, service.syncs);

        // The band's answers, as CmdController hands them on.
        ParserData.processData(app, MAC, service, Arrays.asList(
                new byte[]{(byte) 0xbe, 2, 1, (byte) 0xfe, 0x07, (byte) 0xe8, 3, 9,
                        0, 0, 0x22, 0x3d, 0, 0, 0x17, (byte) 0xd4, 0, 0, 1, 0x38},
                new byte[]{0, 0, 0, 0, 0, 120}));
        service.syncState(0);
        idleFor(100);

        View details = main.findViewById(R.id.frame_layout);
        assertEquals("8765", text(details, R.id.txtValue2));
        assertEquals("6100", text(details, R.id.txtValue1));
        assertEquals("312", text(details, R.id.txtValue3));
        assertEquals("Sat, Mar 09", text(main.getWindow().getDecorView(), R.id.txtLastSyncDate));
        assertFalse(startLoading.isShowing() || ShadowDialog.getLatestDialog().isShowing());
    }

    // A connection change that arrives before the menu is made, as in a fresh process: the icon is
    // tinted once the menu is.
    @Test
    public void connectionChangeBeforeTheMenuIsMade() {
        ReflectionHelpers.setStaticField(MasterTabLayoutActivity.class, "mMenu", null);
        ReflectionHelpers.setStaticField(MasterTabLayoutActivity.class, "mDrawableActionSync", null);
        ActivityController<MasterTabLayoutActivity> main = Robolectric.buildActivity(MasterTabLayoutActivity.class).create();
        service.connectState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), BluetoothProfile.STATE_CONNECTED);
        idleFor(100);
        main.start().resume().visible();
        assertEquals(ContextCompat.getColor(app, R.color.green), syncIconTint(main.get()));
    }
}
