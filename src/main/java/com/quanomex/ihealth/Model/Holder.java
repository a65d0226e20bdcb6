package com.quanomex.ihealth.Model;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one device row in DeviceAdapter, kept in the row's tag.
 */
public class Holder {
    public TextView tvName;
    public TextView tvMac;
    public ImageView imgRssi;
}
