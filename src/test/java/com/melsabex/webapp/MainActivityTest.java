/*
 * Tests MainActivity's WebView shell under Robolectric: the loading and error overlay and its
 * timing, which load errors count, back navigation, cookie settings and flushing, and what the
 * activity forwards to the WebView across its lifecycle. Each test launches through the shared
 * controller so it can drive pause, stop and destroy afterwards, and moves the main looper forward
 * in virtual time with advance to fire delayed tasks.
 */
package com.melsabex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own controller and activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity launch() {
        return controller.setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The overlay shows either the loading state (spinner, message) or the error state (text, Retry). */
    private static void assertOverlay(MainActivity activity, boolean error) {
        // Loading and error parts are exclusive: whichever state is shown, the other's views are
        // GONE while the overlay itself stays VISIBLE.
        int loading = error ? View.GONE : View.VISIBLE;
        int failed = error ? View.VISIBLE : View.GONE;
        assertEquals(View.VISIBLE, visibility(activity, R.id.loading_overlay));
        assertEquals(loading, visibility(activity, R.id.loading_spinner));
        assertEquals(loading, visibility(activity, R.id.loading_text));
        assertEquals(failed, visibility(activity, R.id.error_text));
        assertEquals(failed, visibility(activity, R.id.retry_button));
    }

    private static void advance(long millis) {
        // Runs main-looper tasks that fall due within the given span of virtual time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void launchShowsTheAppThemeAndTheLoadingOverlay() {
        MainActivity activity = launch();

        assertEquals(R.style.Theme_MelsaBexWebapp, activity.getThemeResId());
        assertOverlay(activity, false);
    }

    @Test
    public void firstFrameHidesTheOverlayAfterTheMinimumTime() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webView(activity));

        web.getWebViewClient().onPageCommitVisible(webView(activity), "https://portal.sample-host.example/");
        // The overlay still shows 300 ms after the first frame but is gone by 900 ms, so hiding
        // waits for a minimum display time.
        advance(300);
        assertEquals(View.VISIBLE, visibility(activity, R.id.loading_overlay));

        advance(600);
        assertEquals(View.GONE, visibility(activity, R.id.loading_overlay));
    }

    @Test
    public void timeoutShowsTheErrorAndRetryReloads() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webView(activity));

        // With no frame at all, 12 seconds of looper time are enough for the load timeout to
        // switch to the error state.
        advance(12_000);
        assertOverlay(activity, true);

        // A frame after the timeout leaves the error up.
        web.getWebViewClient().onPageFinished(webView(activity), "https://portal.sample-host.example/");
        advance(1_000);
        assertOverlay(activity, true);

        // Retry returns the overlay to loading and reloads the WebView exactly once.
        activity.findViewById(R.id.retry_button).performClick();
        assertOverlay(activity, false);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void onlyMainFrameErrorsShowTheError() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        ShadowWebView web = shadowOf(view);

        // An error from a subresource leaves the loading state alone; only a main-frame error
        // switches to the error state.
        web.getWebViewClient().onReceivedError(view, request(false), null);
        assertOverlay(activity, false);

        web.getWebViewClient().onReceivedError(view, request(true), null);
        assertOverlay(activity, true);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies; the other fields hold fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://portal.sample-host.example/x"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webView(activity));

        // With history the back press calls goBack and keeps the activity; without it the activity
        // finishes and goBack is not called again.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Records the third-party cookie setting and counts flush calls while acting as the platform
     * cookie manager otherwise.
     */
    static final class CountingCookieManager extends RoboCookieManager {
        int flushes;
        boolean thirdParty;

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            thirdParty = accept;
        }

        @Override
        public void flush() {
            flushes++;
        }
    }

    @Test
    public void cookiesAreAcceptedAndFlushedOnFinishPauseAndDestroy() {
        CountingCookieManager cookies = new CountingCookieManager();
        // Installed before launch so the activity's cookie manager lookups get this instance.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        MainActivity activity = launch();
        WebView view = webView(activity);
        // Launching turns on both cookies and third-party cookies for the WebView.
        assertTrue(cookies.acceptCookie());
        assertTrue(cookies.thirdParty);

        // One flush after a finished page, one on pause, and one more across stop and destroy, for
        // three in all.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://portal.sample-host.example/");
        assertEquals(1, cookies.flushes);
        controller.pause();
        assertEquals(2, cookies.flushes);
        controller.stop().destroy();
        assertEquals(3, cookies.flushes);
    }

    @Test
    public void lifecyclePausesResumesAndDestroysTheWebView() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webView(activity));
        boolean[] gotNull = {false};
        // Leaves a file request pending whose callback records whether it was answered with null.
        web.getWebChromeClient().onShowFileChooser(webView(activity), uris -> gotNull[0] = uris == null, null);

        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        // Destroy must destroy the WebView, detach both clients and answer the pending file
        // request with null.
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        assertNull(web.getWebViewClient());
        assertNull(web.getWebChromeClient());
        assertTrue(gotNull[0]);
    }
}
