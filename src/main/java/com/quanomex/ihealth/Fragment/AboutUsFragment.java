/*
 * Shows an about page whose description line is the layout's own text followed by the app name
 * and, when the package lookup succeeds, " Version " and the installed version name. The page also
 * locks the host activity to portrait.
 */
package com.quanomex.ihealth.Fragment;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanomex.ihealth.R;

public class AboutUsFragment extends Fragment{

    private View rootView;

    public AboutUsFragment(){

    }

    /**
     * Called on a throwaway instance; it ignores that instance and returns a new one with no
     * arguments.
     */
    public AboutUsFragment newInstance(){
        AboutUsFragment aboutUsFragment = new AboutUsFragment();

        return aboutUsFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.about_us_layout,container,false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String appName = getString(R.string.app_name);

        TextView txtAppsDescription = rootView.findViewById(R.id.txtAppsDescription);
        // append keeps any text the layout already holds in front of the name.
        txtAppsDescription.append(appName);

        String versionName = null;

        // Both appends sit inside the try, so a failed lookup leaves only the app name added.
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),0).versionName;
            txtAppsDescription.append(" Version ");
            txtAppsDescription.append(""+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return rootView;
    }
}
