/*
 * Asks Firebase Remote Config whether a newer app build must be installed and reports the outcome
 * through a listener callback. A Builder from with(context) collects the context and listener, and
 * its check() builds the checker and starts the fetch. The fetch runs asynchronously; its success
 * handler activates the fetched values, reads the update flag, the published version name and the
 * download path, and compares that version with the installed one. Each success or failure path
 * calls the listener once, passing either the download path or an empty string.
 */
package com.quanomex.ihealth.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * The listener gets the update URL when versions differ, and an empty string when they match or
 * the fetch fails or the update flag is off.
 */
public class ForceUpdateChecker {
    private static final String TAG = "ForceUpdateChecker";

    /**
     * Remote Config parameter keys, read only after the fetched values are activated.
     */
    public static final String KEY_UPDATE_REQUIRED = "band_update_required";
    public static final String KEY_CURRENT_VERSION_NAME = "band_latest_version_name";
    public static final String KEY_UPDATE_URL = "band_apk_path";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    private Context context;
    private OnUpdateNeededListener onUpdateNeededListener;

    public ForceUpdateChecker(@NonNull Context context,
                              OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false)
                .build();
          remoteConfig.setConfigSettings(remoteConfigSettings);

        // Developer mode is switched off just above, so the cache expiry passed here is 3600
        // seconds; values fetched within the last hour may come from the cache rather than the
        // server.
        remoteConfig.fetch(remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600)
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Fetch successful");
                    // Activation has to come before the reads below; without it getBoolean and
                    // getString would return the previously active values.
                    remoteConfig.activateFetched();
                    if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
                        String remoteVersion = remoteConfig.getString(KEY_CURRENT_VERSION_NAME);
                        String appVersion = getAppVersion(context);
                        String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
                        System.out.println("Fcmversion: "+remoteVersion);
                        System.out.println("Appversion: "+appVersion);
                        System.out.println("update need: "+onUpdateNeededListener);
                        // Any difference in the strings counts as needing an update, including an
                        // older remote version; case is ignored but the match is otherwise exact,
                        // so "1.2" and "1.2.0" differ.
                        if (!remoteVersion.equalsIgnoreCase(appVersion)){
                            System.out.println("update need: "+true);
                            onUpdateNeededListener.onUpdateNeeded(updateUrl);
                        }
                        else {
                            System.out.println("update need: "+false);
                            onUpdateNeededListener.onUpdateNeeded("");

                        }

                    } else {
                        onUpdateNeededListener.onUpdateNeeded("");
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.d(TAG, "Fetch failed");
                    onUpdateNeededListener.onUpdateNeeded("");
                });
    }

    /**
     * Returns the installed versionName with every letter and hyphen removed, e.g. "1.4.2-beta"
     * becomes "1.4.2", so it can match a plain numeric remote version; returns "" if the package
     * lookup fails.
     */
    private String getAppVersion(Context context) {
        String result = "";

        try {
            result = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * The listener set here is the one that every fetch outcome in check() calls.
     */
    public static class Builder {
        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        /**
         * Builds and starts the fetch in one step; the returned checker can be kept to call
         * check() again later.
         */
        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();

            return forceUpdateChecker;
        }
    }
}
