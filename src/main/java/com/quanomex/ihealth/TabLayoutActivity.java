/*
 * Hosts a ViewPager of four untitled tabs, bound to a SmartTabLayout strip. Below it, frame_layout
 * shows a detail fragment. init puts the steps fragment there at start, because the page listener
 * is attached after setCurrentItem(0) and so does not fire for the first page. Each later page
 * selection replaces the fragment: page 0 shows steps and every other page shows heart rate.
 */
package com.quanomex.ihealth;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quanomex.ihealth.Adapter.TabAdapter;
import com.quanomex.ihealth.Fragment.HeartRateDetailsFragment;
import com.quanomex.ihealth.Fragment.StepsDetailsFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class TabLayoutActivity extends AppCompatActivity {


    /**
     * Reassigned on every page change. Each commit uses a new transaction, since a transaction
     * cannot be committed twice.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_layout_activity);

        // Four empty titles are passed to TabAdapter.
        String[] titles = {"", "", "", ""};
        TabAdapter tabAdapter = new TabAdapter(this, getSupportFragmentManager(), titles);
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(tabAdapter);
        viewPager.setCurrentItem(0);
        SmartTabLayout viewPagerTab = findViewById(R.id.tabs);
        viewPagerTab.setViewPager(viewPager);

        init();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Toast.makeText(TabLayoutActivity.this, "position: " + position, Toast.LENGTH_SHORT).show();
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // For example, selecting position 2 or 3 falls through to the else branch and also
                // shows the heart-rate fragment.
                if (position == 0) {
                    fragmentTransaction.replace(R.id.frame_layout, new StepsDetailsFragment());
                } else if (position == 1) {
                    fragmentTransaction.replace(R.id.frame_layout, new HeartRateDetailsFragment());
                } else {
                    fragmentTransaction.replace(R.id.frame_layout, new HeartRateDetailsFragment());
                }
                // replace removes whatever fragment was in frame_layout before adding the new one,
                // so only one detail fragment is shown at a time.
                fragmentTransaction.commit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Places the initial steps fragment, which the page listener never supplies for the first
     * page.
     */
    private void init() {

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, new StepsDetailsFragment());
        fragmentTransaction.commit();
    }
}
