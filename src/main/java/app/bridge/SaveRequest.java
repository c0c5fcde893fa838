package app.bridge;

/** A file the page asked to save: its id, suggested title, MIME type and size. */
public final class SaveRequest {
    public final String id;
    public final String title;
    public final String mimeType;
    public final long size;

    /**
     * Argument order differs from field order: size comes second, before title and MIME type.
     */
    public SaveRequest(String id, long size, String title, String mimeType) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
    }
}
