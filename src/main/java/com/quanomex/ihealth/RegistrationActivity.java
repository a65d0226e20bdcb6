/*
 * Collects the sign-up details, checks the password pair, and sends everything to the web service
 * on a background task. On success it moves to the login screen. Height and weight come from a
 * three-wheel dialog that writes a number plus a unit suffix into a text view. The Done handler
 * strips that suffix before sending. init must run before any listener is attached, because every
 * listener reads fields that init assigns. RegistrationTask calls the web service off the main
 * thread and passes the raw response string to a callback, which reads its JSON "status".
 */
package com.quanomex.ihealth;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.google.gson.Gson;
import com.quanomex.ihealth.Function.GetView;
import com.quanomex.ihealth.Model.User;
import com.quanomex.ihealth.Utils.NetworkCheck;
import com.quanomex.ihealth.Utils.OnTaskCompleted;
import com.quanomex.ihealth.Utils.Webservice;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    private Spinner spinnerGender;
    private TextView txtName, txtEmail, txtPassword, txtConfirmPassword;
    private Button btnDone;
    /**
     * Gender choices, used both for the adapter built in init and for the fresh adapter built each
     * time the gender row is tapped.
     */
    private String[] arrGender = {"Lelaki", "Perempuan"};
    /**
     * This is the value sent as gender. It changes only through the item listener attached in the
     * gender row's click handler, so until that row is tapped it stays as the first option.
     */
    private String gender = "Lelaki";
    private User user = new User();
    private RelativeLayout rlName, rlEmail, rlPassword, rlConfirmPassword, rlHeight, rlWeight, rlGender;
    private TextView txtHeight, txtWeight;

    private Context mContext;
    private SharedPreferences mPrefs;
    private NetworkCheck mNetworkCheck;
    private Webservice mWebservice;
    private String weight, height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before the listeners below, which dereference the view fields and mContext
        // that init assigns.
        init();


        rlEmail.setOnClickListener(v -> GetView.showInputDialog(RegistrationActivity.this, txtEmail, 1));
        rlName.setOnClickListener(v -> GetView.showInputDialog(RegistrationActivity.this, txtName, 2));
        // Each tap rebuilds the adapter and listener, and gender then follows every later spinner
        // selection.
        rlGender.setOnClickListener(v -> {
            ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(mContext, R.layout.layout_spinner_item, arrGender);
            spinnerGender.setAdapter(spinAdapter);
            spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    gender = spinAdapter.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        });

        // Both pickers offer 0–1 for hundreds and 0–9 for tens and units, so the largest value is
        // 199. For example, wheels at 1, 7 and 5 write "175 cm".
        rlHeight.setOnClickListener(v -> getWheelPicker(mContext, "cm", 0, 9, txtHeight));
        rlWeight.setOnClickListener(v -> getWheelPicker(mContext, "kg", 0, 9, txtWeight));

        txtPassword.setOnClickListener(v -> GetView.showInputDialog(RegistrationActivity.this, txtPassword, 3));
        txtConfirmPassword.setOnClickListener(v -> GetView.showInputDialog(RegistrationActivity.this, txtConfirmPassword, 3));

        btnDone.setOnClickListener(v -> {
            if (txtName.getText() != null
                    && txtHeight.getText() != null
                    && txtWeight.getText() != null) {

                // Drops the unit suffix that getWheelPicker appends after a space, so "175 cm"
                // becomes "175". Text without a space, such as an empty field, is sent unchanged.
                String height = txtHeight.getText().toString();
                if (height.contains(" ")) {
                    height = height.substring(0, height.indexOf(" "));
                    System.out.println("height: " + height);
                }

                String weight = txtWeight.getText().toString();
                if (weight.contains(" ")) {
                    weight = weight.substring(0, weight.indexOf(" "));
                    System.out.println("weight: " + weight);
                }
                String name = txtName.getText().toString();
                String email = txtEmail.getText().toString();
                String password = txtPassword.getText().toString();
                String confirmPassword = txtConfirmPassword.getText().toString();

                // Only the password pair is validated here. Name, email, height and weight are
                // sent as they are, including empty strings.
                if (isValidate(password, confirmPassword)) {
                    Registration(name, email, password, confirmPassword, gender, height, weight);
                }
            }
        });
    }

    /**
     * Accepts a password of 5 to 20 characters inclusive that exactly equals its confirmation. For
     * example, "abcd" (4 characters) fails and "abcde" (5) passes. The length checks run first, so
     * a short mismatched pair shows only the length toast. Each failure shows one toast and
     * returns false.
     */
    private boolean isValidate(String password, String confirmPassword) {

        if (password.length() > 0) {
            if (password.length() < 5) {
                Toast.makeText(mContext, "Ralat! Kata laluan mesti lebih dari 5 aksara", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (password.length() > 20) {
                Toast.makeText(mContext, "Ralat! Kata laluan terlalu panjang", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (!confirmPassword.equals(password)) {
                Toast.makeText(mContext, "Ralat! Pengesahan kata laluan tidak tepat", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(mContext, "Ralat! Kata laluan mesti lebih dari 5 aksara", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * When isNetworkConnected returns false, nothing happens and no message is shown.
     * isNetworkConnected is the only call in this block that can throw the caught checked
     * exceptions, and they are only printed.
     */
    private void Registration(String fullName, final String username, String password, String confirmPassword, String gender, String height, String weight) {
        try {
            if (mNetworkCheck.isNetworkConnected()) {
                RegistrationTask registrationTask = new RegistrationTask(fullName, username, password, confirmPassword, gender, height, weight, new OnTaskCompleted() {
                    @Override
                    public void onCompleted(String response) {
                        // A null response shows the technical-problem toast. A "status" above zero
                        // means success, and zero or below asks the user to check the details. A
                        // missing or null "status" shows nothing; unparsable JSON is a technical
                        // problem.
                        if (response != null) {
                            try {
                                JSONObject jObj = new JSONObject(response);

                                if (!jObj.isNull("status")) {
                                    int status = jObj.getInt("status");
                                    if (status > 0) {

                                        // Both toasts are queued and show one after the other,
                                        // even though the activity finishes right after.
                                        Toast.makeText(mContext, "Tahniah! Pendaftaran Anda Berjaya", Toast.LENGTH_SHORT).show();
                                        Toast.makeText(mContext, "Pendaftaran selesai. Sila log masuk akaun anda", Toast.LENGTH_SHORT).show();

                                        Intent j = new Intent(RegistrationActivity.this, LoginActivity.class);
                                        startActivity(j);

                                        // Finishing removes the form from the back stack, so Back
                                        // from login does not return to it.
                                        finish();
                                    } else {
                                        Toast.makeText(mContext, "Sila isi maklumat dengan tepat.", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "Masalah teknikal. Sila cuba lagi", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mContext, "Masalah teknikal. Sila cuba lagi", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // doInBackground runs on a worker thread, and the callback above then runs on the
                // main thread through onPostExecute, which lets it show toasts and start
                // activities.
                registrationTask.execute();
            }
        } catch (SocketException | SocketTimeoutException | NetworkErrorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the User to JSON with Gson and stores it under "userData" in the private
     * preferences. apply writes the change asynchronously.
     */
    private void updateSharedPreferences(User user) {
        SharedPreferences.Editor editor = mPrefs.edit();
        Gson gson = new Gson();
        String userRecord = gson.toJson(user);
        editor.putString("userData", userRecord);
        editor.apply();
    }

    private void init() {
        // Private mode keeps the preferences file readable only by this app.
        mPrefs = getSharedPreferences(getString(R.string.str_shared_pref_name), Context.MODE_PRIVATE);
        mNetworkCheck = new NetworkCheck(getApplicationContext());
        mWebservice = new Webservice(getApplicationContext());
        // The activity itself, rather than the application context, is used for toasts, adapters
        // and the picker dialog.
        mContext = RegistrationActivity.this;

        rlEmail = findViewById(R.id.rlEmail);
        txtEmail = findViewById(R.id.txtEmail);
        rlName = findViewById(R.id.rlName);
        txtName = findViewById(R.id.txtName);
        rlGender = findViewById(R.id.rlGender);
        spinnerGender = findViewById(R.id.spinnerGender);
        // Gives the spinner its options before the gender row is ever tapped.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.layout_spinner_item, arrGender);
        spinnerGender.setAdapter(adapter);
        rlHeight = findViewById(R.id.rlHeight);
        txtHeight = findViewById(R.id.txtHeight);
        rlWeight = findViewById(R.id.rlWeight);
        txtWeight = findViewById(R.id.txtWeight);
        rlPassword = findViewById(R.id.rlPassword);
        txtPassword = findViewById(R.id.txtPassword);
        rlConfirmPassword = findViewById(R.id.rlConfirmPassword);
        txtConfirmPassword = findViewById(R.id.txtConfirmPassword);
        btnDone = findViewById(R.id.btnDone);
    }

    /**
     * Builds and shows a dialog with three wheels. The left wheel holds 0–1 and the center and
     * right wheels hold startNum..endNum. On Done, the chosen digits are written into textView
     * followed by a space and tag. Cancel leaves textView unchanged.
     */
    public static void getWheelPicker(Context context, String tag, int startNum, int endNum, TextView textView) {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.layout_wheelspinner, null);
        dialogLayout.setBackgroundResource(R.drawable.wheelpicker_curve_bg);
        List<Integer> hundredsDigits = range(0, 1);
        List<Integer> digits = range(startNum, endNum);

        dialog.setView(dialogLayout);
        // A transparent window background lets the curved drawable set on the layout show its
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // The dialog window is sized to 30% of screen width and 40% of screen height.
        params.width = (int) (width * 0.3f);
        params.height = (int) (height * 0.4f);
        dialog.getWindow().setAttributes(params);

        final WheelPicker wheelPickerLeft = dialogLayout.findViewById(R.id.wheelPickerLeft);
        final WheelPicker wheelPickerCenter = dialogLayout.findViewById(R.id.wheelPickerCenter);
        final WheelPicker wheelPickerRight = dialogLayout.findViewById(R.id.wheelPickerRight);
        wheelPickerLeft.setData(hundredsDigits);
        wheelPickerRight.setData(digits);
        wheelPickerCenter.setData(digits);

        Button btnDone = dialogLayout.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            // Each wheel's value is looked up by its current position in its own data list and
            // then parsed back from its string form.
            int hundreds = Integer.parseInt(wheelPickerLeft.getData().get(wheelPickerLeft.getCurrentItemPosition()).toString());
            int tens = Integer.parseInt(wheelPickerCenter.getData().get(wheelPickerCenter.getCurrentItemPosition()).toString());
            int units = Integer.parseInt(wheelPickerRight.getData().get(wheelPickerRight.getCurrentItemPosition()).toString());

            // A leading zero digit is dropped
            if (hundreds < 1) {
                // For example, wheels 0, 6, 5 write "65 kg" while 1, 0, 5 write "105 kg". Only the
                // hundreds digit is dropped, so 0, 0, 5 still writes "05 kg".
                textView.setText("");
            } else {

                textView.setText(hundreds + "");
            }
            textView.append(tens + "");
            textView.append(units + "");
            // The space before the tag is the separator that the registration Done handler splits
            // on.
            textView.append(" " + tag);
            dialog.dismiss();
        });

        Button btnCancel = dialogLayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Inclusive at both ends: range(0, 1) gives [0, 1] and range(0, 9) gives ten items. When min
     * is greater than max, the list is empty.
     */
    public static List<Integer> range(int min, int max) {
        List<Integer> list = new LinkedList<>();
        for (int i = min; i <= max; i++)
            list.add(i);
        return list;
    }

    /**
     * Holds the values captured at click time, so later edits to the form do not affect a request
     * already running.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, String> {

        private String name, email, password, confirmPassword, gender, height, weight;
        private OnTaskCompleted onTaskCompleted;

        RegistrationTask(String name, String email, String password, String confirmPassword, String gender, String height, String weight, OnTaskCompleted onTaskCompleted) {
            this.name = name;
            this.email = email;
            this.password = password;
            this.confirmPassword = confirmPassword;
            this.gender = gender;
            this.height = height;
            this.weight = weight;
            this.onTaskCompleted = onTaskCompleted;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {

            // On an exception null is returned, and the callback shows the technical-problem toast.
            String response = null;
            try {
                // Uses the outer activity's mWebservice. Any exception leaves response as null.
                response = mWebservice.registration(name, email, password, confirmPassword, gender, height, weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread with whatever doInBackground returned, including null.
            onTaskCompleted.onCompleted(response);
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Back always opens the login screen and closes this one, rather than returning to whatever
     * came before.
     */
    @Override
    public void onBackPressed() {
        Intent j = new Intent(RegistrationActivity.this, LoginActivity.class);
        startActivity(j);
        finish();
    }
}
