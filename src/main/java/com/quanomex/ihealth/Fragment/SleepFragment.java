/*
 * Shows the sleep page by inflating its layout and locking the host activity to portrait when the
 * view is created. newInstance returns a fresh instance with no arguments.
 */
package com.quanomex.ihealth.Fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanomex.ihealth.R;

public class SleepFragment extends Fragment {


    private View rootView;

    public SleepFragment(){

    }

    public SleepFragment newInstance(){
        SleepFragment sleepFragment = new SleepFragment();

        return sleepFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep_layout,container,false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return rootView;
    }
}
