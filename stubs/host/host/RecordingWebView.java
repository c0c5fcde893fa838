// Host stand-in: Robolectric's WebView swallows postWebMessage. This shadow keeps ShadowWebView's
// behaviour and records each message posted to the page, with its ports and target origin, so that
// the start and the tests can read them as the page would.
package host;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** One message the shell posted to the page. */
    public static final class Posted {
        public final WebMessage message;
        public final Uri targetOrigin;

        Posted(WebMessage message, Uri targetOrigin) {
            this.message = message;
            this.targetOrigin = targetOrigin;
        }
    }

    public final List<Posted> posted = new ArrayList<>();

    public static RecordingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        posted.add(new Posted(message, targetOrigin));
    }
}
