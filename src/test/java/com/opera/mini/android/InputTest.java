/*
 * These tests serve a plain "Hello" page, start the browser with multitouch reported, then send
 * synthetic keys, touches, trackball moves, layouts and broadcasts through the activity. Each
 * check reads the VM's recorded events, mostly through last(), which also asserts that exactly one
 * was recorded. The tests share static state in LogicalDocument and AndroidNativeImage. The
 * teardown turns data availability back on, because one test switches it off.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.LogicalDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import proxy.ProxyServer;
import unnamed.BrowserResultReceiver;

/** Keys, touch, trackball and layout on MiniView; the receivers; the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private ProxyServer server;
    private Browser browser;
    private MiniView view;
    private BreamVM vm;

    @Before
    public void startBrowser() throws Exception {
        server = Launch.serve("Hello");
        // Set before Launch.start, so the activity sees the feature when it is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        browser = Launch.start(server.getPort(), "http://localhost/page.txt");
        view = MiniView.instance;
        vm = LogicalDocument.vm;
        vm.events.clear();
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Without this, a test that turned mobile data off would make later loads fail.
        AndroidNativeImage.setDataAvailable(true);
    }

    /**
     * Requires exactly one event and removes it, leaving the list empty for the next check.
     */
    private BreamVM.Event last() {
        assertEquals(1, vm.events.size());
        BreamVM.Event e = vm.events.remove(0);
        assertTrue(vm.events.isEmpty());
        return e;
    }

    /**
     * Down time 100 and event time 200; the 200 reappears in the event's values.
     */
    private static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(100, 200, action, code, repeat);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Event time 300 and meta state 0; the 300 is the third touch value.
        return MotionEvent.obtain(100, 300, action, x, y, 0);
    }

    /** Dispatches a touch event at view coordinates to the activity, as the window would. */
    private boolean touchView(int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return browser.dispatchTouchEvent(touch(action, x + at[0], y + at[1]));
    }

    @Test
    public void keysReachTheVm() {
        assertTrue(view.isInTouchMode() && view.isFocused());
        assertTrue(browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8, 0)));
        BreamVM.Event down = last();
        assertEquals(43, down.code);
        // Key down becomes event 43, key up becomes event 44, and both carry the 200 event time.
        assertArrayEquals(new Object[] {56, 0, KeyEvent.KEYCODE_8, 8, "8", 200, "8"}, down.values);
        assertTrue(browser.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0)));
        BreamVM.Event up = last();
        assertEquals(44, up.code);
        assertArrayEquals(new Object[] {2, KeyEvent.KEYCODE_DPAD_LEFT, 200}, up.values);
        assertEquals(8, AndroidNativeImage.inputType);

        // The fourth value is not the digit itself for every key: 6, 2 and 4 give 10, 7 and 9,
        // while 8 gave 8.
        for (int code : new int[] {KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4}) {
            browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, 0));
        }
        assertEquals(10, vm.events.get(0).values[3]);
        assertEquals(7, vm.events.get(1).values[3]);
        assertEquals(9, vm.events.get(2).values[3]);
        vm.events.clear();

        // Volume and camera keys and repeated menu and center presses record nothing. The repeats
        // are still reported as handled.
        browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        browser.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA, 0));
        assertTrue(browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1)));
        assertTrue(browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 2)));
        assertTrue(vm.events.isEmpty());

        assertFalse(LogicalDocument.currentPage.backPressed);
        // Back down sets backPressed and sends -5; back up must not finish the activity.
        browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(LogicalDocument.currentPage.backPressed);
        assertEquals(-5, last().values[0]);
        browser.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void touchReachesTheVm() {
        // Down, move and up map to codes 45, 47 and 46. Their values are x, y, event time and
        // pointer id.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] codes = {45, 47, 46};
        for (int i = 0; i < 3; i++) {
            assertTrue(touchView(actions[i], 10, 20 + i));
            BreamVM.Event e = last();
            assertEquals(codes[i], e.code);
            assertArrayEquals(new Object[] {10, 20 + i, 300, 0}, e.values);
        }
        assertTrue(touchView(MotionEvent.ACTION_DOWN, 10, 20));
        vm.events.clear();
        // A cancel reaches the VM as nothing at all.
        touchView(MotionEvent.ACTION_CANCEL, 1, 1);
        assertTrue(vm.events.isEmpty());

        // The second pointer goes to the view's own dispatch: Robolectric's window splits it into a
        // cancel and a new down, which Android's does not.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = 50;
        coords[1].y = 60;
        // Pointer index 1 goes down with id 1 at 50, 60 and is reported as another down carrying
        // that id.
        MotionEvent second = MotionEvent.obtain(100, 400, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        assertTrue(view.dispatchTouchEvent(second));
        BreamVM.Event e = last();
        assertEquals(45, e.code);
        assertArrayEquals(new Object[] {50, 60, 400, 1}, e.values);

        // While the VM is not started, touch, key and trackball input all record nothing, though
        // touch is still reported as handled. The finally block restores the flag for later tests.
        LogicalDocument.started = false;
        try {
            assertTrue(touchView(MotionEvent.ACTION_DOWN, 1, 1));
            browser.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
            browser.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
            browser.dispatchTrackballEvent(touch(MotionEvent.ACTION_MOVE, 1, 1));
            assertTrue(vm.events.isEmpty());
        } finally {
            LogicalDocument.started = true;
        }
    }

    @Test
    public void trackballMovesReachTheVm() {
        // Move event 51 carries the event time as a long.
        assertTrue(browser.dispatchTrackballEvent(touch(MotionEvent.ACTION_MOVE, 3, -2)));
        BreamVM.Event e = last();
        assertEquals(51, e.code);
        assertArrayEquals(new Object[] {3, -2, 300L, 4}, e.values);
        browser.dispatchTrackballEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        assertTrue(vm.events.isEmpty());

        // left and up: a smaller move slows down, and moves in one millisecond stay bounded
        browser.dispatchTrackballEvent(touch(MotionEvent.ACTION_MOVE, -3, 3));
        browser.dispatchTrackballEvent(touch(MotionEvent.ACTION_MOVE, -1, -3));
        browser.dispatchTrackballEvent(touch(MotionEvent.ACTION_MOVE, -1, -1));
        assertEquals(-1, vm.events.get(1).values[0]);
        assertEquals(-1, vm.events.get(2).values[1]);
        assertTrue((Integer) vm.events.get(2).values[0] >= -81);
    }

    @Test
    public void layoutReportsTrackSizeAndState() {
        // Screen memory is in KiB, at 3 bytes per pixel. The image cache gets two thirds of the
        // rest of total memory, in KiB: (total - screen * 1024) * 2 / 3072.
        int screen = MiniView.getTrackWidth() * MiniView.getTrackHeight() * 3 >> 10;
        assertTrue(screen > 0);
        assertEquals(screen, AndroidNativeImage.screenMemory);
        assertEquals((AndroidUtils.totalMemory - (screen << 10)) * 2 / 3072, AndroidNativeImage.imageCacheSize);

        view.layout(0, 0, 320, 400);
        assertEquals(400, MiniView.getTrackHeight());
        assertEquals(320 * 400 * 3 >> 10, AndroidNativeImage.screenMemory);
        // 480 * 800 * 3 = 1152000 bytes, and 1152000 >> 10 = 1125.
        browser.application.updateMemoryLimits(480, 800);
        assertEquals(1125, AndroidNativeImage.screenMemory);

        vm.events.clear();
        // A layout shorter than the earlier 400 sets view state 100 and sends event 21.
        view.updateLayout(320, 300, 320, 400);
        assertEquals(100, view.state);
        assertEquals(21, last().code);
    }

    @Test
    public void mobileDataFollowsTheSetting() throws Exception {
        // With mobile_data at 0 the broadcast marks data unavailable and a load fails; at 1 it
        // loads again.
        Settings.Global.putInt(browser.getContentResolver(), "mobile_data", 0);
        browser.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertFalse(AndroidNativeImage.dataAvailable);
        Launch.start(server.getPort(), "http://localhost/page.txt");
        assertEquals(7, LogicalDocument.currentPage.state);

        Settings.Global.putInt(browser.getContentResolver(), "mobile_data", 1);
        browser.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        Launch.start(server.getPort(), "http://localhost/page.txt");
        assertEquals(5, LogicalDocument.currentPage.state);
    }

    @Test
    public void installReferrerReachesAnalytics() {
        int calls = Analytics.calls;
        // One referrer broadcast makes exactly one more Analytics call.
        browser.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        ShadowLooper.idleMainLooper();
        assertEquals(calls + 1, Analytics.calls);
    }

    @Test
    public void keyboardResultSetsTheFlag() {
        browser.keyboardHidden = false;
        // After showing and hiding, the flag is checked only once the main looper has run.
        browser.showKeyboard(true);
        browser.showKeyboard(false);
        ShadowLooper.idleMainLooper();
        assertTrue(browser.keyboardHidden);
        // With a null handler, send runs onReceiveResult at once. RESULT_SHOWN clears the flag;
        // any other code, such as 42, leaves it as it was.
        ResultReceiver receiver = new BrowserResultReceiver(null);
        receiver.send(InputMethodManager.RESULT_SHOWN, null);
        assertFalse(browser.keyboardHidden);
        receiver.send(42, null);
        assertFalse(browser.keyboardHidden);
    }
}
