/*
 * Stand-in for the Wireless Messaging API's TextMessage, which no registry serves: the called
 * member only.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
