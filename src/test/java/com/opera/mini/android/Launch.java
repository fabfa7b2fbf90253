package com.opera.mini.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.LogicalDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import proxy.ProxyServer;

/**
 * Starts the browser under Robolectric, doing the host's part only: starts the proxy stand-in for
 * the text file given as -Dpage, launches Browser with a URL for it, waits until the page is loaded,
 * writes the screen to target/screen.png and prints the events that the VM received.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        File page = new File(System.getProperty("page", "example/page.txt")).getAbsoluteFile();
        try (ProxyServer server = new ProxyServer(page.getParentFile())) {
            server.start();
            Browser browser = start(server.getPort(), "http://localhost/" + Uri.encode(page.getName()));
            System.out.println("page state: " + LogicalDocument.currentPage.state + " (5 loaded, 7 failed)");
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen(browser).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
            for (BreamVM.Event event : LogicalDocument.vm.snapshot()) {
                System.out.println(event);
            }
        }
    }

    /** A started proxy stand-in serving text as page.txt. */
    static ProxyServer serve(String text) throws java.io.IOException {
        // A fresh temporary directory per call, so each server sees only its own page.txt.
        File dir = java.nio.file.Files.createTempDirectory("pages").toFile();
        java.nio.file.Files.write(new File(dir, "page.txt").toPath(), text.getBytes("UTF-8"));
        ProxyServer server = new ProxyServer(dir);
        server.start();
        return server;
    }

    /** Points the proxy setting at port, launches Browser with url and waits until the page has ended. */
    static Browser start(int port, String url) throws InterruptedException {
        // commit writes synchronously, so the proxy settings exist before the activity starts and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("proxy_host", "localhost")
                .putString("proxy_port", String.valueOf(port)).commit();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        // screen() idles the main looper, so work queued by setup runs before polling begins.
        screen(browser);
        // States 0 and 3 mean the load has not ended. This waits at most 400 × 50 ms = 20 s,
        // idling the main looper each time so queued main-thread work runs.
        for (int i = 0; i < 400 && (LogicalDocument.currentPage.state == 0 || LogicalDocument.currentPage.state == 3); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        screen(browser);
        return browser;
    }

    /** Draws the window as the system would, and returns what it shows. */
    static Bitmap screen(Browser browser) {
        ShadowLooper.idleMainLooper();
        View decor = browser.getWindow().getDecorView();
        // The decor view must have been laid out first, because createBitmap rejects a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
