/*
 * Runs a single app launch against a local account server and prints the visible text of the
 * splash screen and of the screen that follows it. The served config turns off the update flag and
 * reports the installed versionName as the latest version. The server property is set before the
 * splash is built, and it is cleared, and the server stopped, in finally.
 */
package com.quanomex.ihealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanomex.ihealth.Model.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.server.AccountServer;

/**
 * Not a test: starts the app as the launcher does, against the account server stand-in, and
 * prints the screens it shows. Run with {@code mvn -B test -Pstart}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The update flag is off: no update is needed, whatever the version.
        Map<String, String> config = new HashMap<>();
        config.put("band_update_required", "false");
        config.put("band_latest_version_name",
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        config.put("band_apk_path", "http://127.0.0.1/ihealth.apk");
        AccountServer server = new AccountServer(0, config);
        // Must be set before the splash is built, because the fetch reads the property when it
        // starts.
        System.setProperty(Constant.SERVER_PROPERTY, server.url());
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            print(activity);
            // The remote config arrives on another thread; the splash then waits 1.5 s.
            for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // If nothing was started within the rounds, only the splash screen is printed.
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                print(Robolectric.buildActivity(cls, next).setup().get());
            }
        } finally {
            server.stop();
            // Clearing the property keeps later runs in the same JVM from reading this server's
            // address.
            System.clearProperty(Constant.SERVER_PROPERTY);
        }
    }

    private static void print(Activity activity) {
        System.out.println("On screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is GONE or INVISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Walks depth-first in child order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
