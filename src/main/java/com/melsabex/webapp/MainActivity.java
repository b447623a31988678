/*
 * Hosts a single full-screen WebView that opens a fixed web address and bridges it to Android.
 * Startup runs in order: the loading overlay is shown with a timeout, a background thread fetches
 * a web-build.json version file, and the result posted back to the main thread decides whether to
 * clear the WebView cache before the one and only initial load. WebView client callbacks drive the
 * overlay from loading to hidden or to an error with a retry button. Page file inputs open a
 * content picker, optionally with a camera capture, and the camera permission request is handled
 * first when needed.
 */
package com.melsabex.webapp;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Base page address; the version file URL and the cache-busting URL are both derived from it.
     */
    private static final String TARGET_URL = "https://portal.sample-host.example/";
    private static final String WEB_BUILD_META_PATH = "web-build.json";
    private static final String LOG_TAG = "WebBuildVersion";
    private static final String PREFS_NAME = "webview_version_prefs";
    private static final String PREF_WEB_BUILD_VERSION = "pref_web_build_version";
    private static final String PREF_LAST_CHECK_AT_MS = "pref_last_check_at_ms";
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Counts from startLoadingState, so it covers the version check as well as the page load
     * itself.
     */
    private static final long LOAD_TIMEOUT_MS = 12_000L;
    /**
     * The overlay stays up at least this long after being shown, even when the page appears
     * sooner.
     */
    private static final long MIN_LOADING_VISIBLE_MS = 600L;
    /**
     * Used separately as the connect timeout and the read timeout, so the check can take roughly
     * twice this before failing.
     */
    private static final long VERSION_CHECK_TIMEOUT_MS = 1_200L;

    /**
     * Bound to the main looper, so every posted runnable here, including the version result, runs
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WebView webView;
    /**
     * The WebView's pending file callback; it must be answered exactly once, with URIs or null,
     * before a new chooser can open.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Kept across the camera permission prompt so the chooser can be rebuilt with the same accept
     * types once the result arrives.
     */
    private WebChromeClient.FileChooserParams pendingFileChooserParams;
    /**
     * Output URI given to the camera app; it is returned to the page when the camera result
     * carries no data.
     */
    private Uri pendingCameraCaptureUri;
    private CookieManager cookieManager;

    private View loadingOverlay;
    private ProgressBar loadingSpinner;
    private TextView loadingText;
    private TextView errorText;
    private Button retryButton;

    /**
     * Set when the page first commits or finishes; once true, the timeout and later load errors no
     * longer show the error state.
     */
    private boolean firstFrameVisible;
    /**
     * Set when the timeout fires or a load error arrives first; once true, a late page frame no
     * longer hides the error.
     */
    private boolean timedOut;
    private boolean isDestroyed;
    /**
     * Taken from elapsedRealtime, which does not jump when the wall clock changes, so the
     * minimum-visible arithmetic stays valid.
     */
    private long loadingShownAtMs;
    private Runnable timeoutRunnable;
    private Runnable hideOverlayRunnable;

    /**
     * Ensures loadUrl runs at most once from the version-check path, whatever the check returns.
     */
    private boolean initialLoadTriggered;
    private Thread versionCheckThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so the splash theme is handed over before the layout is
        // set.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: the views must be bound before the overlay can be shown, and the WebView
        // must be configured before the version check can load into it.
        bindViews();
        initWebView();
        startLoadingState();
        checkVersionThenLoad();
    }

    private void bindViews() {
        webView = findViewById(R.id.web_view);
        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingSpinner = findViewById(R.id.loading_spinner);
        loadingText = findViewById(R.id.loading_text);
        errorText = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.retry_button);

        // Retry shows the overlay again with a fresh timeout, then reloads whatever the WebView
        // currently holds.
        retryButton.setOnClickListener(v -> {
            startLoadingState();
            webView.reload();
        });
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Either this or onPageFinished may arrive first; markFirstFrameVisible acts only
                // on the first call.
                markFirstFrameVisible();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                markFirstFrameVisible();
                // Cookies are flushed to storage after each finished page so a login survives the
                // process being killed.
                persistCookies();
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main document switches to the error view.
                if (request == null || request.isForMainFrame()) {
                    showTimeoutState();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                // This older callback carries no request, so it treats every reported error as a
                // page failure.
                showTimeoutState();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> incomingFilePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Any earlier chooser that was never answered is resolved with null first, as the
                // WebView expects each callback to get a reply.
                clearPendingFileCallback();
                filePathCallback = incomingFilePathCallback;
                pendingFileChooserParams = fileChooserParams;

                if (shouldRequestCameraPermission()) {
                    // The chooser is opened once the permission result arrives
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            CAMERA_PERMISSION_REQUEST_CODE
                    );
                    // Returning true tells the WebView that the callback is now owned here and
                    // will be answered later.
                    return true;
                }

                // If launching fails, the callback has already been answered with null and false
                // is returned to the WebView.
                return launchFileChooser(fileChooserParams, true);
            }
        });

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView so embedded sign-in frames on other
        // domains can keep their sessions.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Local file access is turned off and mixed content is refused, so the page may load only
        // secure network resources.
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    private boolean shouldRequestCameraPermission() {
        // Runtime permissions exist only from API 23; on earlier versions the install-time grant
        // is assumed and no prompt is shown.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the camera directly when the page asks for capture and a camera intent exists;
     * otherwise opens a chooser over the content picker, with the camera added as an extra option
     * when allowed. Any launch exception answers the callback with null and clears capture state.
     */
    private boolean launchFileChooser(FileChooserParams fileChooserParams, boolean allowCameraCapture) {
        Intent selectionIntent = createContentSelectionIntent(fileChooserParams);
        Intent cameraIntent = allowCameraCapture ? createCameraCaptureIntent() : null;
        String chooserTitle = getChooserTitle(fileChooserParams);

        try {
            if (fileChooserParams != null && fileChooserParams.isCaptureEnabled() && cameraIntent != null) {
                startActivityForResult(cameraIntent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            }

            Intent chooserIntent = Intent.createChooser(selectionIntent, chooserTitle);
            if (cameraIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
            startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (Exception exception) {
            clearPendingFileCallback();
            clearPendingCaptureState();
            return false;
        }
    }

    private Intent createContentSelectionIntent(FileChooserParams fileChooserParams) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The primary type comes from resolveMimeType; when several accept types are given, they
        // are also passed through EXTRA_MIME_TYPES below.
        intent.setType(resolveMimeType(fileChooserParams));

        String[] extraMimeTypes = resolveExtraMimeTypes(fileChooserParams);
        if (extraMimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        }

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowsMultipleSelection(fileChooserParams));
        return intent;
    }

    private Intent createCameraCaptureIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No installed camera app means no capture option; capture state, including the saved
        // chooser params, is cleared.
        if (cameraIntent.resolveActivity(getPackageManager()) == null) {
            clearPendingCaptureState();
            return null;
        }

        Uri captureUri = createCaptureOutputUri();
        if (captureUri == null) {
            clearPendingCaptureState();
            return null;
        }

        // Recorded before launching so onActivityResult can fall back to this URI when the camera
        // returns no data.
        pendingCameraCaptureUri = captureUri;
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The output URI travels in an extra rather than as the intent's data, so each package
        // that can handle the intent is granted access explicitly.
        grantUriPermissionsToResolvers(cameraIntent, captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cameraIntent;
    }

    private Uri createCaptureOutputUri() {
        // Captures go under the app cache directory, which the FileProvider authority below must
        // expose.
        File captureDirectory = new File(getCacheDir(), "camera_capture");
        if (!captureDirectory.exists() && !captureDirectory.mkdirs()) {
            return null;
        }

        File captureFile = new File(
                captureDirectory,
                "capture_" + System.currentTimeMillis() + ".jpg"
        );

        try {
            // createNewFile returns false if a file with the same millisecond name already exists;
            // that case yields null and drops the camera option.
            if (!captureFile.createNewFile()) {
                return null;
            }
        } catch (IOException exception) {
            return null;
        }

        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for this app.
        return FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                captureFile
        );
    }

    private void grantUriPermissionsToResolvers(Intent intent, Uri uri, int flags) {
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        for (ResolveInfo resolveInfo : resolveInfos) {
            grantUriPermission(resolveInfo.activityInfo.packageName, uri, flags);
        }
    }

    private String getChooserTitle(FileChooserParams fileChooserParams) {
        CharSequence title = fileChooserParams != null ? fileChooserParams.getTitle() : null;
        // A null or empty page title falls back to "Select image".
        return title != null && title.length() > 0
                ? title.toString()
                : "Select image";
    }

    private boolean allowsMultipleSelection(FileChooserParams fileChooserParams) {
        return fileChooserParams != null
                && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
    }

    private String resolveMimeType(FileChooserParams fileChooserParams) {
        String[] acceptedMimeTypes = resolveAcceptedMimeTypes(fileChooserParams);
        if (acceptedMimeTypes.length == 0) {
            return "image/*";
        }
        return acceptedMimeTypes.length == 1 ? acceptedMimeTypes[0] : "*/*";
    }

    private String[] resolveExtraMimeTypes(FileChooserParams fileChooserParams) {
        String[] acceptedMimeTypes = resolveAcceptedMimeTypes(fileChooserParams);
        return acceptedMimeTypes.length > 1 ? acceptedMimeTypes : new String[0];
    }

    /**
     * Splits comma-separated entries, trims them, and drops blanks and duplicates, keeping
     * first-seen order. For example, ["image/png,image/png", " video/mp4"] becomes ["image/png",
     * "video/mp4"].
     */
    private String[] resolveAcceptedMimeTypes(FileChooserParams fileChooserParams) {
        if (fileChooserParams == null || fileChooserParams.getAcceptTypes() == null) {
            return new String[0];
        }

        ArrayList<String> acceptedMimeTypes = new ArrayList<>();
        for (String acceptType : fileChooserParams.getAcceptTypes()) {
            if (acceptType == null) {
                continue;
            }
            String[] splitTypes = acceptType.split(",");
            for (String mimeType : splitTypes) {
                String normalizedMimeType = mimeType.trim();
                if (!normalizedMimeType.isEmpty() && !acceptedMimeTypes.contains(normalizedMimeType)) {
                    acceptedMimeTypes.add(normalizedMimeType);
                }
            }
        }
        return acceptedMimeTypes.toArray(new String[0]);
    }

    private void checkVersionThenLoad() {
        // Skips the check once a load has started or the activity is gone, so a repeat call cannot
        // load twice.
        if (initialLoadTriggered || isDestroyed) {
            return;
        }

        versionCheckThread = new Thread(() -> {
            VersionCheckResult result = fetchWebBuildVersion();
            // Network work stays off the main thread; the result is handed back through the
            // main-looper handler because it touches the WebView and preferences.
            handler.post(() -> applyVersionCheckResult(result));
        }, "web-build-check");
        versionCheckThread.start();
    }

    /**
     * Never throws; every outcome becomes a result whose status reads ok, http_<code>,
     * missing_version, interrupted or error_<exception class>, for example http_404 or
     * error_SocketTimeoutException.
     */
    private VersionCheckResult fetchWebBuildVersion() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildWebBuildMetadataUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout((int) VERSION_CHECK_TIMEOUT_MS);
            connection.setReadTimeout((int) VERSION_CHECK_TIMEOUT_MS);
            // Caches are bypassed in several ways, along with the ts query parameter, so a newly
            // deployed version is seen at once.
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");

            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return VersionCheckResult.failure("http_" + statusCode);
            }

            String body = readStreamToString(connection.getInputStream());
            JSONObject json = new JSONObject(body);
            // A missing or whitespace-only web_build_version counts as a failure, not as an empty
            // version.
            String webBuildVersion = json.optString("web_build_version", "").trim();
            if (webBuildVersion.isEmpty()) {
                return VersionCheckResult.failure("missing_version");
            }
            return VersionCheckResult.success(webBuildVersion);
        } catch (Exception exception) {
            // An interrupt from onDestroy is reported as its own status rather than as the
            // exception's class name.
            if (Thread.currentThread().isInterrupted()) {
                return VersionCheckResult.failure("interrupted");
            }
            return VersionCheckResult.failure("error_" + exception.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readStreamToString(InputStream stream) throws IOException {
        try (InputStream input = stream;
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // The body is decoded as UTF-8 whatever charset the response declares;
            // try-with-resources closes the connection's stream.
            return outputStream.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * With a base path of "/", the result is the same host with path "/web-build.json" and a ts
     * parameter holding the current epoch milliseconds, so each request URL is unique.
     */
    private String buildWebBuildMetadataUrl() {
        Uri targetUri = Uri.parse(TARGET_URL);
        Uri.Builder builder = targetUri.buildUpon();

        String path = targetUri.getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        path = path + WEB_BUILD_META_PATH;

        builder.path(path);
        builder.appendQueryParameter("ts", String.valueOf(System.currentTimeMillis()));
        return builder.build().toString();
    }

    private void applyVersionCheckResult(VersionCheckResult result) {
        // The result may arrive after destruction or after a load has already started; in either
        // case it is dropped.
        if (isDestroyed || initialLoadTriggered) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The check time is recorded for every completed check, whether it succeeded or failed.
        preferences.edit().putLong(PREF_LAST_CHECK_AT_MS, System.currentTimeMillis()).apply();

        // A failed check does not block the app: the page loads normally and the stored version
        // stays as it was.
        if (!result.hasVersion()) {
            Log.w(LOG_TAG, "check_failed status=" + result.status);
            triggerInitialLoad(TARGET_URL);
            return;
        }

        String remoteVersion = result.remoteVersion;
        String cachedVersion = preferences.getString(PREF_WEB_BUILD_VERSION, "");

        // On the first successful check, the version is only stored; with nothing to compare
        // against, the cache is left alone.
        if (cachedVersion == null || cachedVersion.isEmpty()) {
            preferences.edit().putString(PREF_WEB_BUILD_VERSION, remoteVersion).apply();
            Log.i(LOG_TAG, "version_initialized version=" + remoteVersion);
            triggerInitialLoad(TARGET_URL);
            return;
        }

        if (cachedVersion.equals(remoteVersion)) {
            Log.i(LOG_TAG, "version_unchanged version=" + remoteVersion);
            triggerInitialLoad(TARGET_URL);
            return;
        }

        // A new web build was deployed: drop cached assets and bust the URL cache
        Log.i(LOG_TAG, "version_changed old=" + cachedVersion + " new=" + remoteVersion);
        // Only this branch clears the cache. For example, stored "41" and remote "42" clears the
        // cache, stores "42" and loads the base URL with ?wv=42 added.
        webView.clearCache(true);
        preferences.edit().putString(PREF_WEB_BUILD_VERSION, remoteVersion).apply();
        triggerInitialLoad(appendCacheBustingVersion(TARGET_URL, remoteVersion));
    }

    /**
     * Appends the version as the wv query parameter, keeping any existing path and query.
     */
    private String appendCacheBustingVersion(String baseUrl, String version) {
        Uri uri = Uri.parse(baseUrl);
        return uri.buildUpon()
                .appendQueryParameter("wv", version)
                .build()
                .toString();
    }

    /**
     * The only place that sets initialLoadTriggered, which makes later version results and repeat
     * calls do nothing.
     */
    private void triggerInitialLoad(String url) {
        if (isDestroyed || initialLoadTriggered || webView == null) {
            return;
        }
        initialLoadTriggered = true;
        Log.i(LOG_TAG, "load_url url=" + url);
        webView.loadUrl(url);
    }

    private void clearPendingFileCallback() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    private Uri[] extractSelectedUris(Intent data) {
        if (data == null) {
            return null;
        }

        // Multi-select pickers return ClipData; it is checked before getData so every chosen item
        // is passed back, not only the first.
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int index = 0; index < clipData.getItemCount(); index++) {
                uris[index] = clipData.getItemAt(index).getUri();
            }
            return uris;
        }

        if (data.getData() != null) {
            return new Uri[]{data.getData()};
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grant array, which happens when the prompt is interrupted, counts as
            // denied; the chooser still opens, without the camera option.
            boolean cameraPermissionGranted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // A null callback means it was already answered, for example by a later chooser
            // request, so nothing is launched.
            if (filePathCallback != null) {
                launchFileChooser(pendingFileChooserParams, cameraPermissionGranted);
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            Uri[] selectedUris = null;
            // Cancelled or failed results leave selectedUris null, which tells the WebView the
            // selection was cancelled.
            if (resultCode == RESULT_OK) {
                selectedUris = extractSelectedUris(data);
                // A camera shot written to EXTRA_OUTPUT usually comes back with no intent data, so
                // the prepared capture URI is used instead.
                if (selectedUris == null && pendingCameraCaptureUri != null) {
                    selectedUris = new Uri[]{pendingCameraCaptureUri};
                }
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(selectedUris);
                filePathCallback = null;
            }

            if (pendingCameraCaptureUri != null) {
                try {
                    // Revoking may throw in some cases; errors are ignored so the callback reply
                    // and state reset above are not affected.
                    revokeUriPermission(
                            pendingCameraCaptureUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                } catch (Exception ignored) {
                }
            }
            clearPendingCaptureState();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets both outcome flags and cancels any pending timeout or hide runnable before arming a
     * new timeout, so a stale runnable from an earlier attempt cannot act on this one.
     */
    private void startLoadingState() {
        firstFrameVisible = false;
        timedOut = false;
        loadingShownAtMs = SystemClock.elapsedRealtime();
        cancelCallbacks();

        loadingOverlay.clearAnimation();
        loadingOverlay.setAlpha(1f);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        timeoutRunnable = () -> {
            // Fires only if no frame has appeared within LOAD_TIMEOUT_MS; otherwise
            // markFirstFrameVisible has already removed it.
            if (!firstFrameVisible) {
                timedOut = true;
                showTimeoutState();
            }
        };
        handler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
    }

    private void markFirstFrameVisible() {
        // Acts only once per loading cycle, and not at all after a timeout, so a page arriving
        // late keeps the error view up.
        if (firstFrameVisible || timedOut) {
            return;
        }
        firstFrameVisible = true;

        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }

        // Keep the overlay up for a minimum time to avoid a flash
        long elapsedMs = SystemClock.elapsedRealtime() - loadingShownAtMs;
        // Example: a frame 250 ms after the overlay appeared waits another 350 ms; a frame after
        // 900 ms hides the overlay at once.
        long waitMs = Math.max(0L, MIN_LOADING_VISIBLE_MS - elapsedMs);

        hideOverlayRunnable = this::hideLoadingOverlay;
        handler.postDelayed(hideOverlayRunnable, waitMs);
    }

    private void showTimeoutState() {
        // Once content is visible, errors are ignored so a working page is not covered.
        if (firstFrameVisible) {
            return;
        }
        timedOut = true;

        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        // Cancels a pending hide so the fade cannot remove the error view just shown.
        if (hideOverlayRunnable != null) {
            handler.removeCallbacks(hideOverlayRunnable);
            hideOverlayRunnable = null;
        }

        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.setAlpha(1f);
        loadingSpinner.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void hideLoadingOverlay() {
        // Rechecked at run time, because a retry or timeout may have changed the state since the
        // hide was scheduled.
        if (!firstFrameVisible || timedOut || loadingOverlay.getVisibility() != View.VISIBLE) {
            return;
        }

        loadingOverlay.animate()
                .alpha(0f)
                .setDuration(180L)
                .withEndAction(() -> {
                    // After the 180 ms fade, the overlay is hidden and its alpha restored, so it
                    // shows fully opaque the next time it becomes visible.
                    loadingOverlay.setVisibility(View.GONE);
                    loadingOverlay.setAlpha(1f);
                })
                .start();
    }

    private void cancelCallbacks() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (hideOverlayRunnable != null) {
            handler.removeCallbacks(hideOverlayRunnable);
            hideOverlayRunnable = null;
        }
    }

    private void persistCookies() {
        if (cookieManager != null) {
            cookieManager.flush();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Cookies are flushed before pausing the WebView so a session survives if the process is
        // killed in the background.
        persistCookies();
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so a version result already posted to the handler is ignored when it runs.
        isDestroyed = true;

        if (versionCheckThread != null) {
            versionCheckThread.interrupt();
            versionCheckThread = null;
        }

        cancelCallbacks();
        persistCookies();

        // Clients are detached before destroy so late WebView callbacks cannot reach this
        // activity's views.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
        }

        // An open chooser is answered with null so the page's file input is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        clearPendingCaptureState();

        super.onDestroy();
    }

    /**
     * Clears the saved chooser params as well as the capture URI, so it runs on every path that
     * ends or abandons a capture.
     */
    private void clearPendingCaptureState() {
        pendingFileChooserParams = null;
        pendingCameraCaptureUri = null;
    }

    /**
     * Immutable outcome of one version check: success carries a version with status "ok", and
     * failure carries only a status string that is used for logging.
     */
    private static final class VersionCheckResult {
        private final String remoteVersion;
        private final String status;

        private VersionCheckResult(String remoteVersion, String status) {
            this.remoteVersion = remoteVersion;
            this.status = status;
        }

        private static VersionCheckResult success(String remoteVersion) {
            return new VersionCheckResult(remoteVersion, "ok");
        }

        private static VersionCheckResult failure(String status) {
            return new VersionCheckResult(null, status);
        }

        private boolean hasVersion() {
            return remoteVersion != null && !remoteVersion.isEmpty();
        }
    }
}
