/*
 * Notified of relay connection outcomes. The enum lists each state that can be reported.
 */
package ch.solrerix.p2pkit.internal.relay;

public interface StateListener {
  enum ConnectionState {
    STATE_CONNECTED, STATE_DISCONNECTED, STATE_VERSION_TOO_OLD, STATE_INVALID_APP_KEY, STATE_INVALID_PACKAGE_NAME
  }

  void onStateChanged(ConnectionState state);
}
