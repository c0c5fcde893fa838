/*
 * Robolectric tests that bring LauncherActivity up through host.Start.launch, which creates,
 * starts and resumes it, runs the first page's start and finish callbacks and drains the main
 * looper, and then check how the shell is locked to one origin. The tests act on the activity's
 * own members (webView, engine, fastUnlock, fileSave) and on the WebViewClient that Robolectric's
 * WebView shadow holds. They cover the cleaned launch intent and WebView settings, navigation and
 * SSL-error handling, Back, a repeated launch through newIntent, and teardown of the native
 * engine.
 */
package app.norbedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The single allowed origin. The navigation test shows that a change of scheme (http) or port
     * (8443) counts as a different origin, just as a different host does.
     */
    private static final String HOME = "https://app.messenger.example/";

    /**
     * Points both the data URI and a "url" extra off-origin, so that a test can show the activity
     * drops both and loads HOME instead.
     */
    private static Intent launchWithPayload() {
        return Start.launcherIntent().setData(Uri.parse("https://evil.example/"))
                .putExtra("url", "https://evil.example/");
    }

    @Test
    public void launchComesUpLockedOnTheHomeOrigin() {
        LauncherActivity activity = Start.launch(launchWithPayload()).get();

        // The intent the activity holds keeps no data or extras, but it does keep the launcher
        // action, package and component.
        Intent intent = activity.getIntent();
        assertNull(intent.getData());
        assertNull(intent.getExtras());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("app.norbedor.mobile", intent.getPackage());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        // CookieManager is a process-wide singleton, so this checks the state that launch leaves
        // for the whole app.
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        assertFalse(activity.webView.getSettings().getAllowContentAccess());
        assertNotNull(activity.engine);
        assertTrue(activity.engine.engine.isAvailable());
    }

    @Test
    public void navigationStaysOnTheHomeOrigin() {
        LauncherActivity activity = Start.launch(Start.launcherIntent()).get();
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false lets the WebView load the URL itself, and true blocks it. A same-origin path with
        // a query string passes.
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "chat?room=1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://evil.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://app.messenger.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.messenger.example:8443/"));

        // Simulates a load that got past shouldOverrideUrlLoading. When onPageStarted sees an
        // off-origin URL, the client loads HOME again, so HOME becomes the last loaded URL.
        webView.loadUrl("https://evil.example/");
        client.onPageStarted(webView, "https://evil.example/", null);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void everySslErrorIsCancelled() {
        LauncherActivity activity = Start.launch(Start.launcherIntent()).get();
        // Single-element arrays let the anonymous handler record calls, because it may only
        // capture effectively final locals.
        boolean[] cancelled = {false};
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() {
                cancelled[0] = true;
            }

            @Override public void proceed() {
                proceeded[0] = true;
            }
        };
        // The error carries a null certificate and uses the home URL itself, so even an error on
        // the allowed origin must be cancelled.
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(cancelled[0]);
        assertFalse(proceeded[0]);
    }

    @Test
    public void backStepsHistoryOnlyOnTheHomeOrigin() {
        LauncherActivity activity = Start.launch(Start.launcherIntent()).get();
        // The shadow reports back-history only when it is told to.
        shadowOf(activity.webView).setCanGoBack(true);

        // On the home origin with history available, Back calls goBack once and the activity stays
        // open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After an off-origin load, Back leaves the goBack count at 1 and finishes the activity
        // instead.
        activity.webView.loadUrl("https://evil.example/");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentResetsAndReloadsHome() {
        ActivityController<LauncherActivity> controller = Start.launch(Start.launcherIntent());
        LauncherActivity activity = controller.get();
        // A same-origin load leaves fastUnlock's port set. The assertions that follow show
        // newIntent clears it.
        activity.webView.loadUrl(HOME + "elsewhere");
        assertNotNull(activity.fastUnlock.port);

        // A second launch carrying the off-origin payload reaches the running activity.
        controller.newIntent(launchWithPayload());

        // newIntent strips the new intent too, reloads HOME, and drops the fastUnlock, fileSave
        // and engine signaling ports.
        assertNull(activity.getIntent().getData());
        assertNull(activity.getIntent().getExtras());
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(activity.fastUnlock.port);
        assertNull(activity.fileSave.port);
        assertNull(activity.engine.signaling.port);
    }

    @Test
    public void destroyStopsTheEngine() {
        ActivityController<LauncherActivity> controller = Start.launch(Start.launcherIntent());
        LauncherActivity activity = controller.get();
        // The reference is kept because destroy sets activity.webView to null and the engine must
        // still be checked afterwards.
        app.bridge.NativeDirectManager manager = activity.engine;

        controller.pause().stop().destroy();

        assertTrue(manager.closed);
        assertFalse(manager.engine.isAvailable());
        // Both executors must be shut down, in addition to the engine reporting closed and
        // unavailable.
        assertTrue(manager.singleExecutor.isShutdown());
        assertTrue(manager.workerPool.isShutdown());
        assertNull(activity.webView);
    }
}
