package unnamed;

/** A value that the server hands the client and that the next request sends back. */
public final class ValueCache {
    /**
     * Sent as an int with every request, and 0 until store is first called.
     */
    static int value;

    private ValueCache() {
    }

    public static synchronized void store(int v) {
        value = v;
    }
}
