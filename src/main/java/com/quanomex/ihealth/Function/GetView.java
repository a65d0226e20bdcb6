package com.quanomex.ihealth.Function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanomex.ihealth.R;

public class GetView {
    /**
     * Returns the dialog without showing it, so the caller must call show(). The curved background
     * is applied to the passed view.
     */
    public static AlertDialog getAlertDialog(Context context, View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        AlertDialog ad = alert.create();

        view.setBackgroundResource(R.drawable.wheelpicker_curve_bg);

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

        return ad;
    }

    /**
     * Display a thin box input to retrieve value (for Email, User Name, Password).
     *
     * @param context            Self activity.
     * @param txtDisplayValue    TextView placeholder to display the value entered by the user.
     * @param whichTxtFlag       To determine which text the method calls.
     */
    public static void showInputDialog(Context context, TextView txtDisplayValue, int whichTxtFlag) {

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.layout_input_username);
        dialog.findViewById(R.id.txtTitle);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView txtView = dialog.findViewById(R.id.txtTitle);
        EditText insertValue = dialog.findViewById(R.id.edtName);

        insertValue.setHint(txtDisplayValue.getText());
        insertValue.setHint("Sila Masukkan Kata Laluan");

        if (whichTxtFlag == 1) {
            txtView.setText("Email Pengguna");
            insertValue.setHint("Sila Masukkan Email Anda");
        } else if (whichTxtFlag == 2) {
            txtView.setText("Nama Pengguna");
            insertValue.setHint("Sila Masukkan Nama Anda");
        } else if (whichTxtFlag == 3) {
            txtView.setText("Kata Laluan");
            // A variation flag has no effect without a class, so TYPE_CLASS_TEXT is needed for the
            // text to be masked.
            insertValue.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            insertValue.setHint("Sila Masukkan Kata Laluan");
        }

        // Declare button
        Button btnYes = dialog.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(view -> {
            // Copies the entry as typed, including empty text, without any validation. Cancelling
            // leaves txtDisplayValue unchanged.
            txtDisplayValue.setText(insertValue.getText());
            dialog.dismiss();
        });

        // To close the alert box
        Button btnNo = dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(view -> dialog.dismiss());

        // show alert box
        dialog.show();
    }


}
