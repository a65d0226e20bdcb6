/*
 * Shows the sleep details panel by inflating its layout; it sets no data and holds no state.
 */
package com.quanomex.ihealth.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanomex.ihealth.R;

public class SleepDetailsFragment extends Fragment{

    public SleepDetailsFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sleep_details_layout,container,false);

        return rootView;
    }
}
