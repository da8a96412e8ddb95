/*
 * Declares one callback per message class for these four message kinds; Java picks the overload
 * from the argument's static type at the call site.
 */
package ch.solrerix.messaging.codec;

import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.ProxyConnectResponseMessage;
import ch.solrerix.messaging.message.AppConnectResponseMessage;
import ch.solrerix.messaging.message.UserMessage;

public interface MessageVisitor {

    public void visit(ProxyConnectResponseMessage message);

    public void visit(AppConnectResponseMessage message);

    public void visit(DiscoveryUnicastMessage message);

    public void visit(UserMessage message);

}
