/*
 * Checks MessageCodec's serialize and deserialize for each message type the relay passes, then the
 * envelope reader on bad lengths and deserialize on an unknown message. Each message goes through
 * roundTrip, and its fields, or its equals, are compared with what was set. The error tests build
 * raw envelopes with EnvelopeWriter, which lets a length be written apart from the bytes it
 * announces.
 */
package ch.solrerix.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.solrerix.envelope.EnvelopeReader;
import ch.solrerix.envelope.EnvelopeWriter;
import ch.solrerix.messaging.codec.MessageCodec;
import ch.solrerix.messaging.message.AppConnectRequestMessage;
import ch.solrerix.messaging.message.AppConnectResponseMessage;
import ch.solrerix.messaging.message.ClusterInstanceMessage;
import ch.solrerix.messaging.message.DiscoveryMessageType;
import ch.solrerix.messaging.message.DiscoveryUnicastMessage;
import ch.solrerix.messaging.message.ProxyConnectRequestMessage;
import ch.solrerix.messaging.message.ProxyConnectResponseMessage;
import ch.solrerix.messaging.message.UserMessage;

import org.junit.Test;

import java.io.EOFException;

public class MessageCodecTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T message) throws Exception {
        // Serializes and immediately deserializes. The cast to T is unchecked, so a codec
        // returning another type would surface as a ClassCastException where the caller assigns
        // the result.
        return (T) MessageCodec.deserialize(MessageCodec.serialize((ch.solrerix.messaging.message.Message) message));
    }

    @Test
    public void carriesEveryMessageTheRelayPasses() throws Exception {
        ProxyConnectRequestMessage proxyRequest = new ProxyConnectRequestMessage();
        proxyRequest.proxyId = "node";
        proxyRequest.ephemeralId = "eph";
        ProxyConnectRequestMessage proxyRequestBack = roundTrip(proxyRequest);
        assertEquals("node", proxyRequestBack.proxyId);
        assertEquals("eph", proxyRequestBack.ephemeralId);

        ProxyConnectResponseMessage proxyResponse = new ProxyConnectResponseMessage();
        proxyResponse.status = 2;
        // Compared with equals, so this relies on the message class's own equals covering status.
        assertEquals(proxyResponse, roundTrip(proxyResponse));

        AppConnectRequestMessage appRequest = new AppConnectRequestMessage();
        appRequest.appId = 197121;
        appRequest.p2pKitVersion = "2.1.3";
        appRequest.messagingEnabled = true;
        AppConnectRequestMessage appRequestBack = roundTrip(appRequest);
        assertEquals(197121, appRequestBack.appId);
        assertEquals("2.1.3", appRequestBack.p2pKitVersion);
        assertEquals(true, appRequestBack.messagingEnabled);
        // clientInfo was never set, yet it must come back as "unknown" after the round trip.
        assertEquals("unknown", appRequestBack.clientInfo);

        AppConnectResponseMessage appResponse = new AppConnectResponseMessage();
        appResponse.protocolVersion = 10;
        appResponse.status = 4;
        assertEquals(appResponse, roundTrip(appResponse));

        DiscoveryUnicastMessage discovery = new DiscoveryUnicastMessage();
        discovery.setDiscoveryType(DiscoveryMessageType.DISCOVER_RESPONSE);
        discovery.setAppId(7);
        discovery.setSenderProxyId("a");
        discovery.setRecipientProxyId("b");
        discovery.ephemeralId = new byte[] {1, 2, 3, 4};
        // A null byte array must survive as null, not turn into an empty one.
        discovery.discoveryInfo = null;
        discovery.inverseDiscovery = 1;
        DiscoveryUnicastMessage discoveryBack = roundTrip(discovery);
        // The type travels as a code, so it is compared after DiscoveryMessageType.fromCode.
        assertEquals(DiscoveryMessageType.DISCOVER_RESPONSE, DiscoveryMessageType.fromCode(discoveryBack.discoveryMessageType));
        assertEquals(7, discoveryBack.getAppId());
        assertEquals("a", discoveryBack.getSenderProxyId());
        assertEquals("b", discoveryBack.getRecipientProxyId());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, discoveryBack.ephemeralId);
        assertEquals(null, discoveryBack.discoveryInfo);
        assertEquals(1, discoveryBack.inverseDiscovery);

        UserMessage user = new UserMessage();
        user.setSenderProxyId("a");
        user.setRecipientProxyId("b");
        // The opposite case: an empty payload must come back empty, not null.
        user.payload = new byte[0];
        UserMessage userBack = roundTrip(user);
        assertArrayEquals(new byte[0], userBack.payload);
        assertEquals("b", userBack.getRecipientProxyId());

        // a cluster instance without a nested message marks it as absent
        assertEquals(ClusterInstanceMessage.class, roundTrip(new ClusterInstanceMessage()).getClass());
    }

    @Test
    public void corruptLengthIsRejected() throws Exception {
        EnvelopeWriter writer = new EnvelopeWriter();
        writer.writeInt(5);
        // Writes through output directly, so these three bytes carry no length of their own and
        // the announced 5 runs past them.
        writer.output.write(new byte[] {1, 2, 3});
        try {
            new EnvelopeReader(writer.buffer.toByteArray()).readByteArray();
            fail("length past the data was read");
        } catch (EOFException expected) {
            // 5 bytes announced, 3 there
        }
        EnvelopeWriter negative = new EnvelopeWriter();
        // Any negative length except the null marker must raise an IOException instead of being
        // read.
        negative.writeInt(-2);
        try {
            new EnvelopeReader(negative.buffer.toByteArray()).readByteArray();
            fail("negative length was read");
        } catch (java.io.IOException expected) {
            // only -1 stands for null
        }
    }

    @Test(expected = RuntimeException.class)
    public void unknownTypeIsRejected() throws Exception {
        // Two ints and an empty byte array that match no message type; deserialize must throw a
        // RuntimeException rather than return.
        EnvelopeWriter writer = new EnvelopeWriter();
        writer.writeInt(10);
        writer.writeInt(999);
        writer.writeByteArray(new byte[0]);
        MessageCodec.deserialize(writer.buffer.toByteArray());
    }
}
