/*
 * Shows the splash screen in portrait, logs whether Google Play services are available, and then
 * asks ForceUpdateChecker whether an update is needed. Leaving the splash depends on
 * onUpdateNeeded being called. A non-empty URL brings up an update dialog that leads to the store
 * or closes the screen. An empty URL opens login after a 1.5-second delay.
 */
package com.quanomex.ihealth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quanomex.ihealth.Utils.ForceUpdateChecker;

public class SplashActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Only checks whether Google Play services are available on the device
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        checkPlayService(playServicesStatus);
        // Registers this activity as the listener, then starts the check.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
    }

    /**
     * Only logs the result, and also shows a toast when an update is required. No status stops the
     * splash from continuing.
     */
    private void checkPlayService(int playServicesStatus) {
        switch (playServicesStatus) {
            case ConnectionResult.SUCCESS:
                Log.e("Play Service: ", "success");
                break;
            case ConnectionResult.SERVICE_MISSING:
                Log.e("Play Service: ", "service missing");
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(this, "Please Update Google Play Service", Toast.LENGTH_SHORT).show();
                Log.e("Play Service: ", "Need Update");
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                Log.e("Play Service: ", "not sign in");
                break;
            case ConnectionResult.API_UNAVAILABLE:
                Log.e("Play Service: ", "api not available");
                break;
            case ConnectionResult.NETWORK_ERROR:
                Log.e("Play Service: ", "network error");
                break;
            case ConnectionResult.RESTRICTED_PROFILE:
                Log.e("Play Service: ", "profile restrict");
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {

        // The dialog appears only when updateUrl is non-empty. "Tidak" finishes the splash, and
        // "Kemaskini" opens the URL while the splash stays open behind it.
        if (!updateUrl.equalsIgnoreCase("")) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Berita Terkini")
                    .setMessage("Sila kemaskini aplikasi anda")
                    .setPositiveButton("Kemaskini",
                            (dialogInterface, which) -> redirectStore(updateUrl))
                    .setNegativeButton("Tidak",
                            (dialogInterface, which) -> finish()).create();
            dialog.show();
        } else {
            // The Handler is tied to the calling thread's looper, so run executes on that thread
            // after 1500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back within the delay finishes the splash, and then login is not opened.
                    if (isFinishing()) {
                        return;
                    }
                    Intent j = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(j);
                    finish();
                }
            }, 1500);

            System.out.println("Error update: updateUrl null");
        }
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // Adds the new-task flag to the view intent, which the store URL opens in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
