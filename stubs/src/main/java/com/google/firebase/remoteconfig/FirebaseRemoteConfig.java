/*
 * Stand-in for Firebase Remote Config: fetches the values from the account server stand-in
 * (GET {ihealth.server}/remote-config, a JSON object of strings) on a background thread. The
 * fetched values are read only after activateFetched(). It keeps no cache: every fetch asks the
 * server.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String SERVER_PROPERTY = "ihealth.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private volatile Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /**
     * Fetches the values. The task succeeds once they have arrived and fails when the server
     * can't be reached or answers with an error; its listeners run on the main thread.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        final String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/remote-config";
        new Thread(() -> {
            try {
                fetched = read(url);
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    /** Makes the last fetched values the active ones; false when nothing new was fetched. */
    public boolean activateFetched() {
        Map<String, String> values = fetched;
        if (values == null) {
            return false;
        }
        active = values;
        fetched = null;
        return true;
    }

    /** True for an active value of "true" or "1" (any case); false when the key is missing. */
    public boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    /** The active value, or "" when the key is missing. */
    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> read(String url) throws IOException, org.json.JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote config answered " + connection.getResponseCode());
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject json = new JSONObject(body);
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }
}
