/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves: only the
 * members that the game calls.
 */
package javax.wireless.messaging;

/**
 * 短信
 */
public interface Message {
}
