package ch.solrerix.p2pkit;

/**
 * Status result reported via {@link P2PKitStatusListener#onError}
 */
public final class StatusResult {

    /**
     * Known status codes. The constructor accepts any int, so codes outside this list can appear.
     */
    public static final int INVALID_APP_KEY = 110;
    public static final int INVALID_APPLICATION_ID = 130;
    public static final int INCOMPATIBLE_CLIENT_VERSION = 140;
    public static final int SERVER_CONNECTION_UNAVAILABLE = 150;

    private final int mStatusCode;

    /**
     * Constructs a new StatusResult with a client status code
     *
     * @param statusCode client status code
     */
    public StatusResult(int statusCode) {
        super();
        this.mStatusCode = statusCode;
    }

    /**
     * Gets the client status code from the result
     *
     * @return client status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Equality and hash code depend only on the status code, so results with equal codes are
     * interchangeable in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatusResult that = (StatusResult) o;

        if (mStatusCode != that.mStatusCode) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mStatusCode;
    }
}
