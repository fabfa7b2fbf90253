package com.opera.mini.android;

/** Stand-in for the analytics service behind GoogleAnalyticsReceiver: it only counts the calls. */
public final class Analytics {
    public static int calls;

    private Analytics() {
    }

    public static synchronized void trackInstall() {
        calls++;
    }
}
