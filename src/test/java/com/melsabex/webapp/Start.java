/*
 * Serves the stubs/portal folder through WebPortal, launches MainActivity, prints the URL the
 * WebView was first asked to load and the stored web build version, then draws the decor view into
 * a PNG. awaitFirstLoad is shared with WebBuildCheckTest.
 */
package com.melsabex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubs.WebPortal;

/**
 * The start: launches MainActivity in its host here, Robolectric, with the portal stand-in serving
 * stubs/portal. Not part of the test run; README: {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Runs the main looper until MainActivity has asked its WebView for the first load. */
    static String awaitFirstLoad(MainActivity activity) throws InterruptedException {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.web_view));
        // Bounded by wall-clock time, at most 10 seconds; the result is null if no load was
        // requested in that time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (webView.getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            // Sleeping between idles gives background work real time to finish and post its result
            // to the main looper, which idle() then runs.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return webView.getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {
        // Closing the portal at the end clears its address property and stops its server.
        try (WebPortal portal = WebPortal.serve(Path.of("stubs/portal").toAbsolutePath())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("WebView asked to load: " + awaitFirstLoad(activity));
            System.out.println("Stored web build version: " + activity
                    .getSharedPreferences("webview_version_prefs", Context.MODE_PRIVATE)
                    .getString("pref_web_build_version", null));

            View screen = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes the draw produce real pixels; the bitmap takes the decor
            // view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream output = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screen saved to target/start.png");
        }
    }
}
