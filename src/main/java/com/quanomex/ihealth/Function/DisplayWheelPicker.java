package com.quanomex.ihealth.Function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.google.gson.Gson;
import com.quanomex.ihealth.MasterTabLayoutActivity;
import com.quanomex.ihealth.R;
import com.quanomex.ihealth.Service.MainService;
import com.minozo.isportlibrary.entry.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class DisplayWheelPicker {
    /**
     * Display a thin box wheelPicker to retrieve value (for Height, Weight).
     *
     * @param context           Self activity.
     * @param unit              Unit appended to the value; "cm" stores the height, anything else the weight.
     * @param wheelPickerVal1   First value of the center and right WheelPickers.
     * @param wheelPickerVal2   Last value of the center and right WheelPickers.
     * @param txtRetrieveValue  TextView to display and store the value retrieved.
     * @param sharedPreferences SharedPreferences in which the user record is saved.
     */
    public static void getWheelPicker(Context context, String unit, int wheelPickerVal1, int wheelPickerVal2,
                                      TextView txtRetrieveValue, SharedPreferences sharedPreferences) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        AlertDialog ad = alert.create();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_wheelspinner, null);

        // Update new background
        view.setBackgroundResource(R.drawable.wheelpicker_curve_bg);

        // List of numbers from wheelPickerLeft to wheelPickerRight
        List<Integer> data0to1      = range(0, 1);
        // Empty when wheelPickerVal1 > wheelPickerVal2, which leaves the center and right wheels
        // with nothing to select.
        List<Integer> dataWheelPicker = range(wheelPickerVal1, wheelPickerVal2);

        // Set custom layout to alert box
        ad.setView(view);
        // Set transparency of layout background
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(ad.getWindow().getAttributes());
        lp.width = (int) (width * 0.3f);
        lp.height = (int) (height * 0.4f);
        ad.getWindow().setAttributes(lp);

        // Declare View to set wheelpicker
        WheelPicker wheelPickerLeft = view.findViewById(R.id.wheelPickerLeft);
        WheelPicker wheelPickerCenter = view.findViewById(R.id.wheelPickerCenter);
        WheelPicker wheelPickerRight = view.findViewById(R.id.wheelPickerRight);

        // Put the data into the wheelpicker placeholder
        wheelPickerLeft.setData(data0to1);
        wheelPickerRight.setData(dataWheelPicker);
        wheelPickerCenter.setData(dataWheelPicker);

         /*  set the value into the button for when the value is retrieve. */
        Button btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            String storedValue = "";
            int val1 = Integer.parseInt(wheelPickerLeft.getData().get(wheelPickerLeft.getCurrentItemPosition()).toString());
            int val2 = Integer.parseInt(wheelPickerCenter.getData().get(wheelPickerCenter.getCurrentItemPosition()).toString());
            int val3 = Integer.parseInt(wheelPickerRight.getData().get(wheelPickerRight.getCurrentItemPosition()).toString());
            // The stored value is the three wheel values joined as text. Left 1, center 7, right 5
            // gives "175 cm" on screen and "175" stored. Left 0, center 7, right 5 drops the
            // leading 0 and gives "75".
            if (val1 < 1) {
                txtRetrieveValue.setText("");
                storedValue = storedValue + val2 + val3;
            } else {
                txtRetrieveValue.setText(storedValue + val1);
                storedValue = storedValue + val1 + val2 + val3;
            }
            txtRetrieveValue.append("" + val2);
            txtRetrieveValue.append("" + val3);
            txtRetrieveValue.append(" " + unit);

            // Each unit is set according to the database format.
            if(unit.equalsIgnoreCase("cm"))
                MasterTabLayoutActivity.user.setHeight(storedValue);
            else
                MasterTabLayoutActivity.user.setWeight(storedValue);

            System.out.println("user height change: " + MasterTabLayoutActivity.user.getHeight());

            // Assign user value into shared preferences
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            Gson gson = new Gson();
            String json = gson.toJson(MasterTabLayoutActivity.user);
            prefEditor.putString(context.getString(R.string.str_shared_pref_user), json);
            prefEditor.apply();

            ad.dismiss();
        });

        // To close the alert box
        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> ad.dismiss());

        ad.show(); // show alert box

    }

    /** Display a wide WheelSpinner to set Target Step. */
    public static void getTargetView(Context context, TextView txtTargetValue) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        AlertDialog ad = alert.create();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_wheelspinner, null);

        // Update new background
        view.setBackgroundResource(R.drawable.wheelpicker_curve_bg);

        // Target steps from 10000 to 30000 in steps of 500
        List<Integer> targetSteps = rangeTarget(10000, 30000);

        // Set custom layout to alert box
        ad.setView(view);
        // Set transparency of layout background
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(ad.getWindow().getAttributes());
        lp.width = (int) (width * 0.3f);
        lp.height = (int) (height * 0.4f);
        ad.getWindow().setAttributes(lp);

        // Declare View to set wheelpicker
        WheelPicker wheelPickerLeft = view.findViewById(R.id.wheelPickerLeft);
        WheelPicker wheelPickerCenter = view.findViewById(R.id.wheelPickerCenter);
        WheelPicker wheelPickerRight = view.findViewById(R.id.wheelPickerRight);

        // Hide center and right wheel
        wheelPickerCenter.setVisibility(View.GONE);
        wheelPickerRight.setVisibility(View.GONE);

        // Put the data into the wheelpicker placeholder
        wheelPickerLeft.setData(targetSteps);

        /*  set the value into the button for when the value is retrieve. */
        Button btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            int val1 = Integer.parseInt(wheelPickerLeft.getData().get(wheelPickerLeft.getCurrentItemPosition()).toString());
            if (val1 < 1) {
                txtTargetValue.setText("");
            } else {
                txtTargetValue.setText("" + val1);
            }

            // The target goes to the device only while it is connected. Otherwise only the text
            // view changes, and nothing is stored.
            if(Connectivity.isConnected(context)) {
                UserInfo.getInstance(context).setTargetStep(val1);
                MainService.getInstance(context).syncUserInfo();
            }
            ad.dismiss();
        });

        // To close the alert box
        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> ad.dismiss());

        ad.show(); // show alert box

    }

    /**
     * Both ends are inclusive. The list is empty when start > end.
     */
    public static List<Integer> range(int start, int end) {

        List<Integer> rangeNumList = new ArrayList<>();

        while (start <= end) {
            rangeNumList.add(start);
            start++;
        }
        return rangeNumList;
    }

    /**
     * The do-while always adds start once, even when start > end. Values go up in steps of 500 and
     * never pass end.
     */
    private static List<Integer> rangeTarget(int start, int end) {

        List<Integer> rangeTargetList = new ArrayList<>();

        do {
            rangeTargetList.add(start);
            start += 500;
        } while (start <= end);
        return rangeTargetList;
    }

}
