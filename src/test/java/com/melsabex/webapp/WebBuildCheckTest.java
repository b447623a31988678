/*
 * Tests the startup check of web-build.json: each test serves a temporary folder through
 * WebPortal, optionally writes the file and a stored version, launches MainActivity and checks the
 * URL first loaded, the stored version and whether the WebView cache was cleared. A changed
 * version clears the cache, stores the new value and adds a wv query parameter; an equal version
 * changes nothing; a missing file, missing or blank field, or invalid JSON loads the plain target
 * and keeps what was stored.
 */
package com.melsabex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.WebPortal;

@RunWith(RobolectricTestRunner.class)
public class WebBuildCheckTest {

    private static final String TARGET_URL = "https://portal.sample-host.example/";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private WebPortal portal;
    private ShadowWebView webView;

    @Before
    public void servePortal() throws Exception {
        // A fresh portal per test on that test's folder; stopPortal closes it so its address
        // setting does not outlive the test.
        portal = WebPortal.serve(folder.getRoot().toPath());
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("webview_version_prefs", Context.MODE_PRIVATE);
    }

    /** Serves {@code body} as web-build.json (none when null), launches, and returns the URL loaded. */
    private String launch(String storedVersion, String body) throws Exception {
        // Clearing the timestamp first means the non-zero check below proves this launch recorded
        // its own check time.
        prefs().edit().remove("pref_last_check_at_ms").commit();
        if (storedVersion != null) {
            prefs().edit().putString("pref_web_build_version", storedVersion).commit();
        }
        // With no file the portal answers 404.
        if (body != null) {
            Files.writeString(folder.getRoot().toPath().resolve("web-build.json"), body);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.web_view));
        String loaded = Start.awaitFirstLoad(activity);
        assertNotEquals(0L, prefs().getLong("pref_last_check_at_ms", 0L));
        return loaded;
    }

    @Test
    public void noBuildFileLoadsTheTargetAndStoresNoVersion() throws Exception {
        assertEquals(TARGET_URL, launch(null, null));
        assertFalse(prefs().contains("pref_web_build_version"));
    }

    @Test
    public void firstVersionIsStoredAndLoadsTheTarget() throws Exception {
        // Surrounding spaces are trimmed before storing, so this body stores 2026.12.1; a first
        // version with nothing stored neither clears the cache nor changes the URL.
        assertEquals(TARGET_URL, launch(null, "{\"web_build_version\": \" 2026.12.1 \"}"));
        assertEquals("2026.12.1", prefs().getString("pref_web_build_version", null));
        assertFalse(webView.wasClearCacheCalled());
    }

    @Test
    public void sameVersionKeepsTheCache() throws Exception {
        assertEquals(TARGET_URL, launch("7", "{\"web_build_version\": \"7\"}"));
        assertFalse(webView.wasClearCacheCalled());
    }

    @Test
    public void newVersionClearsTheCacheAndBustsTheUrl() throws Exception {
        // Stored 7 and served 8 give the target plus ?wv=8.
        assertEquals(TARGET_URL + "?wv=8", launch("7", "{\"web_build_version\": \"8\"}"));
        assertTrue(webView.wasClearCacheCalled());
        assertEquals("8", prefs().getString("pref_web_build_version", null));
    }

    @Test
    public void missingBlankOrBrokenVersionLoadsTheTargetAndKeepsTheStoredOne() throws Exception {
        // Each pass overwrites the same file and relaunches; launch stores 7 again and resets the
        // timestamp every time.
        for (String body : new String[]{"{}", "{\"web_build_version\": \"  \"}", "not json"}) {
            assertEquals(TARGET_URL, launch("7", body));
            assertFalse(webView.wasClearCacheCalled());
            assertEquals("7", prefs().getString("pref_web_build_version", null));
        }
    }
}
