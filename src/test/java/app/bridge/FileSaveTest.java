/*
 * Checks the file-save bridge, which writes bytes streamed by the page into a document the user
 * picks, over a confirmed message port. Setup registers a test documents provider under the
 * docs.test authority, launches the activity, checks that the handshake token is 64 lowercase hex
 * characters, and acknowledges it. Each save runs in order: save-request opens the create-document
 * picker, pick feeds the picker's result back, and then numbered save-chunk messages followed by
 * save-end write the bytes. Every step's answer is read from the newest message on the page's
 * port.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.FilesProvider;
import app.Page;
import app.norbedor.mobile.LauncherActivity;

import host.Start;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileSaveTest {
    /**
     * The fake picker returns this URI, and pick creates its row; after a cancelled or failed save
     * the tests check that the row is gone.
     */
    private static final Uri DOCUMENT = Uri.parse("content://docs.test/document/1");

    private LauncherActivity activity;
    private FilesProvider documents;
    private Page page;

    @Before
    public void launchAndAcknowledgePort() throws Exception {
        documents = FilesProvider.register("docs.test");
        activity = Start.launch(Start.launcherIntent()).get();
        page = Page.of(activity.webView, "port-handshake-v1");
        assertTrue(page.token.matches("[0-9a-f]{64}"));
        page.send("{\"v\":1,\"type\":\"port-ack-v1\",\"token\":\"{token}\"}");
    }

    /**
     * The mime type is sent as " Text/Plain " with spaces and capitals, so the test can check that
     * the picker intent carries it trimmed and lowercased.
     */
    private void request(String id, String name, long size) {
        page.send("{\"v\":1,\"type\":\"save-request-v1\",\"token\":\"{token}\",\"id\":\"" + id
                + "\",\"name\":\"" + name + "\",\"mime\":\" Text/Plain \",\"size\":" + size + "}");
    }

    /**
     * Chunk data uses standard Base64 rather than URL-safe Base64, and the index counts up from 0;
     * an index that skips ahead fails the save.
     */
    private void chunk(String id, long index, byte[] bytes) {
        page.send("{\"v\":1,\"type\":\"save-chunk-v1\",\"token\":\"{token}\",\"id\":\"" + id
                + "\",\"index\":" + index + ",\"data\":\"" + Base64.getEncoder().encodeToString(bytes) + "\"}");
    }

    private void end(String id) {
        page.send("{\"v\":1,\"type\":\"save-end-v1\",\"token\":\"{token}\",\"id\":\"" + id + "\"}");
    }

    /** The user picks the document in the document app's picker. */
    private ShadowActivity.IntentForResult pick(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode,
                resultCode == Activity.RESULT_OK ? new Intent().setData(documents.create(DOCUMENT)) : null);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private String lastStatus() throws Exception {
        return page.last().getString("status");
    }

    @Test
    public void aSaveWritesExactlyTheBytesSent() throws Exception {
        request("save-1", "notes/today:1.txt", 5);
        ShadowActivity.IntentForResult started = pick(Activity.RESULT_OK);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("text/plain", started.intent.getType());
        // The slash and the colon in the requested name both come out as underscores in the
        // suggested title.
        assertEquals("notes_today_1.txt", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // accepted arrives only after the picker has returned a document.
        assertEquals("accepted", lastStatus());

        chunk("save-1", 0, new byte[] {1, 2, 3});
        chunk("save-1", 1, new byte[] {4, 5});
        end("save-1");
        assertEquals("save-result-v1", page.last().getString("type"));
        assertEquals("complete", lastStatus());
        // The file has to hold both chunks joined in index order, exactly the 5 bytes that were
        // declared.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(documents.file(DOCUMENT).toPath()));
    }

    @Test
    public void cancelsAndFailuresDeleteTheDocument() throws Exception {
        request("cancelled", "a.txt", 5);
        pick(Activity.RESULT_OK);
        page.send("{\"v\":1,\"type\":\"save-cancel-v1\",\"token\":\"{token}\",\"id\":\"cancelled\"}");
        assertEquals("cancelled", lastStatus());
        assertFalse(documents.rows.contains(DOCUMENT));

        // Sending chunk 1 before chunk 0 fails the save, and the document is removed.
        request("out-of-order", "a.txt", 5);
        pick(Activity.RESULT_OK);
        chunk("out-of-order", 1, new byte[] {1});
        assertEquals("failed", lastStatus());
        assertFalse(documents.rows.contains(DOCUMENT));

        // The declared size is 2 but one chunk carries 3 bytes, so the save fails as soon as that
        // chunk arrives, before any save-end.
        request("too-long", "a.txt", 2);
        pick(Activity.RESULT_OK);
        chunk("too-long", 0, new byte[] {1, 2, 3});
        assertEquals("failed", lastStatus());
        assertFalse(documents.rows.contains(DOCUMENT));

        request("timed-out", "a.txt", 5);
        pick(Activity.RESULT_OK);
        // With no chunks for five minutes, the save fails, the answer carries its id, and the
        // document is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("timed-out", page.last().getString("id"));
        assertEquals("failed", lastStatus());
        assertFalse(documents.rows.contains(DOCUMENT));
    }

    @Test
    public void aCancelledPickerOrAReusedIdIsRefused() throws Exception {
        request("picker", "a.txt", 5);
        pick(Activity.RESULT_CANCELED);
        assertEquals("cancelled", lastStatus());

        // An id that was used once, even by a save cancelled in the picker, is rejected and opens
        // no second picker.
        request("picker", "a.txt", 5);
        assertEquals("rejected", lastStatus());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
