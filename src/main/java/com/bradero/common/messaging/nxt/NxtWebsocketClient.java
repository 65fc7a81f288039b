/*
 * Declares a websocket client that is also an interruptible channel, opened asynchronously from a
 * configuration, with a settable sender listener and message consumer.
 */
package com.bradero.common.messaging.nxt;

import com.bradero.common.messaging.Messaging;

import java.nio.channels.InterruptibleChannel;
import java.util.concurrent.CompletableFuture;

public interface NxtWebsocketClient  extends InterruptibleChannel{

    CompletableFuture<Messaging> open(NxtWebsocketConfiguration config);

    void setMessageSenderListener(NxtMessageSenderListener listener);

    void setMessageConsumer(NxtMessageConsumer consumer);
}
