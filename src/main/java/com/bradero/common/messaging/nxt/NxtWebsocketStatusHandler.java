package com.bradero.common.messaging.nxt;

import java.util.Objects;

/**
 * Hears every status of a nxt websocket client: connects, sends, closes, errors and reconnects.
 */
@FunctionalInterface
public interface NxtWebsocketStatusHandler
{
    /**
     * @param status
     *            the status that occurred.
     */
    void handleError(NxtWebsocketStatus status);

    /**
     * Passes the status on to {@link #handleError(NxtWebsocketStatus)}.
     */
    default void accept(NxtWebsocketStatus status)
    {
        handleError(status);
    }

    /**
     * @return a handler that calls this handler first, then <code>after</code>.
     */
    default NxtWebsocketStatusHandler andThen(NxtWebsocketStatusHandler after)
    {
        Objects.requireNonNull(after, "'after' must not be null.");
        return status -> {
            handleError(status);
            after.handleError(status);
        };
    }
}
