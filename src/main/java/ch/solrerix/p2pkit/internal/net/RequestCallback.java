/*
 * HttpRequestTask calls this on the main thread after each request, without the reply.
 */
package ch.solrerix.p2pkit.internal.net;

public interface RequestCallback {

    void onComplete();
}
