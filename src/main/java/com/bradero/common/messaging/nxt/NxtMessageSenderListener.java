package com.bradero.common.messaging.nxt;

/**
 * Gets a new {@link NxtMessageSender} each time the nxt websocket client (re-)connects.
 */
@FunctionalInterface
public interface NxtMessageSenderListener
{
    /**
     * @param sender
     *            the sender of the current connection.
     */
    void setSender(NxtMessageSender sender);
}
