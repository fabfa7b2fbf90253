package com.opera.mini.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataSettingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This only reacts when a Browser instance exists. It only ever marks data as unavailable
        // and never sets it back to available.
        if (Browser.instance != null) {
            if (!Browser.instance.isDataEnabled())
                AndroidNativeImage.setDataAvailable(false);
        }
    }

}
