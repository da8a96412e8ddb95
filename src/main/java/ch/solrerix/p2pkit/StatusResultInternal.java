/*
 * Immutable wrapper around an integer status code, with the named constants as known values.
 * Equality and hashing use only the code, so two instances built from 150 are equal and both hash
 * to 150.
 */
package ch.solrerix.p2pkit;

public final class StatusResultInternal {
    public static final int INVALID_APP_KEY = 110;
    public static final int INVALID_APPLICATION_ID = 130;
    public static final int INCOMPATIBLE_CLIENT_VERSION = 140;
    public static final int SERVER_CONNECTION_UNAVAILABLE = 150;

    private final int statusCode;

    public StatusResultInternal(int statusCode) {
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatusResultInternal that = (StatusResultInternal) o;

        return statusCode == that.statusCode;

    }

    @Override
    public final int hashCode() {
        return statusCode;
    }
}
