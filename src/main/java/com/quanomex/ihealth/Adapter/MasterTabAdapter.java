/*
 * Supplies the fragments for the app's top-level tabs: health, profile, settings and about. Titles
 * come from the caller's array, whose length also sets the page count, and a page is built only
 * while the shared-preferences entry "user_id" is empty or absent.
 */
package com.quanomex.ihealth.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quanomex.ihealth.Fragment.AboutUsFragment;
import com.quanomex.ihealth.Fragment.HealthFragment;
import com.quanomex.ihealth.Fragment.ProfileFragment;
import com.quanomex.ihealth.Fragment.SettingsFragment;
import com.quanomex.ihealth.R;

public class MasterTabAdapter extends FragmentPagerAdapter {

    private String[] title;
    /**
     * Opened once in the constructor from the file named by str_shared_pref_name.
     */
    private SharedPreferences mSharedPreferences;

    public MasterTabAdapter(Context context, FragmentManager fm, String[] title) {
        super(fm);
        this.title = title;
        mSharedPreferences = context.getSharedPreferences(context.getString(R.string.str_shared_pref_name), Context.MODE_PRIVATE);
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        System.out.println("master tab position: " + position);

        // Read on every call, so a change to user_id affects pages created later; a missing key
        // yields the empty default.
        String userId = mSharedPreferences.getString("user_id", "");



        if(userId.length() <= 0) {
            // Positions above 3 fall back to a new health page.
            switch (position) {
                case 0:
                    fragment = new HealthFragment().newInstance();
                    break;
                case 1:
                    fragment = new ProfileFragment().newInstance();
                    break;
                case 2:
                    fragment = new SettingsFragment().newInstance();
                    break;
                case 3:
                    fragment = new AboutUsFragment().newInstance();
                    break;
                default:
                    fragment = new HealthFragment().newInstance();
                    break;
            }
        }

        return  fragment;
    }

    @Override
    public int getCount() {
        // If title has more than four entries, the extra positions reuse the health page through
        // the default case.
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be below title.length; ViewPager only asks for positions under
        // getCount.
        return title[position];
    }

}
