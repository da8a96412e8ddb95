/*
 * Stand-in for the web socket exception of b.a.a.d (see d.java).
 */
package b.a.a;

public class e extends Exception {

    public e(String message) {
        super(message);
    }
}
