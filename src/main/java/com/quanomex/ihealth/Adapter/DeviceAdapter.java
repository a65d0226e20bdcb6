/*
 * Binds a list of scanned devices to list rows, showing each device's name, MAC and a
 * signal-strength icon picked from its RSSI. Rows are recycled: a new row is inflated only when no
 * old view is offered, and its child views are cached in a Holder kept as the view's tag.
 */
package com.quanomex.ihealth.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanomex.ihealth.Model.Holder;
import com.quanomex.ihealth.R;
import com.minozo.isportlibrary.entry.BaseDevice;

import java.util.List;

public class DeviceAdapter extends BaseAdapter{

    /**
     * The list is not copied, so getCount and getView read the caller's list as it stands at each
     * call.
     */
    List<BaseDevice> devices;
    Context context;

    LayoutInflater layoutInflater;

    public DeviceAdapter(List<BaseDevice> devices, Context context) {
        this.devices = devices;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the slot rather than the device when
        // the list order changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null){
            // Inflating with a null parent means the row's root layout params are not resolved
            // against the list.
            view = layoutInflater.inflate(R.layout.item_device,null);
            Holder holder = new Holder();
            holder.tvName = view.findViewById(R.id.tv_device_name);
            holder.tvMac = view.findViewById(R.id.tv_device_mac);
            holder.imgRssi = view.findViewById(R.id.img_device_rssi);
            view.setTag(holder);
        }

        // Reached for both new and recycled rows, so the tag must always hold the Holder set in
        // the branch above.
        Holder holder = (Holder) view.getTag();
        holder.tvName.setText(devices.get(i).getName());
        holder.tvMac.setText(devices.get(i).getMac());

        // Thresholds are checked top-down, so each branch covers one band: -68 fails the -67 test
        // but passes -70 and gets two bars, while -85 falls through to the zero-bar icon.
        int rssi = devices.get(i).getRssi();
        if(rssi >= -30) {
            holder.imgRssi.setImageResource(R.drawable.ic_signal_wifi_4_bar_24dp);
        }else if (rssi >= -67){
            holder.imgRssi.setImageResource(R.drawable.ic_signal_wifi_3_bar_24dp);
        }else if (rssi >= -70){
            holder.imgRssi.setImageResource(R.drawable.ic_signal_wifi_2_bar_24dp);
        }else if (rssi >= -80){
            holder.imgRssi.setImageResource(R.drawable.ic_signal_wifi_1_bar_24dp);
        }else{
            holder.imgRssi.setImageResource(R.drawable.ic_signal_wifi_0_bar_24dp);
        }

        return view;
    }
}
