package com.quanomex.ihealth.Utils;

import android.content.Context;
import android.widget.Toast;

public class ErrorMessage {

    private Context mContext;

    public ErrorMessage(Context context){
        mContext = context;
    }

    /**
     * Show a toast
     * @param message text to show
     * @param duration "short" for a short toast, anything else for a long one
     */
    public void showToast(String message, String duration) throws Exception {
        // Matching ignores case, so "SHORT" also gives a short toast; a null duration throws
        // before any toast is shown.
        if(duration.equalsIgnoreCase("short")){
            // Prefixing "" makes a null message show as the text "null".
            Toast.makeText(mContext,""+message, Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(mContext,""+message, Toast.LENGTH_LONG).show();
        }

    }
}
