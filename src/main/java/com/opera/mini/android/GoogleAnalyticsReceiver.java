package com.opera.mini.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class GoogleAnalyticsReceiver extends BroadcastReceiver {

	// Hands every received broadcast on to Analytics.trackInstall().
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Neither context nor intent is passed on, so every broadcast triggers the same call.
		Analytics.trackInstall();
	}
}
