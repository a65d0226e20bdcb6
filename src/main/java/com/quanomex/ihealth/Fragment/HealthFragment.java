/*
 * Hosts the health dashboard: a two-page pager for steps and heart rate, a FitChart ring, a
 * last-sync date, and a frame showing the details panel that matches the current page. The chart,
 * date view and selected page live in static fields so that the static updateLayout can be called
 * from elsewhere. Because updateLayout reads mFitChart and txtLastSyncDate, init must have run in
 * a created view first. Step data comes from MasterTabLayoutActivity.mSportDayData; while it is
 * null, the chart and date are left as they are. A page change swaps the details fragment and sets
 * mainFragmentPosition before redrawing.
 */
package com.quanomex.ihealth.Fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanomex.ihealth.Adapter.TabAdapter;
import com.quanomex.ihealth.MasterTabLayoutActivity;
import com.quanomex.ihealth.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.txusballesteros.widgets.FitChart;

import java.text.ParseException;

public class HealthFragment extends Fragment {

    private View rootView;

    private ViewPager mViewPager;
    private SmartTabLayout mTabLayout;

    /**
     * Static, so it points at the view of the most recently created instance.
     */
    private static TextView txtLastSyncDate;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    public static FitChart mFitChart;

    /**
     * 0 for steps and 1 for heart rate; updateLayout reads it to choose what the chart shows.
     */
    public static int mainFragmentPosition;

    public HealthFragment(){

    }

    public HealthFragment newInstance(){
        return new HealthFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_layout_activity,container,false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run first, because it binds the views that the adapter setup and updateLayout below
        // use.
        init();

        if(getActivity().isFinishing()){
            MasterTabLayoutActivity.changeSyncIcon(getContext());
        }

        // Only the length matters here: it sets TabAdapter's page count to two, and the titles
        // stay null.
        String[] strings = new String[2];
        TabAdapter mTabAdapter = new TabAdapter(getContext(),getChildFragmentManager(),strings);
        mViewPager.setAdapter(mTabAdapter);
        mViewPager.setCurrentItem(0);
        mTabLayout.setViewPager(mViewPager);
        // Draws the chart for whatever page mainFragmentPosition holds, which may be left over
        // from an earlier instance because the field is static.
        updateLayout();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection starts a new transaction on the child manager, which replaces the
                // frame's current details panel.
                fragmentManager = getChildFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();

                // The position field is updated before updateLayout so the chart reflects the
                // newly selected page.
                if (position == 0) {
                    fragmentTransaction.replace(R.id.frame_layout, new StepsDetailsFragment());
                    mainFragmentPosition = 0;

                    updateLayout();

                }else if (position == 1) {

                    fragmentTransaction.replace(R.id.frame_layout, new HeartRateDetailsFragment());
                    mainFragmentPosition = 1;

                    updateLayout();

                }

                // Positions other than 0 and 1 commit an empty transaction.
                fragmentTransaction.commit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;

    }

    public static void updateLayout(){

        // On the steps page the ring is scaled from 0 to the target, so 4000 steps against a
        // target of 8000 sit midway on the scale. Any other page clears the ring to zero.
        if(mainFragmentPosition == 0){
            if (MasterTabLayoutActivity.mSportDayData != null) {

                int totalSteps = MasterTabLayoutActivity.mSportDayData.getTotalStep();
                int targetSteps = MasterTabLayoutActivity.mSportDayData.getTargetStep();
                System.out.println("total steps: " + totalSteps + " targetSteps: " + targetSteps);

                mFitChart.setMinValue(0.0f);
                mFitChart.setMaxValue(targetSteps);
                mFitChart.setValue(totalSteps);
            }
        }else{
            mFitChart.setValue(0.0f);
        }



        // Runs in both branches, so the date also refreshes on the heart rate page.
        dateSync();
    }

    private static void dateSync(){

        // Without data, the date view keeps its current text and visibility.
        if (MasterTabLayoutActivity.mSportDayData != null) {

            // Parses the stored day as year-month-day and reformats it as a short weekday, month
            // and day, using the default locale for the names.
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd");
            java.util.Date date = null;
            try {
                date = dateFormat.parse(MasterTabLayoutActivity.mSportDayData.getDateString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            java.text.SimpleDateFormat formDate = new java.text.SimpleDateFormat(
                    "EEE, MMM dd");
            String dateString = formDate.format(date);


            txtLastSyncDate.setText(dateString);
            txtLastSyncDate.setVisibility(View.VISIBLE);
        }

    }

    private void init(){
        mViewPager = rootView.findViewById(R.id.container);
        mTabLayout = rootView.findViewById(R.id.tabs);
        txtLastSyncDate = rootView.findViewById(R.id.txtLastSyncDate);
        mFitChart = rootView.findViewById(R.id.fitChart);
        // The ring starts empty until updateLayout has data to show.
        mFitChart.setValue(0.0f);

        fragmentManager = getChildFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // The steps details panel is shown first, matching page 0, which onCreateView sets as the
        // current item.
        fragmentTransaction.replace(R.id.frame_layout,new StepsDetailsFragment());
        fragmentTransaction.commit();
    }
}
