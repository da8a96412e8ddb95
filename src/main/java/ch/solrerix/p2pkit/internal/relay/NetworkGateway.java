/*
 * The contract for the relay network link. It covers start and stop with an Android Context,
 * sending routed messages, and a connection flag. It also has add/remove pairs for state,
 * discovery-message and payload listeners.
 */
package ch.solrerix.p2pkit.internal.relay;

import android.content.Context;

import ch.solrerix.messaging.message.RoutedMessage;

public interface NetworkGateway {
  void addStateListener(StateListener listener);

  void removeStateListener(StateListener listener);

  void addMessageListener(MessageSink listener);

  void removeMessageListener(MessageSink listener);

  void addPayloadListener(PayloadListener listener);

  void removePayloadListener(PayloadListener listener);

  void sendMessage(RoutedMessage message);

  boolean isConnected();

  void stop(Context context, boolean force);

  void start(Context context);
}
