package com.quanomex.ihealth.Utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Tells whether the phone has a network to send requests on.
 */
public class NetworkCheck {
    private Context mContext;

    public NetworkCheck(Context context) {
        mContext = context;
    }

    /**
     * True when the active network is connected. The exceptions are declared for the callers,
     * which catch them around the request they start.
     */
    public boolean isNetworkConnected() throws SocketTimeoutException, SocketException, NetworkErrorException {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
