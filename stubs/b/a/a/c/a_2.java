/*
 * Stand-in for the observer of b.a.a.d (see d.java).
 */
package b.a.a.c;

public interface a_2 {

    /** Why a connection closed. */
    enum a_3 {
        NORMAL, CANNOT_CONNECT, CONNECTION_LOST
    }

    /** The connection is open. */
    void a();

    /** The connection is closed. */
    void a(a_3 code, String reason);

    /** A binary message arrived. */
    void b(byte[] message);
}
