/*
 * Shows today's distance, step count, calories and step target in a four-cell grid, read from the
 * static MasterTabLayoutActivity.mSportDayData. onCreateView inflates the layout, binds the cell
 * views in init, then fills them in populateData, so init must run first because populateData uses
 * every bound field. When hosted by MasterTabLayoutActivity it registers a refresh callback that
 * re-runs populateData and then HealthFragment.updateLayout. Tapping the fourth cell opens the
 * target picker, which writes its choice straight into txtTargetValue.
 */
package com.quanomex.ihealth.Fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanomex.ihealth.Function.DisplayWheelPicker;
import com.quanomex.ihealth.MasterTabLayoutActivity;
import com.quanomex.ihealth.R;

import java.util.Objects;

public class StepsDetailsFragment extends Fragment {
    private View rootView;

    private LinearLayout llGrid4;
    private TextView txtTodayDistance, txtTodayDistanceValue, txtTodayDistanceUnit, txtTotalSteps, txtTotalStepsValue,
            txtCalories, txtCaloriesValue, txtCaloriesUnit,
            txtTarget, txtTargetValue;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.steps_details_fragment, container, false);

        // Binds the fields that populateData reads; calling populateData before this would hit
        // null views.
        init();
        populateData();

        // Only the main screen refreshes this panel after a sync; TabLayoutActivity shows it too.
        if (getActivity() instanceof MasterTabLayoutActivity)
        ((MasterTabLayoutActivity) Objects.requireNonNull(getActivity())).setFragmentRefreshListener(() -> {
            populateData();
            HealthFragment.updateLayout();
        });

        return rootView;
    }

    private void init() {
        llGrid4         = rootView.findViewById(R.id.llGrid4);
        // Cells 1 to 4 are distance, steps, calories and target; only cells 1 and 3 have a unit
        // view bound.
        txtTodayDistance      = rootView.findViewById(R.id.txtGrid1);
        txtTodayDistanceValue = rootView.findViewById(R.id.txtValue1);
        txtTodayDistanceUnit  = rootView.findViewById(R.id.txtUnit1);
        txtTotalSteps       = rootView.findViewById(R.id.txtGrid2);
        txtTotalStepsValue  = rootView.findViewById(R.id.txtValue2);
        txtCalories         = rootView.findViewById(R.id.txtGrid3);
        txtCaloriesValue    = rootView.findViewById(R.id.txtValue3);
        txtCaloriesUnit     = rootView.findViewById(R.id.txtUnit3);
        txtTarget           = rootView.findViewById(R.id.txtGrid4);
        txtTargetValue      = rootView.findViewById(R.id.txtValue4);
    }

    public void populateData() {
        // Set again on each refresh, replacing the earlier listener rather than adding a second
        // one.
        llGrid4.setOnClickListener(v -> DisplayWheelPicker.getTargetView(getContext(), txtTargetValue));

        txtTodayDistance.setText(R.string.today_distance);
        txtTodayDistanceUnit.setText(R.string.distance_unit);
        txtTodayDistanceUnit.setVisibility(View.VISIBLE);
        txtTotalSteps.setText(getString(R.string.steps));
        txtCalories.setText(R.string.Calories);
        txtCaloriesUnit.setText(R.string.calories_unit);
        txtCaloriesUnit.setVisibility(View.VISIBLE);
        txtTarget.setText(R.string.target);

        // With no day data the value views keep whatever text they already had, either from the
        // layout or from the previous refresh.
        if (MasterTabLayoutActivity.mSportDayData != null) {
            String distance = String.valueOf(MasterTabLayoutActivity.mSportDayData.getTotalDist());
            String steps    = String.valueOf(MasterTabLayoutActivity.mSportDayData.getTotalStep());
            String calories = String.valueOf(MasterTabLayoutActivity.mSportDayData.getTotalCaloric());
            String target   = String.valueOf(MasterTabLayoutActivity.mSportDayData.getTargetStep());

            txtTodayDistanceValue.setText(distance);
            txtTotalStepsValue.setText(steps);
            txtCaloriesValue.setText(calories);
            txtTargetValue.setText(target);
        }
    }
}
