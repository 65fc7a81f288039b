package com.bradero.common.messaging.nxt;

import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.util.function.Consumer;

/**
 * Receives every message that the nxt websocket client gets from the server.
 */
@FunctionalInterface
public interface NxtMessageConsumer extends Consumer<NxtMessage>
{
}
