/*
 * Runs a two-step email and password form that logs a user in through the web service, or goes
 * straight to MasterTabLayoutActivity when a user record is already stored. onCreateSteps sets up
 * preferences, the service helpers, the device id and the messaging token, then builds the steps.
 * onFormFinished starts UserLoginTask, whose callback parses the JSON reply, saves a User and
 * opens the main screen. The device id may arrive later through onRequestPermissionsResult, and
 * the task reads it only when it runs. MasterTabLayoutActivity.mPrefs is assigned here and
 * saveUserSharedPreferences needs it.
 */
package com.quanomex.ihealth;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.heinrichreimersoftware.singleinputform.SingleInputFormActivity;
import com.heinrichreimersoftware.singleinputform.steps.Step;
import com.heinrichreimersoftware.singleinputform.steps.TextStep;
import com.quanomex.ihealth.Model.User;
import com.quanomex.ihealth.Utils.NetworkCheck;
import com.quanomex.ihealth.Utils.OnTaskCompleted;
import com.quanomex.ihealth.Utils.Webservice;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SingleInputFormActivity {
    public static String mName;
    private String mUserID;
    private Webservice mWebservice;
    private NetworkCheck mNetworkCheck;
    private SharedPreferences mSharedPreferences;
    /**
     * Both start as empty strings and are sent as they are if the id or token is never read.
     */
    private String mRegToken = "";
    private String mDeviceId = "";
    private static final String DATA_KEY_PASSWORD = "password";
    private static String DATA_KEY_EMAIL = "email";
    /**
     * Request code 0; onRequestPermissionsResult acts only on this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATES = 0;

    private String globalPassword = "";

    /**
     * Stays empty when a stored user sends the activity straight on, and onFormFinished then does
     * nothing because of its size check.
     */
    private List<Step> steps = new ArrayList<>();

    @Override
    protected List<Step> onCreateSteps() {
        mSharedPreferences = getSharedPreferences(getString(R.string.str_shared_pref_name), MODE_PRIVATE);
        mWebservice = new Webservice(this);
        mNetworkCheck = new NetworkCheck(this);
        // Sets the shared static preferences that saveUserSharedPreferences and the main screen
        // both use, so it must run before any login reply arrives.
        MasterTabLayoutActivity.mPrefs = getSharedPreferences(getString(R.string.str_shared_pref_name), MODE_PRIVATE);
        // A missing "userData" entry makes getString return null, which Gson turns into a null
        // User, so the form is shown.
        User user = new Gson().fromJson(MasterTabLayoutActivity.mPrefs.getString("userData", null), User.class);

        // Registered on both paths, so sign-up is reachable whether or not the form is built; the
        // login screen is finished so Back does not return to it.
        findViewById(R.id.btnSignUp).setOnClickListener(view -> {
           Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
           startActivity(intent);
           finish();
        });

        // A stored user skips the form: the main screen opens and steps stays empty.
        if (user != null) {
            Intent intent = new Intent(LoginActivity.this, MasterTabLayoutActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Runs before the form so mDeviceId is ready for the request. It stays "" until the
            // phone-state permission is granted.
            readDeviceId();
            // The token can be null if messaging has not produced one yet; it is read once here
            // and not refreshed.
            mRegToken = FirebaseInstanceId.getInstance().getToken();
            System.out.println("reg token id: " + mRegToken);

            TextStep emailStep = new TextStep.Builder(this, DATA_KEY_EMAIL)
                    .titleResId(R.string.email)
                    .detailsResId(R.string.email_details)
                    .errorResId(R.string.email_error)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .validator(new TextStep.Validator() {
                        @Override
                        public boolean validate(String text) {
                            // Only an empty entry is rejected; any other text passes, with no
                            // format check.
                            return text.length() > 0;
                        }
                    })
                    .textWatcher((v, actionId, event) -> {
                        // Both Next and Done on the keyboard advance; returning true consumes the
                        // action so the editor does no default handling.
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                            nextStep();
                            return true;
                        }
                        return false;
                    })
                    .build();
            TextStep passwordStep = new TextStep.Builder(this, DATA_KEY_PASSWORD)
                    .titleResId(R.string.password)
                    .errorResId(R.string.password_error)
                    .detailsResId(R.string.password_details)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .validator(new TextStep.Validator() {
                        @Override
                        public boolean validate(String text) {
                            // At least five characters: "abcd" (4) fails and shows the error,
                            // "abcde" (5) passes.
                            return text.length() >= 5;
                        }

                    })
                    .textWatcher((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                            nextStep();
                            return true;
                        }
                        return false;
                    })
                    .build();

            steps.add(emailStep);
            steps.add(passwordStep);
            // stepIndex is inherited from the form activity; starting at the email step is what
            // onBackPressed relies on to decide when Back closes the screen.
            stepIndex = 0;
        }

        return steps;
    }

    @Override
    protected View onCreateFinishedView(LayoutInflater inflater, ViewGroup container) {
        // View the form library shows once the last step is done.
        return inflater.inflate(R.layout.finished_layout, container, false);
    }

    private void saveUserSharedPreferences(User user){
        // Writes through MasterTabLayoutActivity.mPrefs under str_shared_pref_user, the key
        // MasterTabLayoutActivity.init reads back; apply() writes to disk asynchronously.
        SharedPreferences.Editor editor = MasterTabLayoutActivity.mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString(getString(R.string.str_shared_pref_user), json);
        editor.apply();
    }

    @Override
    protected void onFormFinished(Bundle data) {
        // Guards the stored-user path, where no steps were built.
        if (steps.size() > 0) {
            try {
                if (mNetworkCheck.isNetworkConnected()) {
                    globalPassword = TextStep.text(data, DATA_KEY_PASSWORD);
                        // The callback runs on the UI thread from onPostExecute, so it can show
                        // toasts and start activities directly.
                        new UserLoginTask(TextStep.text(data, DATA_KEY_EMAIL), TextStep.text(data, DATA_KEY_PASSWORD), s -> {
                            try {
                                JSONObject objData = new JSONObject(s);
                                // A missing or null status leads to no toast and no navigation,
                                // and the form stays where it is.
                                if (!objData.isNull("status")) {
                                    // A positive status with a message field means rejected
                                    // credentials, and a positive status without one is a success;
                                    // zero or below is a technical error and goes back one step so
                                    // the password can be entered again.
                                    if (objData.getInt("status") > 0) {
                                        if (objData.has("message")) {
                                            Toast.makeText(LoginActivity.this, "Email atau password yang anda masukkan kurang tepat", Toast.LENGTH_SHORT).show();
                                        } else {
                                            JSONObject dataObj = objData.getJSONObject("data");
                                            JSONObject userDataObj = dataObj.getJSONObject("user");

                                            // Only name, email and the access token come from the
                                            // reply; gender, weight (60) and height (150) are
                                            // fixed values stored as strings.
                                            User user = new User();
                                            user.setUsername(userDataObj.getString("name"));
                                            user.setEmail(userDataObj.getString("email"));
                                            user.setGender("Male");
                                            user.setWeight(String.valueOf(60));
                                            user.setHeight(String.valueOf(150));
                                            user.setAccessToken(dataObj.getString("access_token"));

                                            // Saved before the main screen starts, since that
                                            // screen loads the user from preferences in its init.
                                            saveUserSharedPreferences(user);
                                            Intent intent = new Intent(LoginActivity.this, MasterTabLayoutActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        Toast.makeText(LoginActivity.this, getString(R.string.error_technical_issue), Toast.LENGTH_SHORT).show();
                                        previousStep();
                                    }
                                }
                            } catch (JSONException e) {
                                // An empty reply, such as the one doInBackground returns after a
                                // failed request, also lands here because it cannot be parsed as a
                                // JSON object.
                                Toast.makeText(LoginActivity.this, getString(R.string.error_technical_issue), Toast.LENGTH_SHORT).show();
                            }
                        }).execute();

                } else {
                    Toast.makeText(this, getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            } catch (SocketTimeoutException s) {
                s.printStackTrace();
            } catch (SocketException s) {
                s.printStackTrace();
            } catch (android.accounts.NetworkErrorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the login request off the UI thread and hands the raw reply string to the callback,
     * with a progress dialog shown from before the request until the reply or cancellation.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, String> {
        private String mUsername;
        private String mPassword;
        private OnTaskCompleted onTaskCompleted;
        private ProgressDialog progressDialog;
        UserLoginTask(String username, String password, OnTaskCompleted onTaskCompleted) {
            mUsername = username;
            mPassword = password;
            this.onTaskCompleted = onTaskCompleted;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.pls_wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            try {
                 // mDeviceId and mRegToken are read when the task runs, so a device id granted
                 // later through the permission callback is used if it arrived first.
                 response = mWebservice.userLogin(mUsername, mPassword, mDeviceId, mRegToken);
            } catch (Exception e) {
                // Any failure is swallowed and the empty response returned, which the callback
                // reports as a technical issue.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String s) {
            // Dismissed before the callback, which may finish the activity.
            progressDialog.dismiss();
            onTaskCompleted.onCompleted(s);
        }

        @Override
        protected void onCancelled() {
            // Cancellation dismisses the dialog without calling the callback.
            progressDialog.dismiss();
        }
    }

    /**
     * Fills mDeviceId from TelephonyManager when READ_PHONE_STATE is held; below API 23 the
     * permission comes with install so the id is read directly, otherwise a missing permission is
     * requested and onRequestPermissionsResult fills the value later. Any exception is logged and
     * leaves mDeviceId as it was.
     */
    @SuppressLint("MissingPermission")
    private void readDeviceId() {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                mDeviceId = telephonyManager.getDeviceId();
            }else{
                if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    mDeviceId = telephonyManager.getDeviceId();
                }else {
                    // The rationale toast shows only when the user has denied the permission
                    // before; the request is made either way.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, android.Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(LoginActivity.this, getString(R.string.strPhonePermissionCloudMsg), Toast.LENGTH_SHORT).show();
                    }
                    requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATES);
                }

                // requestPermissions returns at once, so this check still sees the state from
                // before the user answers the dialog; the answer arrives in
                // onRequestPermissionsResult, so no second request is made here.
                if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    mDeviceId = telephonyManager.getDeviceId();
                }
            }

            System.out.println("mDeviceID: " + mDeviceId);
        }catch (Exception e){
            Log.e("LoginActivity", e.getMessage());
        }
    }

    /**
     * Does not call super; only the phone-state request code is handled, and any other code falls
     * through the switch untouched.
     */
    @SuppressLint({"MissingPermission", "MissingSuperCall"})
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATES: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    mDeviceId = telephonyManager.getDeviceId();
                    System.out.println("mDeviceID: " + mDeviceId);
                } else {
                    // A denial leaves mDeviceId as it was, normally empty, so the login request
                    // sends it that way.
                    Toast.makeText(LoginActivity.this, getString(R.string.strPhonePermissionCloudMsg), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // At the email step Back closes the screen; at the password step it returns to the email
        // step.
        if(stepIndex == 0) {
            finish();
        } else {
            previousStep();
        }
    }
}
