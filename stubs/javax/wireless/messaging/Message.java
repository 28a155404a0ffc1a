/*
 * Stand-in for the Wireless Messaging API's Message, which no registry serves: the called
 * member only.
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);
}
