/*
 * Stand-in for the JSR-120 (Wireless Messaging API) text message; only the members the project
 * calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
