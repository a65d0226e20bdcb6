/*
 * Supplies the two inner pages of the health screen, steps and heart rate, with the titles and
 * page count taken from the caller's array. Like the master tab adapter, it builds a page only
 * while the stored user_id is empty.
 */
package com.quanomex.ihealth.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quanomex.ihealth.Fragment.HeartRateFragment;
import com.quanomex.ihealth.Fragment.StepsFragment;
import com.quanomex.ihealth.R;

public class TabAdapter extends FragmentPagerAdapter {
    private String[] title;
    private SharedPreferences mSharedPreferences;

    public TabAdapter(Context context, FragmentManager fm, String[] title) {
        super(fm);
        this.title = title;

        mSharedPreferences = context.getSharedPreferences(context.getString(R.string.str_shared_pref_name), Context.MODE_PRIVATE);
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        // The empty default makes a missing key behave the same as a blank id.
        String userId = mSharedPreferences.getString("user_id", "");

        if(userId.length() <= 0) {
            // Position 1 is heart rate; position 0 and any other position give steps.
            switch (position){
                case 0:
                    fragment = new StepsFragment().newInstance();
                    break;
                case 1:
                    fragment = new HeartRateFragment().newInstance();
                    break;
                default:
                    fragment = new StepsFragment().newInstance();
                    break;
            }
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // HealthFragment passes a two-slot array, which matches the two distinct pages here.
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }
}
