package com.bradero.common.messaging.nxt;

import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Completion of the returned future reports the send step only; server-side processing errors are
 * read from the status code it carries.
 */
public interface NxtMessageSender
{
    /**
     * @param message the message that should be send to the nxt service.
     * 
     * @return a {@link CompletableFuture} with the {@link NxtWebsocketStatus websocket state}. Note that an 'send completion' is not equivalent to a
     *         'processing completion' at the server. For a server related processing error, inspect the error code within the
     *         websocket return value.
     * 
     */
    CompletableFuture<NxtWebsocketStatus> send(NxtMessage message);
}
