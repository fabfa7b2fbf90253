package com.opera.mini.android;

/** Stand-in for the analytics service behind GoogleAnalyticsReceiver: it only counts the calls. */
public final class al {
    public static int calls;

    private al() {
    }

    public static synchronized void I() {
        calls++;
    }
}
