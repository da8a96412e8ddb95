/*
 * Stand-in for the connection options of b.a.a.d (see d.java).
 */
package b.a.a;

public class h {

    /** Connect timeout in milliseconds. */
    public int a = 10000;

    public h() {
    }

    public h(h other) {
        this.a = other.a;
    }
}
