package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebView;

import host.RecordingWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboWebMessagePort;

/** The page's side of the shell's message ports, as the tests play it. */
public final class Page {
    public final RoboWebMessagePort port;
    public final String token;

    private Page(RoboWebMessagePort port, String token) {
        this.port = port;
        this.token = token;
    }

    /** The page's end of the newest port that the shell posted with a message of this type. */
    public static Page of(WebView webView, String type) throws JSONException {
        List<RecordingWebView.Posted> posted = RecordingWebView.of(webView).posted;
        for (int index = posted.size() - 1; index >= 0; index--) {
            JSONObject data = new JSONObject(posted.get(index).message.getData());
            if (type.equals(data.getString("type"))) {
                return new Page((RoboWebMessagePort) posted.get(index).message.getPorts()[0],
                        data.getString("token"));
            }
        }
        throw new AssertionError("nothing posted of type " + type);
    }

    /** Sends a JSON text with the channel's token put in for {token}, then lets the shell run. */
    public void send(String json) {
        port.postMessage(new WebMessage(json.replace("{token}", token)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public List<JSONObject> received() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (String data : port.getReceivedMessages()) {
            messages.add(new JSONObject(data));
        }
        return messages;
    }

    public JSONObject last() throws JSONException {
        List<JSONObject> messages = received();
        if (messages.isEmpty()) throw new AssertionError("the page got nothing");
        return messages.get(messages.size() - 1);
    }

    public int count() {
        return port.getReceivedMessages().size();
    }
}
