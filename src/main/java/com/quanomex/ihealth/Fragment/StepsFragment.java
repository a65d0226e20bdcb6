/*
 * Inflates the steps layout and locks the hosting activity to portrait; the orientation request
 * stays on the activity after this fragment leaves.
 */
package com.quanomex.ihealth.Fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanomex.ihealth.R;

public class StepsFragment extends Fragment {
    private View rootView;

    /**
     * An instance method, so a caller needs an existing StepsFragment to get a new, argument-free
     * one.
     */
    public StepsFragment newInstance() {
        return new StepsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.steps_layout, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
