/*
 * Stand-in for the Wireless Messaging API's MessageConnection, which no registry serves: the
 * called members only (close comes from javax.microedition.io.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
