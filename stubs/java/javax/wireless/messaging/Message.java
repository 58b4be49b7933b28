/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type the game calls; no registry serves the
 * API. Only the members the project calls are here. The phone's SMS device behind it is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
}
