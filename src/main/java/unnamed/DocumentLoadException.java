package unnamed;

/** Thrown while a page loads when the server names another URL to load instead. */
public final class DocumentLoadException extends Exception {
    /**
     * Connection.load loads this URL with the same mode and options.
     */
    public final String url;

    public DocumentLoadException(String url) {
        super(url);
        this.url = url;
    }
}
