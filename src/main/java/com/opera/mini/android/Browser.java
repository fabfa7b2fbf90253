/*
 * Starts the browser as an Android Activity. onCreate records the device figures in AndroidUtils,
 * creates the font and the application object, and shows the layout. Once the view reports that it
 * is ready, onViewReady starts the application, opens the first page and hands it to a worker
 * thread. Pause and resume are passed on to MiniView.
 */
package com.opera.mini.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.opera.mini.generic.LogicalDocument;

import unnamed.BrowserResultReceiver;
import unnamed.Connection;
import unnamed.DocumentWorker;

/** The launcher: shows MiniView, starts the application once the view is ready and loads the start page. */
public class Browser extends Activity {
    public static Browser instance;

    static {
        // Runs when the class first loads, before onCreate, and throws UnsatisfiedLinkError if the
        // library is missing.
        System.loadLibrary("renderer");
    }

    public AndroidApplication application;
    public boolean keyboardHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AndroidUtils.dataPath = getFilesDir().getPath();
        AndroidUtils.totalMemory = Runtime.getRuntime().maxMemory();
        AndroidUtils.displayMetrics = getResources().getDisplayMetrics();
        // The one font is 16 scaled by screen density, so a density of 2.0 gives 32-pixel text.
        // Text measuring indexes this array, so it has to be filled before any page is measured.
        AndroidNativeImage.fonts = new AndroidFont[] {new AndroidFont(16 * AndroidUtils.displayMetrics.density)};
        application = new AndroidApplication(null);
        setContentView(R.layout.main);
    }

    public SharedPreferences settings() {
        return getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);
    }

    /** The view is ready: starts the application, applies the view's track size and loads the URL that the browser was started with. */
    public void onViewReady() {
        // Has to come first: initialize creates the VM, and the page constructor below calls
        // vm.newObject.
        application.initialize();
        onTrackSizeChanged();
        // The URL comes from the launching intent. Failing that, it is the saved start_url, and
        // failing that, the default from the resources.
        String url = getIntent().getDataString();
        if (url == null) {
            url = settings().getString("start_url", getString(R.string.start_url));
        }
        LogicalDocument page = new LogicalDocument(application, url);
        page.screenWidth = MiniView.instance.getWidth();
        page.loader = new Connection(page, true);
        // The page becomes current everywhere before the worker starts, so the worker finds it.
        application.documents.addElement(page);
        application.currentDocument = page;
        application.activeDocument = page;
        LogicalDocument.currentPage = page;
        new DocumentWorker(page).start();
    }

    /** The track size changed. */
    public void onTrackSizeChanged() {
        application.updateMemoryLimits(MiniView.getTrackWidth(), MiniView.getTrackHeight());
    }

    /** The system's mobile data setting. */
    public boolean isDataEnabled() {
        // A missing setting defaults to 1, so it counts as enabled.
        return Settings.Global.getInt(getContentResolver(), "mobile_data", 1) != 0;
    }

    public void setKeyboardHidden(boolean hidden) {
        keyboardHidden = hidden;
    }

    /** Shows or hides the soft keyboard; the result comes back to a BrowserResultReceiver. */
    public void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // new Handler() binds to the calling thread's Looper, so this has to run on a thread that
        // has one, such as the UI thread.
        BrowserResultReceiver receiver = new BrowserResultReceiver(new Handler());
        if (show) {
            imm.showSoftInput(MiniView.instance, 0, receiver);
        } else {
            // Hiding works through the window token rather than the view.
            imm.hideSoftInputFromWindow(MiniView.instance.getWindowToken(), 0, receiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiniView.instance.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiniView.instance.resume();
    }
}
