/*
 * Robolectric tests that launch the app from the splash screen through login to the main screen,
 * then drive one job each on that screen. setUp seeds a saved user in shared preferences and
 * points the server property at a closed port, so the remote config fetch fails. Each test calls
 * startApp, which builds each activity from the intent the one before it started, advancing the
 * main looper between steps. The helpers at the bottom read state back: tab strip children, view
 * texts, the ring's drawn arc, the sync icon's tint, and wheel picks made by touch events.
 */
package com.quanomex.ihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.quanomex.ihealth.Fragment.AboutUsFragment;
import com.quanomex.ihealth.Fragment.HealthFragment;
import com.quanomex.ihealth.Fragment.ProfileFragment;
import com.quanomex.ihealth.Service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

/**
 * Main screen jobs (main screen, health tab, target steps, profile, about), each
 * from the app's start: splash, no account server (the update check fails), login with the saved
 * user, main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * JSON written under userData before every launch; height and weight are strings, and the
     * profile test replaces 160 and 60 with 175 and 62.
     */
    static final String USER = "{\"username\":\"Aminah\",\"email\":\"aminah@example.com\","
            + "\"gender\":\"Lelaki\",\"weight\":\"60\",\"height\":\"160\"}";

    /**
     * Set in setUp and used to read the started activity and service queues.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // No account server: a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Binding to port 0 lets the system choose a free port, and the socket closes at the
            // end of the try block, so a connection to that port is refused; the remote config
            // fetch reads this same property key.
            System.setProperty("ihealth.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so userData is stored before any test calls startApp.
        prefs().edit().putString("userData", USER).commit();
    }

    @Test
    public void mainScreenShowsIconTabsLoadingAndGreySyncIcon() {
        MasterTabLayoutActivity main = startApp();

        ViewGroup strip = tabStrip(main.findViewById(R.id.tabs));
        String[] titles = {"Kesihatan", "Profil", "Tetapan", "Info"};
        // The strip holds exactly one child per tab, and each child carries a title and a tinted
        // icon.
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(strip.getChildAt(i), R.id.txtTabTitle));
            assertNotNull(((ImageView) strip.getChildAt(i).findViewById(R.id.tintIcon)).getDrawable());
        }
        // Right after startApp, the latest dialog must be the loading dialog and must still be
        // showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertTrue(ShadowToast.showedToast("Not Connected"));
        // With no saved day the last-sync date stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.txtLastSyncDate).getVisibility());

        // syncIconTint reads the tint through reflection, because the menu item exposes no getter
        // for it.
        assertEquals(ContextCompat.getColor(main, R.color.icon_disabled), syncIconTint(main));

        // Five seconds of looper time pass without real waiting; the loading dialog must have been
        // dismissed by then.
        idleFor(5000);
        assertFalse(loading.isShowing());

        // The system creates the service that the screen asked for; no band is connected to it.
        assertEquals(new ComponentName(app, MainService.class),
                shadowOf(app).getNextStartedService().getComponent());
        // getNextStartedService only records the request and Robolectric does not create the
        // service, so the test builds one itself; destroying it in finally runs onDestroy even
        // when an assertion fails.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        try {
            shadowOf(main).clickMenuItem(R.id.actionSync);
            assertEquals("Ralat! Tiada sambungan", ShadowToast.getTextOfLatestToast());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void healthTabShowsSavedDayAndSwapsToHeartRateDetails() {
        // Written before startApp so the health tab reads this day on its first show.
        prefs().edit().putString("sportDayData", "{\"mac\":\"AA:BB\",\"dateString\":\"2020-12-14\","
                + "\"totalStep\":4000,\"totalDist\":2800,\"totalCaloric\":150,\"targetStep\":8000}").commit();
        // A new process starts on the steps page.
        HealthFragment.mainFragmentPosition = 0;
        MasterTabLayoutActivity main = startApp();
        View health = fragment(main, HealthFragment.class).getView();

        // The ring sweep is 4000 of 8000 steps times 360 degrees, which gives 180.
        assertEquals(180f, ringSweep(health), 0.01f);
        assertEquals("2800", text(health, R.id.txtValue1));
        assertEquals("4000", text(health, R.id.txtValue2));
        assertEquals("150", text(health, R.id.txtValue3));
        assertEquals("8000", text(health, R.id.txtValue4));
        // The saved dateString is shown as weekday, short month and day.
        assertEquals("Mon, Dec 14", text(health, R.id.txtLastSyncDate));
        assertEquals(View.VISIBLE, health.findViewById(R.id.txtLastSyncDate).getVisibility());

        // Clicks the second page of the fragment's own tab layout, and the 100 ms idle lets the
        // page switch run.
        tabStrip(health.findViewById(R.id.tabs)).getChildAt(1).performClick();
        idleFor(100);
        assertEquals("Rendah", text(health, R.id.txtGrid1));
        assertEquals(View.VISIBLE, health.findViewById(R.id.txtDescriptionDetails).getVisibility());
        assertEquals(0f, ringSweep(health), 0.01f);
        // The static field outlives the activity, so it is set back to the steps page for the
        // tests that run after this one.
        HealthFragment.mainFragmentPosition = 0;
    }

    @Test
    public void targetCellSetsTargetFromWheel() {
        MasterTabLayoutActivity main = startApp();
        // The fourth grid cell opens a dialog with a single wheel.
        main.findViewById(R.id.llGrid4).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelPicker wheel = dialog.findViewById(R.id.wheelPickerLeft);

        // 10000 to 30000 in steps of 500.
        assertEquals(41, wheel.getData().size());
        // There are 41 items because (30000 - 10000) / 500 + 1 = 41.
        assertEquals(10000, wheel.getData().get(0));
        assertEquals(30000, wheel.getData().get(40));
        // Four items up from 10000 gives 10000 + 4 × 500 = 12000, which Done writes into the
        // target cell.
        turn(wheel, 4);
        dialog.findViewById(R.id.btnDone).performClick();

        assertEquals("12000", text(main.findViewById(R.id.frame_layout), R.id.txtValue4));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void profileEditsStayAfterRestartAndLogoutClearsThem() {
        View profile = openTab(startApp(), 1, ProfileFragment.class);

        profile.findViewById(R.id.rlName).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.edtName)).setText("Siti");
        nameDialog.findViewById(R.id.btnYes).performClick();
        ((Spinner) profile.findViewById(R.id.spinnerGender)).setSelection(1);
        // Lets any posted selection callback run before the next dialog opens.
        idleFor(100);
        // Wheels 1, 7, 5 give 175; a leading 0 is dropped: 0, 6, 2 give 62.
        pickWheels(profile, R.id.rlHeight, 1, 7, 5);
        pickWheels(profile, R.id.rlWeight, 0, 6, 2);
        assertEquals("175 cm", text(profile, R.id.txtHeight));
        assertEquals("62 kg", text(profile, R.id.txtWeight));

        // A second full launch proves the edits were stored in preferences and not only held in
        // the first activity.
        MasterTabLayoutActivity again = startApp();
        profile = openTab(again, 1, ProfileFragment.class);
        assertEquals("Siti", text(profile, R.id.txtName));
        assertEquals("Perempuan", ((Spinner) profile.findViewById(R.id.spinnerGender)).getSelectedItem());
        assertEquals("175 cm", text(profile, R.id.txtHeight));
        assertEquals("62 kg", text(profile, R.id.txtWeight));

        profile.findViewById(R.id.llLogout).performClick();
        // Logout must remove every key, userData included.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        View about = openTab(startApp(), 3, AboutUsFragment.class);
        assertEquals("iHealth Version 1.0.3", text(about, R.id.txtAppsDescription));
    }

    /** Launches the app as the launcher does and returns the main screen it reaches. */
    static MasterTabLayoutActivity startApp() {
        // Each stage starts the next one asynchronously, so the intent has to be waited for before
        // the next activity is built from it; the final 100 ms idle runs the work the main screen
        // posts during setup.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = waitForActivity(LoginActivity.class);
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        Intent main = waitForActivity(MasterTabLayoutActivity.class);
        MasterTabLayoutActivity activity = Robolectric.buildActivity(MasterTabLayoutActivity.class, main)
                .setup().get();
        idleFor(100);
        return activity;
    }

    private static Intent waitForActivity(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // Each round advances 100 ms of looper time for posted delays and also sleeps 10 ms of
        // real time for background threads. That allows up to 300 rounds, or 30 s of looper time,
        // before failing.
        for (int i = 0; i < 300; i++) {
            idleFor(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The first activity started must be the expected one; anything else fails here
                // and is not skipped.
                assertEquals(cls.getName(), next.getComponent().getClassName());
                return next;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** The tint of the toolbar's sync icon. */
    static int syncIconTint(MasterTabLayoutActivity main) {
        MenuItem sync = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSync);
        // This assumes the icon drawable keeps its state in mBitmapState with a tint already set;
        // a null tint would fail at getDefaultColor.
        Object iconState = ReflectionHelpers.getField(sync.getIcon(), "mBitmapState");
        ColorStateList tint = ReflectionHelpers.getField(iconState, "mTint");
        return tint.getDefaultColor();
    }

    static void idleFor(long millis) {
        // Advances the main looper clock and runs every message that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View root, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tab views of a SmartTabLayout, in page order. */
    static ViewGroup tabStrip(View smartTabLayout) {
        return (ViewGroup) ((ViewGroup) smartTabLayout).getChildAt(0);
    }

    static View openTab(MasterTabLayoutActivity main, int position, Class<? extends Fragment> cls) {
        tabStrip(main.findViewById(R.id.tabs)).getChildAt(position).performClick();
        idleFor(100);
        return fragment(main, cls).getView();
    }

    private static Fragment fragment(MasterTabLayoutActivity main, Class<? extends Fragment> cls) {
        // Returns the first fragment of that class known to the activity's fragment manager;
        // fragments nested inside other fragments are not searched.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    /** Sweep of the ring's value arc, as the chart draws it. */
    private static float ringSweep(View health) {
        // ShadowCanvas records every arc drawn, and the last one is taken as the value arc. This
        // needs the chart to draw that arc last and at least once, since with no arcs the index is
        // -1.
        Canvas canvas = new Canvas();
        health.findViewById(R.id.fitChart).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getDrawnArc(drawn.getArcPaintHistoryCount() - 1).sweepAngle;
    }

    /** Opens the wheel dialog of a profile row, turns the three wheels and presses Done. */
    private static void pickWheels(View profile, int row, int left, int center, int right) {
        profile.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        turn(dialog.findViewById(R.id.wheelPickerLeft), left);
        turn(dialog.findViewById(R.id.wheelPickerCenter), center);
        turn(dialog.findViewById(R.id.wheelPickerRight), right);
        dialog.findViewById(R.id.btnDone).performClick();
    }

    /** Drags a wheel up by whole items (the stand-in's item is twice its 20sp text high). */
    static void turn(WheelPicker wheel, int items) {
        // Converts 20sp to pixels at the current density and doubles it, which matches one wheel
        // item's height.
        float item = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                wheel.getResources().getDisplayMetrics());
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The touch goes down at y 0 and up at y −items × item, a drag of items × item upward. The
        // wheel rounds that to whole items, so turning by 4 moves the selection four positions.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, -items * item, 0));
    }

    static SharedPreferences prefs() {
        // The file name must match the one the app uses, because setUp seeds it and the logout
        // check reads it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("iHealthPrefs", Context.MODE_PRIVATE);
    }
}
