/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves: only the
 * members that the game calls.
 */
package javax.wireless.messaging;

/**
 * 文字短信
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
