/*
 * Shows and edits the signed-in user's profile, which is held in MasterTabLayoutActivity.user: the
 * name through a dialog, the gender through a spinner, and height and weight through a wheel
 * picker. Each name or gender change is written back by serializing the whole user object to JSON
 * with Gson and storing it in MasterTabLayoutActivity.mPrefs. onCreateView must run init before
 * hideUnusedView and populateData, because those read the fields init binds. Logout clears the
 * app's shared-preferences file and moves to the login screen.
 */
package com.quanomex.ihealth.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quanomex.ihealth.Function.DisplayWheelPicker;
import com.quanomex.ihealth.LoginActivity;
import com.quanomex.ihealth.MasterTabLayoutActivity;
import com.quanomex.ihealth.R;

public class ProfileFragment extends Fragment{

    private View rootView;

    private RelativeLayout rlName;
    private TextView txtName;
    private RelativeLayout rlHeight;
    private TextView txtHeight;
    private RelativeLayout rlWeight;
    private TextView txtWeight;
    private RelativeLayout rlGender;
    private Spinner spinnerGender;

    public ProfileFragment(){}

    public ProfileFragment newInstance(){
        ProfileFragment profileFragment = new ProfileFragment();

        return profileFragment;
    }

    /**
     * Spinner entries; a stored gender is selected only if it equals one of these strings exactly.
     */
    private String[] gender = {"Lelaki","Perempuan"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_layout,container,false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        init();

        hideUnusedView();

        populateData();

        // Builds a fresh dialog on every tap, so text typed into a dismissed dialog is not kept.
        rlName.setOnClickListener(view -> {

            Dialog dialogUsername = new Dialog(getContext());
            dialogUsername.setContentView(R.layout.layout_input_username);

            TextView txtTitle = dialogUsername.findViewById(R.id.txtTitle);

            dialogUsername.show();

            EditText edtName = dialogUsername.findViewById(R.id.edtName);

            if(txtName.getText() != null){
                // The current name appears only as a hint, so the input field itself starts empty.
                edtName.setHint(txtName.getText());
            }

            Button btnYes = dialogUsername.findViewById(R.id.btnYes);
            btnYes.setOnClickListener(view1 -> {

                // Confirming with an empty field sets the name to an empty string.
                txtName.setText(edtName.getText());

                // The in-memory user is changed first and then persisted, so the saved JSON
                // contains the new name.
                MasterTabLayoutActivity.user.setUsername(edtName.getText().toString());
                updateSharedPreferences();

                dialogUsername.dismiss();
            });

            Button btnNo = dialogUsername.findViewById(R.id.btnNo);
            btnNo.setOnClickListener(view1 -> dialogUsername.dismiss());

            dialogUsername.show();

        });

        // This adapter replaces the one set in init, and it is the one the listener reads chosen
        // values from.
        ArrayAdapter<String> spin_adapter = new ArrayAdapter<String>(getContext(),R.layout.layout_spinner_item, gender);
        spinnerGender.setAdapter(spin_adapter);

        String genderSelect = MasterTabLayoutActivity.user.getGender();

        System.out.println("gender select: "+genderSelect);

        // Stops at the first match; with no match, the spinner keeps its first entry.
        for(int i=0;i<spinnerGender.getCount();i++){
            if(genderSelect.equals(spinnerGender.getItemAtPosition(i).toString())){
                spinnerGender.setSelection(i);
                break;
            }
        }

        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the displayed string itself, so the saved values are these literals.
                MasterTabLayoutActivity.user.setGender(spin_adapter.getItem(i));
                updateSharedPreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Hands the picker the unit text, the view to update and the preferences, along with two
        // fixed numeric arguments.
        rlHeight.setOnClickListener(view -> DisplayWheelPicker.getWheelPicker(getContext(),"cm",0,9,txtHeight, MasterTabLayoutActivity.mPrefs));

        rlWeight.setOnClickListener(view -> DisplayWheelPicker.getWheelPicker(getContext(),"kg",0,9,txtWeight,MasterTabLayoutActivity.mPrefs));

        rootView.findViewById(R.id.llLogout).setOnClickListener(view -> {

            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(getString(R.string.str_shared_pref_name), Context.MODE_PRIVATE);
            // clear removes every key in that file, including user_id; apply writes the change
            // asynchronously.
            mSharedPreferences.edit().clear().apply();

            Intent intent = new Intent(getActivity(),LoginActivity.class);
            startActivity(intent);
            // Finishing the host activity keeps back navigation from returning to the profile
            // after logout.
            getActivity().finish();
        });

        return rootView;
    }

    private void hideUnusedView(){
        RelativeLayout rlEmail = rootView.findViewById(R.id.rlEmail);
        rlEmail.setVisibility(View.GONE);

        RelativeLayout rlPassword = rootView.findViewById(R.id.rlPassword);
        rlPassword.setVisibility(View.GONE);

        RelativeLayout rlConfirmPassword = rootView.findViewById(R.id.rlConfirmPassword);
        rlConfirmPassword.setVisibility(View.GONE);
    }

    private void populateData(){
        txtName.setText(MasterTabLayoutActivity.user.getUsername());
        // Shows the stored height followed by a space and the unit string, so a height of 170
        // gives "170 " followed by the unit text.
        txtHeight.setText(MasterTabLayoutActivity.user.getHeight()+" "+getString(R.string.height_unit));
        txtWeight.setText(MasterTabLayoutActivity.user.getWeight() + " "+getString(R.string.weight_unit));
    }

    private void updateSharedPreferences(){
        // Overwrites the whole saved user under str_shared_pref_user, not just the changed field.
        SharedPreferences.Editor edit = MasterTabLayoutActivity.mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(MasterTabLayoutActivity.user);
        edit.putString(getString(R.string.str_shared_pref_user),json);
        edit.apply();
    }

    private void init(){
        rlName = rootView.findViewById(R.id.rlName);
        txtName = rootView.findViewById(R.id.txtName);

        rlGender = rootView.findViewById(R.id.rlGender);
        spinnerGender = rootView.findViewById(R.id.spinnerGender);

        // Set here so the spinner has entries as soon as the views are bound.
        ArrayAdapter<String> spin_adapter = new ArrayAdapter<String>(getContext(),R.layout.layout_spinner_item, gender);
        spinnerGender.setAdapter(spin_adapter);

        rlHeight = rootView.findViewById(R.id.rlHeight);
        txtHeight = rootView.findViewById(R.id.txtHeight);

        rlWeight = rootView.findViewById(R.id.rlWeight);
        txtWeight = rootView.findViewById(R.id.txtWeight);


    }

}
