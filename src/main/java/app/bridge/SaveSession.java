/*
 * Holds the state of one pending save: the request, the bridge generation it belongs to and, once
 * accepted, the document URI and open stream; ownsDocument decides whether closeSession deletes
 * the document.
 */
package app.bridge;

import android.net.Uri;

import java.io.OutputStream;

/** Owns one file at a time. */
public final class SaveSession {
    public final SaveRequest request;
    public final long generation;
    public Uri uri;
    public OutputStream stream;
    public boolean ownsDocument;
    public long byteCount;
    public long nextChunkIndex;

    public SaveSession(SaveRequest request, long generation) {
        this.request = request;
        this.generation = generation;
    }
}
