/*
 * Stand-in for the JSR-120 (Wireless Messaging API) connection that Connector.open("sms://...")
 * returns; only the members the project calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
