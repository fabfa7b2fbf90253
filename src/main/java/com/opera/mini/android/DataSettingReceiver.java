package com.opera.mini.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataSettingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This only reacts when a Browser instance exists. Data is available while the mobile data
        // setting is on.
        if (Browser.instance != null) {
            AndroidNativeImage.setDataAvailable(Browser.instance.isDataEnabled());
        }
    }

}
