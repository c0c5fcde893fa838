/*
 * Checks how the shell answers WebView media permission requests. Tests hand onPermissionRequest a
 * Request subclass that records grant and deny calls, and they answer the runtime permission
 * dialog by calling onRequestPermissionsResult with request code 20051 themselves. The tests
 * expect camera and microphone to be granted only when they come from the home origin and each is
 * named at most once. That grant comes at once if the app already holds the Android permissions,
 * and otherwise only after the user allows them; anything else is denied.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import app.norbedor.mobile.LauncherActivity;

import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPermissionTest {
    /**
     * Only requests from this origin can be granted media; any other origin is denied.
     */
    private static final String HOME = "https://app.messenger.example/";
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private LauncherActivity activity;

    /** A request as the WebView makes it, recording how it was answered. */
    private static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * granted stays null until grant is called, and denied stays false until deny is called,
         * so a test can check that exactly one of the two happened.
         */
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() {
            return origin;
        }

        @Override public String[] getResources() {
            return resources;
        }

        @Override public void grant(String[] resources) {
            granted = resources;
        }

        @Override public void deny() {
            denied = true;
        }
    }

    @Before
    public void launch() {
        activity = Start.launch(Start.launcherIntent()).get();
    }

    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        // The fake request is passed in directly, so a grant or deny made during this call is
        // visible as soon as it returns.
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test
    public void cameraAndMicrophoneAreGrantedAfterTheUserAllowsThem() {
        Request request = ask(HOME, VIDEO, AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The shell uses this request code for its runtime dialog, and the result is fed back
        // under the same code.
        assertEquals(20051, asked.requestCode);
        // The video resource asks for CAMERA and the audio resource for RECORD_AUDIO, in the order
        // the resources came.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                asked.requestedPermissions);
        // Nothing is granted while the dialog is still open.
        assertNull(request.granted);

        // The permissions are marked as held in the shadow app before the result is delivered, so
        // the app's state and the result array both say granted.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(20051, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {VIDEO, AUDIO}, request.granted);
        assertFalse(request.denied);
    }

    @Test
    public void heldPermissionsGrantAtOnceAndARefusalDenies() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is already held, so audio is granted without any dialog.
        Request microphone = ask(HOME, AUDIO);
        assertArrayEquals(new String[] {AUDIO}, microphone.granted);

        // Camera isn't held, so only CAMERA is asked for, and a denied result denies the whole
        // request with nothing granted.
        Request camera = ask(HOME, VIDEO);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(20051, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(camera.denied);
        assertNull(camera.granted);
    }

    @Test
    public void otherResourcesDuplicatesAndOtherOriginsAreDenied() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Even with both permissions held, each of these is denied outright: a resource other than
        // camera or microphone, a mix that includes one, a repeated resource, and a foreign
        // origin.
        assertTrue(ask(HOME, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).denied);
        assertTrue(ask(HOME, VIDEO, PermissionRequest.RESOURCE_MIDI_SYSEX).denied);
        assertTrue(ask(HOME, VIDEO, VIDEO).denied);
        assertTrue(ask("https://evil.example/", VIDEO).denied);
    }
}
