/*
 * Exercises MainActivity's WebView file-chooser flow under Robolectric by calling the chrome
 * client's onShowFileChooser directly with a callback that appends to answers, then walking the
 * activity through the camera-permission answer, the started chooser or camera intent and its
 * result. Setup clears FileProvider's static path cache and registers an app for image capture, so
 * camera intents resolve. started() pops started-for-result intents in the order they were
 * started, so each test consumes them in that order. Assertions then check the intent extras built
 * from the FileChooserParams and the Uri arrays delivered to the page.
 */
package com.melsabex.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    /**
     * One entry per callback call, in call order; a null entry means the page was answered with
     * nothing, as on cancel or a superseded request.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void launchWithACameraApp() {
        // FileProvider keeps its paths per authority for the JVM; each test has its own cache dir.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() drives the activity through create, start and resume, so the WebView and its
        // chrome client exist before any test calls showChooser.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        // Without a resolvable ACTION_IMAGE_CAPTURE handler the tests that read
        // EXTRA_INITIAL_INTENTS or expect a direct camera launch would have nothing to inspect.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Only mode, accept types and the capture flag carry values; title, filename hint and
     * createIntent all return null.
     */
    private static FileChooserParams params(int mode, boolean capture, String... acceptTypes) {
        return new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private boolean showChooser(FileChooserParams params) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Passes answers::add as the ValueCallback, so whatever the activity eventually delivers
        // lands in answers, and returns onShowFileChooser's own result.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params);
    }

    /** Answers the pending permission request, the only activity started so far. */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action;
        // consuming it here keeps the queue aligned for the next started() call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().intent.getAction());
        // Nothing else may have started yet: the chooser must wait until the permission is
        // answered.
        assertNull(started());
        if (granted) {
            // Granting in the shadow application before delivering the result means any permission
            // check made while handling the result already sees CAMERA as granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private ShadowActivity.IntentForResult started() {
        // Returns null once the queue is empty.
        return shadowActivity.getNextStartedActivityForResult();
    }

    private void finishStarted(ShadowActivity.IntentForResult started, int result, Intent data) {
        // receiveResult matches the result to the started intent and dispatches it to the
        // activity's onActivityResult.
        shadowActivity.receiveResult(started.intent, result, data);
    }

    @Test
    public void cameraPermissionThenChooserThenPickedFilesReachThePage() {
        assertTrue(showChooser(params(FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/png")));
        answerPermission(true);

        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent selection = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, selection.getAction());
        assertEquals("image/png", selection.getType());
        assertTrue(selection.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera capture intent rides as the first initial intent next to the GET_CONTENT
        // selection; its output must be a FileProvider content Uri under the capture path.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content", output.getScheme());
        assertEquals("com.melsabex.webapp.fileprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/camera_capture/capture_"));

        Uri first = Uri.parse("content://picked/1");
        Uri second = Uri.parse("content://picked/2");
        Intent picked = new Intent();
        // Multiple picks come back through ClipData rather than setData; both Uris must reach the
        // page in clip order within a single answer.
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        finishStarted(chooser, Activity.RESULT_OK, picked);

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));
    }

    @Test
    public void acceptTypesAndModeShapeTheSelection() {
        // Granting up front means no permission request is started, so started() returns the
        // chooser directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        showChooser(params(FileChooserParams.MODE_OPEN, false, "image/png, image/jpeg", "image/png", "", " "));
        Intent selection = started().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", selection.getType());
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, selection.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The default of true means a false here proves the extra is present and set to false for
        // MODE_OPEN.
        assertFalse(selection.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        showChooser(params(FileChooserParams.MODE_OPEN, false));
        selection = started().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", selection.getType());
        assertFalse(selection.hasExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void singlePickCameraShotAndCancelAnswerThePage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        showChooser(params(FileChooserParams.MODE_OPEN, false));
        Uri picked = Uri.parse("content://picked/1");
        // A single pick arrives as the result's data Uri.
        finishStarted(started(), Activity.RESULT_OK, new Intent().setData(picked));

        showChooser(params(FileChooserParams.MODE_OPEN, false));
        ShadowActivity.IntentForResult chooser = started();
        // Read before finishing so the camera's EXTRA_OUTPUT Uri can be compared with what the
        // page receives.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // RESULT_OK with no data is taken as a camera shot, answering with the capture output Uri.
        finishStarted(chooser, Activity.RESULT_OK, null);

        showChooser(params(FileChooserParams.MODE_OPEN, false));
        // A cancel answers the page with null.
        finishStarted(started(), Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)}, answers.get(1));
        assertNull(answers.get(2));
    }

    @Test
    public void deniedPermissionLeavesTheCameraOut() {
        showChooser(params(FileChooserParams.MODE_OPEN, true));
        // A denied permission still opens the chooser, just with no camera intent, even though
        // capture was requested.
        answerPermission(false);

        Intent chooser = started().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void captureRequestOpensTheCameraAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        showChooser(params(FileChooserParams.MODE_OPEN, true, "image/*"));

        // With capture requested and permission held, the camera starts at once instead of a
        // chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().intent.getAction());
    }

    @Test
    public void secondRequestAnswersTheFirstWithNull() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        showChooser(params(FileChooserParams.MODE_OPEN, false));
        showChooser(params(FileChooserParams.MODE_OPEN, false));

        // Only the first request is answered so far, with null; the second is still pending.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
