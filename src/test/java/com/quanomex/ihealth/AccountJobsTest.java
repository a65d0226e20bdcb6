/*
 * Runs the app's launch, update prompt, login and registration flows from SplashActivity against a
 * local AccountServer whose remote config each test chooses. Screens are followed through
 * Robolectric's started-activity queue: await polls the main looper while background work
 * completes, peekNextStartedActivity waits without consuming an intent, and assertStarted consumes
 * the next intent and checks its target before the test builds that activity itself. Dialog and
 * toast shadows carry the update prompt, the input dialogs and the error messages. tearDown stops
 * the server and clears the url property so each test starts with its own.
 */
package com.quanomex.ihealth;

import static com.quanomex.ihealth.MainScreenJobsTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanomex.ihealth.Model.Constant;
import com.quanomex.ihealth.Utils.Webservice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.AccountServer;

/**
 * The start and update check, log in and register jobs, each run from SplashActivity
 * against the account server stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String UPDATE_URL = "http://127.0.0.1/ihealth.apk";
    /**
     * Set by startServer, and set to null when a test stops the server itself so that tearDown
     * does not stop it twice.
     */
    private AccountServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A phone whose user has allowed the phone-state permission that the login form asks for. */
    @Before
    public void setUp() {
        // The login form is only tested with phone state allowed and a device id set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared so the next test cannot reach a stopped server's url.
        System.clearProperty(Constant.SERVER_PROPERTY);
    }

    // The remote config asks for an update, but of the version the app already has; then it
    // asks for none, with another version.
    @Test
    public void startShowsLoginFormAfterSplash() throws Exception {
        // An update is required, but for the version the app already has, so no prompt appears.
        startServer("true", "1.0.3");
        LoginActivity login = loginForm();
        assertEquals("Email", text(login, R.id.sifTitle));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnSignUp).getVisibility());

        server.stop();
        // A different version with no update required also goes straight to the form.
        startServer("false", "2.1.0");
        assertEquals("Email", text(loginForm(), R.id.sifTitle));
    }

    @Test
    public void newerVersionAsksForUpdate() throws Exception {
        startServer("true", "1.0.4");
        launch();
        // The prompt appears only after the config comes back, so the test polls instead of
        // reading the dialog at once.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kemaskini", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the configured apk url with ACTION_VIEW.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(UPDATE_URL, store.getDataString());

        // Reset so the await below sees the new launch's dialog and not the one just used.
        ShadowDialog.reset();
        Activity splash = launch();
        await(() -> ShadowDialog.getLatestDialog() != null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tidak", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining finishes the splash screen and starts nothing, so the app closes.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverDownStillOpensLoginForm() throws Exception {
        startServer("true", "1.0.4");
        server.stop();
        // The first launch's config fetch finds no server, and the splash screen must still move
        // on to the form.
        server = null;
        assertEquals("Email", text(loginForm(), R.id.sifTitle));
    }

    // A registered account logs in; the next launch skips the form.
    @Test
    public void registeredUserLogsInAndStaysLoggedIn() throws Exception {
        startServer("true", "1.0.3");
        // The account is registered directly through Webservice, leaving only the login form under
        // test.
        new Webservice(app).registration("Aminah", "aminah@example.com", "rahsia1", "rahsia1", "Perempuan", "155", "50");
        submit(loginForm(), "aminah@example.com", "rahsia1");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(MasterTabLayoutActivity.class);
        // Login must send the device's messaging token to the server, stored per email.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.fcmToken("aminah@example.com"));
        // The stored user lands in "iHealthPrefs" under "userData" as JSON with name, email and a
        // non-empty access token.
        JSONObject user = new JSONObject(app.getSharedPreferences("iHealthPrefs", Context.MODE_PRIVATE)
                .getString("userData", "{}"));
        assertEquals("Aminah", user.getString("username"));
        assertEquals("aminah@example.com", user.getString("email"));
        assertTrue(user.getString("accessToken").length() > 0);

        Activity splash = launch();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // On the second launch the splash screen still opens LoginActivity, but building it goes
        // straight on to MasterTabLayoutActivity because a user is stored.
        Robolectric.buildActivity(LoginActivity.class, assertStarted(LoginActivity.class)).setup();
        assertStarted(MasterTabLayoutActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginRefusesShortWrongAndOfflinePasswords() throws Exception {
        startServer("true", "1.0.3");
        new Webservice(app).registration("Aminah", "aminah@example.com", "rahsia1", "rahsia1", "Perempuan", "155", "50");
        LoginActivity login = loginForm();
        // "abcd" is refused before any request: the error shows and the form stays on the password
        // step.
        submit(login, "aminah@example.com", "abcd");
        assertEquals(View.VISIBLE, login.findViewById(R.id.sifError).getVisibility());
        assertEquals("Kata Laluan", text(login, R.id.sifTitle));

        EditText input = login.findViewById(R.id.sifInput);
        input.setText("salah99");
        // A wrong password of valid length is sent and refused by the server, shown as a toast.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "Email atau password yang anda masukkan kurang tepat".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        login = loginForm();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. The toast appears without waiting, and no user is
        // stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(login, "aminah@example.com", "rahsia1");
        assertEquals("Tiada sambungan internet", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("iHealthPrefs", Context.MODE_PRIVATE).getString("userData", null));
    }

    // Sign-up button, fields through the dialogs and the height wheels, then Done.
    @Test
    public void newAccountRegistersThroughTheForm() throws Exception {
        startServer("true", "1.0.3");
        loginForm().findViewById(R.id.btnSignUp).performClick();
        // The sign-up tap starts RegistrationActivity, built here from the started intent.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
                assertStarted(RegistrationActivity.class)).setup().get();
        enter(reg.findViewById(R.id.rlName), "Budi");
        enter(reg.findViewById(R.id.rlEmail), "budi@example.com");
        enter(reg.findViewById(R.id.txtPassword), "abcde");
        enter(reg.findViewById(R.id.txtConfirmPassword), "abcde");
        reg.findViewById(R.id.rlHeight).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        // Wheel positions 1, 7 and 2 give 172, shown as "172 cm".
        turn(wheels.findViewById(R.id.wheelPickerLeft), 1);
        turn(wheels.findViewById(R.id.wheelPickerCenter), 7);
        turn(wheels.findViewById(R.id.wheelPickerRight), 2);
        wheels.findViewById(R.id.btnDone).performClick();
        assertEquals("172 cm", text(reg, R.id.txtHeight));

        // Gender is never set, so the server should get the form's default, checked below.
        reg.findViewById(R.id.btnDone).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.showedToast("Tahniah! Pendaftaran Anda Berjaya"));
        assertStarted(LoginActivity.class);
        // The new account is read back through a login to check what the server stored.
        JSONObject answer = new JSONObject(new Webservice(app).userLogin("budi@example.com", "abcde", "", ""));
        JSONObject user = answer.getJSONObject("data").getJSONObject("user");
        assertEquals("Budi", user.getString("name"));
        assertEquals("Lelaki", user.getString("gender"));
        assertEquals("172", user.getString("height"));
    }

    @Test
    public void registrationChecksPasswordAndServerRefusal() throws Exception {
        startServer("true", "1.0.3");
        new Webservice(app).registration("Ali", "ali@example.com", "abcde", "abcde", "Lelaki", "170", "70");
        // Ali is already registered, so the final valid submission must be refused by the server
        // as a duplicate email.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((TextView) reg.findViewById(R.id.txtName)).setText("Ali");
        ((TextView) reg.findViewById(R.id.txtEmail)).setText("ali@example.com");
        String twenty = "abcdefghijklmnopqrst";
        // Passwords of 4 and 21 characters, and a 5-character pair that does not match, are each
        // refused on the device with its own toast.
        String[][] refused = {
                {"abcd", "abcd", "Ralat! Kata laluan mesti lebih dari 5 aksara"},
                {twenty + "u", twenty + "u", "Ralat! Kata laluan terlalu panjang"},
                {"abcde", "abcdf", "Ralat! Pengesahan kata laluan tidak tepat"}};
        for (String[] c : refused) {
            done(reg, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Only the pre-registered account exists, so none of the refused tries reached the server.
        assertEquals(1, server.accountCount());

        // Twenty characters pass the device checks, and the duplicate email is then refused by the
        // server.
        done(reg, twenty, twenty);
        await(() -> "Sila isi maklumat dengan tepat.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Neither a new screen nor the success toast appears after the refusal.
        assertFalse(ShadowToast.showedToast("Pendaftaran selesai. Sila log masuk akaun anda"));
    }

    /**
     * The config keys set whether an update is required, the latest version name and the apk url
     * the prompt opens.
     */
    private void startServer(String updateRequired, String latestVersion) throws IOException {
        Map<String, String> config = new HashMap<>();
        config.put("band_update_required", updateRequired);
        config.put("band_latest_version_name", latestVersion);
        config.put("band_apk_path", UPDATE_URL);
        server = new AccountServer(0, config);
        // Each test's server url is published under Constant.SERVER_PROPERTY, and tearDown clears
        // it.
        System.setProperty(Constant.SERVER_PROPERTY, server.url());
    }

    /** Starts SplashActivity as the launcher does. */
    private static Activity launch() {
        // The intent carries the launcher's action and category, as when the app is opened from
        // the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Launches the app and follows the splash screen to the login form. */
    private LoginActivity loginForm() throws InterruptedException {
        launch();
        // Peeks without consuming, so assertStarted below still finds the intent.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LoginActivity.class, assertStarted(LoginActivity.class)).setup().get();
    }

    private Intent assertStarted(Class<?> activity) {
        // Consumes the next started intent and fails if it targets a different activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper, letting background work land, until done says so. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep and a 100 ms looper advance: about five seconds of
        // wall time for background work, plus posted and delayed main-thread work.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static void submit(LoginActivity login, String email, String password) {
        // One input field serves both steps: NEXT moves from email to password, and DONE submits.
        EditText input = login.findViewById(R.id.sifInput);
        input.setText(email);
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        input.setText(password);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps a row and types the text into its input dialog. */
    private static void enter(View row, String text) {
        // Each row opens its own input dialog; the latest shown dialog is taken as that row's.
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText(text);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    /** Drags the wheel up until the item at position is in the middle. */

    private static void done(RegistrationActivity reg, String password, String confirmation) {
        ((TextView) reg.findViewById(R.id.txtPassword)).setText(password);
        ((TextView) reg.findViewById(R.id.txtConfirmPassword)).setText(confirmation);
        // Sets both password fields directly and taps Done, without the input dialogs.
        reg.findViewById(R.id.btnDone).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
