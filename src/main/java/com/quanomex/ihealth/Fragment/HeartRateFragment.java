/*
 * Shows live heart rate from the connected band. While the page is resumed and the device reports
 * connectivity, the fragment registers itself with MainService as the heart listener, and it
 * clears that registration on pause. Readings arrive through onHeartChanged, are wrapped in a
 * Message and handed to a Handler, which writes the rate into txtHeartRate.
 */
package com.quanomex.ihealth.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quanomex.ihealth.Function.Connectivity;
import com.quanomex.ihealth.R;
import com.quanomex.ihealth.Service.MainService;
import com.quanomex.ihealth.Utils.Webservice;
import com.minozo.isportlibrary.entry.HeartData;
import com.minozo.isportlibrary.services.bleservice.OnHeartListener;

import java.util.List;

public class HeartRateFragment extends Fragment implements OnHeartListener {

    private View rootView;

    private SharedPreferences mSharedPreferences;

    private Webservice mWebService;

    private int countHeartRate = 0;

    private TextView txtHeartRate;
    private Button btnStartHeartRate;

    public HeartRateFragment(){}

    public HeartRateFragment newInstance(){
        HeartRateFragment heartRateFragment = new HeartRateFragment();
        return heartRateFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before init, which looks up txtHeartRate inside it.
        rootView = inflater.inflate(R.layout.heart_rate_layout,container,false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        init();



        return rootView;
   }


    private void init(){
        mSharedPreferences = getActivity().getSharedPreferences(getString(R.string.str_shared_pref_name), Context.MODE_PRIVATE);

        mWebService = new Webservice(getActivity());

        txtHeartRate = rootView.findViewById(R.id.txtHeartRate);
    }

    public void onResume() {
        super.onResume();

        // Registration happens only when Connectivity reports a connection; otherwise no readings
        // reach this page.
        boolean isConnected = Connectivity.isConnected(getContext());


        if(isConnected) {
            // Registers this fragment so that its onHeartChanged receives readings.
            MainService.getInstance(getContext()).setHeartListener(this);
        }
    }

    /** Stops the readings to this page until onResume registers it again. */
    @Override
    public void onPause() {
        super.onPause();
        if (Connectivity.isConnected(getContext())) {
            MainService.getInstance(getContext()).setHeartListener(null);
        }
    }

    // Updates the heart rate text on the main thread
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        // Runs on the looper of the thread that constructed the fragment, which the Handler
        // captured at field initialization. The sender only puts HeartData in obj, so the cast
        // holds, and msg.what is not checked.
        public void handleMessage(android.os.Message msg) {
            HeartData heartData = (HeartData) msg.obj;

            // Concatenating with an empty string makes the rate a String before it is shown.
            txtHeartRate.setText(""+heartData.getHeartRate());

            System.out.println("heart data: "+ heartData.getHeartRate());
        }

    };


    @Override
    public void onHeartChanged(HeartData heartData) {
        // obtain reuses a pooled Message rather than allocating a new one.
        Message msg = Message.obtain();
        msg.obj = heartData;
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * History batches are not shown on this page.
     */
    @Override
    public void onHistHeartData(List<HeartData> list) {

    }
}
