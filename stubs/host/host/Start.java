// The app's start in its host: Robolectric creates LauncherActivity from its launch intent, the
// WebView's first load runs its client callbacks as a WebView would, and what the shell posted to
// the page is printed. Run it with the README's start command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.norbedor.mobile.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Launches the app from the launcher and finishes the WebView's load of the home page. */
    public static ActivityController<LauncherActivity> launch(Intent launchIntent) {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, launchIntent)
                        .create().start().resume();
        WebView webView = controller.get().webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("app.norbedor.mobile", LauncherActivity.class.getName());
    }

    @Test
    public void start() {
        WebView webView = launch(launcherIntent()).get().webView;
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        for (RecordingWebView.Posted posted : RecordingWebView.of(webView).posted) {
            System.out.println("posted to " + posted.targetOrigin + ": "
                    + posted.message.getData());
        }
    }
}
