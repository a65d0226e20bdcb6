/*
 * Fills the details layout with a heart-rate view: three labelled cells for lowest, average and
 * highest, each with a heart-rate unit, plus a description line. The three values are fixed text
 * in the code and are not read from any measurement. The unit and description views are switched
 * to visible here.
 */
package com.quanomex.ihealth.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanomex.ihealth.R;

public class HeartRateDetailsFragment extends Fragment {


    public HeartRateDetailsFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details_layout,container,false);

        TextView txtGrid1 = rootView.findViewById(R.id.txtGrid1);
        txtGrid1.setText(R.string.heart_rate_low);

        TextView txtValue1 = rootView.findViewById(R.id.txtValue1);
        // A literal display value; the other two cells likewise use "99" and "102".
        txtValue1.setText("80");

        TextView txtUnit1 = rootView.findViewById(R.id.txtUnit1);
        txtUnit1.setText(R.string.heart_rate_unit);
        // Set to visible explicitly rather than relying on the layout's own setting.
        txtUnit1.setVisibility(View.VISIBLE);

        TextView txtGrid2 = rootView.findViewById(R.id.txtGrid2);
        txtGrid2.setText(R.string.heart_rate_avg);

        TextView txtValue2 = rootView.findViewById(R.id.txtValue2);
        txtValue2.setText("99");

        TextView txtUnit2 = rootView.findViewById(R.id.txtUnit2);
        txtUnit2.setText(R.string.heart_rate_unit);
        txtUnit2.setVisibility(View.VISIBLE);

        TextView txtGrid3 = rootView.findViewById(R.id.txtGrid3);
        txtGrid3.setText(R.string.heart_rate_highest);

        TextView txtValue3 = rootView.findViewById(R.id.txtValue3);
        txtValue3.setText("102");

        TextView txtUnit3 = rootView.findViewById(R.id.txtUnit3);
        txtUnit3.setText(R.string.heart_rate_unit);
        txtUnit3.setVisibility(View.VISIBLE);

        TextView txtDescriptionDetails = rootView.findViewById(R.id.txtDescriptionDetails);
        txtDescriptionDetails.setText(R.string.heart_rate_details_description);
        // The description is made visible in the same way as the unit labels.
        txtDescriptionDetails.setVisibility(View.VISIBLE);

        return rootView;
    }
}
