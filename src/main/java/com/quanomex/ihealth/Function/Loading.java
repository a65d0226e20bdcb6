package com.quanomex.ihealth.Function;

import android.app.ProgressDialog;
import android.content.Context;

import com.quanomex.ihealth.R;

/**
 * A loading dialog with a wait message; the caller dismisses it (Back dismisses it too).
 */
public class Loading {

    private ProgressDialog dialog;

    public void showDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.show();
    }

    /**
     * Dismisses the dialog if it is still showing.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
