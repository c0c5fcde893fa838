/*
 * Checks how the shell answers the WebView's file chooser: it opens the system document picker for
 * a single file and hands back the chosen content URI, or null when the choice can't be used.
 * Tests call onShowFileChooser directly with hand-built FileChooserParams and an Answer that
 * counts its callbacks, then feed the picker's result through the shadow activity. A test
 * documents provider under docs.test supplies the document, and its sizes map decides what size
 * the shell sees.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import app.FilesProvider;
import app.norbedor.mobile.LauncherActivity;

import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /**
     * The document is created in setup so the provider knows it, and each test sets its size.
     */
    private static final Uri DOCUMENT = Uri.parse("content://docs.test/document/7");

    private LauncherActivity activity;
    private FilesProvider documents;

    /** The page's callback: answered once, with the chosen URIs or null. */
    private static final class Answer implements ValueCallback<Uri[]> {
        /**
         * calls lets a test tell a null answer apart from no answer, and shows that the callback
         * ran exactly once.
         */
        int calls;
        Uri[] value;

        @Override public void onReceiveValue(Uri[] value) {
            calls++;
            this.value = value;
        }
    }

    /**
     * Only the mode and the accept types vary between tests. createIntent returns null, so the
     * picker intent the tests assert on can't come from it.
     */
    private static FileChooserParams params(int mode, String... accept) {
        return new FileChooserParams() {
            @Override public int getMode() {
                return mode;
            }

            @Override public String[] getAcceptTypes() {
                return accept;
            }

            @Override public boolean isCaptureEnabled() {
                return false;
            }

            @Override public CharSequence getTitle() {
                return null;
            }

            @Override public String getFilenameHint() {
                return null;
            }

            @Override public Intent createIntent() {
                return null;
            }
        };
    }

    @Before
    public void launch() {
        documents = FilesProvider.register("docs.test");
        documents.create(DOCUMENT);
        activity = Start.launch(Start.launcherIntent()).get();
    }

    private Answer choose(FileChooserParams params) {
        Answer answer = new Answer();
        // Returning true tells the WebView that the shell has taken charge of answering the
        // callback.
        assertTrue(shadowOf(activity.webView).getWebChromeClient()
                .onShowFileChooser(activity.webView, answer, params));
        return answer;
    }

    /**
     * Opens a single-file image/png chooser and delivers the given picker result as is; the caller
     * reads the outcome from the returned Answer.
     */
    private Answer chooseAndReturn(int resultCode, Intent data) {
        Answer answer = choose(params(FileChooserParams.MODE_OPEN, "image/png"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return answer;
    }

    @Test
    public void aChosenDocumentReachesThePage() {
        documents.sizes.put(DOCUMENT, 1234L);
        // The accept list mixes an empty entry, a wildcard, mixed case and a second type, and from
        // it the picker intent is expected to carry image/png, lowercased from Image/PNG.
        Answer answer = choose(params(FileChooserParams.MODE_OPEN, "", "*/*", "Image/PNG", "text/plain"));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("image/png", started.intent.getType());
        // The picker result is delivered synchronously, so the answer can be checked right away
        // with no looper idle.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));

        assertEquals(1, answer.calls);
        assertArrayEquals(new Uri[] {DOCUMENT}, answer.value);
    }

    @Test
    public void unusableChoicesAnswerNull() {
        // One byte over 512 MiB (512*1024*1024+1 = 536870913 bytes) is refused with a null answer.
        documents.sizes.put(DOCUMENT, 512L * 1024 * 1024 + 1);
        assertNull(chooseAndReturn(Activity.RESULT_OK, new Intent().setData(DOCUMENT)).value);

        // A document with no known size is refused as well.
        documents.sizes.remove(DOCUMENT);
        assertNull(chooseAndReturn(Activity.RESULT_OK, new Intent().setData(DOCUMENT)).value);

        documents.sizes.put(DOCUMENT, 10L);
        // A file: URI is refused even though a size is set, and the callback still runs once with
        // null.
        Answer fileUri = chooseAndReturn(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertEquals(1, fileUri.calls);
        assertNull(fileUri.value);

        // A result carrying two URIs in its ClipData is refused.
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("files", DOCUMENT);
        clip.addItem(new ClipData.Item(Uri.parse("content://docs.test/document/8")));
        several.setClipData(clip);
        assertNull(chooseAndReturn(Activity.RESULT_OK, several).value);

        // A cancelled picker also answers null, exactly once.
        Answer cancelled = chooseAndReturn(Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.calls);
        assertNull(cancelled.value);
    }

    @Test
    public void onlyASingleFileChooserOnTheHomeOriginOpensThePicker() {
        // A multiple-file chooser is answered null at once.
        Answer multiple = choose(params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/png"));
        assertEquals(1, multiple.calls);
        assertNull(multiple.value);

        // After a foreign origin is loaded, even a valid single-file request answers null; the
        // final check shows that neither request started a picker.
        activity.webView.loadUrl("https://evil.example/");
        Answer foreign = choose(params(FileChooserParams.MODE_OPEN, "image/png"));
        assertEquals(1, foreign.calls);
        assertNull(foreign.value);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
