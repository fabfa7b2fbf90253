package com.opera.mini.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import com.opera.mini.generic.LogicalDocument;

/** Passes the events of a second pointer to the VM as touch events. */
public class MultiTouchAdapter {
    /** Null where the device has no multi-touch. */
    public static MultiTouchAdapter create(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                ? new MultiTouchAdapter() : null;
    }

    /** Down, up and move of a second pointer as events 45, 46 and 47; false for single-pointer events. */
    public boolean onTouchEvent(MotionEvent me) {
        // Single-pointer events are left to the caller's own handling.
        if (me.getPointerCount() < 2) {
            return false;
        }
        int index = me.getActionIndex();
        int eventType;
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                eventType = 45;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                eventType = 46;
                break;
            case MotionEvent.ACTION_MOVE:
                eventType = 47;
                // A move has no action index and carries every pointer; the second pointer, index
                // 1, is reported.
                index = 1;
                break;
            default:
                return false;
        }
        LogicalDocument.vm.beginEvent();
        // Pushed in argument order: x, y, time, pointer index.
        LogicalDocument.vm.ipush((int) me.getX(index));
        LogicalDocument.vm.ipush((int) me.getY(index));
        // Milliseconds since boot, cut to int.
        LogicalDocument.vm.ipush((int) me.getEventTime());
        LogicalDocument.vm.ipush(index);
        LogicalDocument.vm.endEvent(eventType);
        return true;
    }
}
