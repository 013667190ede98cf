/*
 * Exposes the channel of an established broker connection, over which client messages go out.
 */
package com.torronix.enterprise.testacceleration.client.connector;

import com.torronix.enterprise.testdistribution.broker.protocol.messages.client.ClientMessage;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;

public interface BrokerConnection {

    WebSocketChannel<ClientMessage> getChannel();
}
