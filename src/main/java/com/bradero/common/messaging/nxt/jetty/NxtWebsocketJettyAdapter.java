/*
 * Receives Jetty websocket callbacks and passes them on to the owning client. A connect hands the
 * session to the client, completes the shared messaging future and reports a successful connect.
 * Text frames go to the client with a JSON converter, and binary frames are rejected. Errors and
 * closes become a status that reaches the client's current handler, and a status code outside 0 to
 * 999 starts a reconnect on a separate thread. Debug logging runs only when the configuration is
 * verbose.
 */
package com.bradero.common.messaging.nxt.jetty;

import com.google.common.collect.Range;
import com.bradero.common.messaging.Messaging;
import com.bradero.common.messaging.internal.nxt.ConnectionEstablishStatusHandler;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants;
import com.bradero.common.messaging.internal.nxt.dto.json.JsonToMessageConverter;
import com.bradero.common.messaging.nxt.NxtWebsocketConfiguration;
import com.bradero.common.messaging.nxt.NxtWebsocketStatus;
import com.bradero.common.messaging.nxt.NxtWebsocketStatusHandler;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty websocket adapter of the websocket client. Forwards incoming messages to the client, informs the status handler
 * and triggers a reconnect on errors and closed connections.
 */
class NxtWebsocketJettyAdapter extends WebSocketAdapter implements NxtWebsocketStatusHandler {

    /**
     * Codes 0 to 999 count as still connected and skip the reconnect, while a close code such as
     * 1000 or 1006 lies outside this range and triggers one.
     */
    private static final Range<Integer> CONNECTED_STATUS_RANGE = Range.closedOpen(0, 1000);
    /**
     * One converter instance is shared by every adapter for parsing text frames.
     */
    private static final JsonToMessageConverter defaultTextToMessageConverter = new JsonToMessageConverter();
    private static final Logger LOG = LoggerFactory.getLogger(NxtWebsocketJettyAdapter.class);

    private final NxtWebsocketJettyClient nxtJettyWebsocketClient;
    private final NxtWebsocketConfiguration nxtWebsocketConfig;
    /**
     * Completed on the first connect, and the same future is handed to each reconnect attempt.
     */
    private final CompletableFuture<Messaging> messagingFuture; 

    NxtWebsocketJettyAdapter(NxtWebsocketJettyClient nxtJettyWebsocketClient, NxtWebsocketConfiguration nxtWebsocketConfig, CompletableFuture<Messaging> messagingFuture) {
        this.nxtJettyWebsocketClient = Objects.requireNonNull(nxtJettyWebsocketClient, "'nxtJettyWebsocketClient' must not be null.");
        this.nxtWebsocketConfig = Objects.requireNonNull(nxtWebsocketConfig, "'nxtWebsocketConfig' must not be null.");
        this.messagingFuture = Objects.requireNonNull(messagingFuture, "'messagingFuture' must not be null.");
    }

    @Override
    public void onWebSocketConnect(Session jettySession) {
        super.onWebSocketConnect(jettySession);
        log(() -> LOG.debug("Websocket jetty client successfully connected with session {}.", jettySession));
        // The client gets the session before the future completes and before the handler hears of
        // the connect.
        nxtJettyWebsocketClient.setupOpenJettyWebsocketSession(jettySession);
        // CompletableFuture.complete has no effect once the future is done, so after a reconnect
        // the first Messaging value stays.
        messagingFuture.complete(new Messaging() {
        });
        notifyStatusHandler(NxtWebsocketStatusConstants.SUCCESSFUL_CONNECT);
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        super.onWebSocketBinary(payload, offset, len);
        throw new UnsupportedOperationException("Binary format currently not supported.");
    }

    @Override
    public void onWebSocketText(String message) {
        super.onWebSocketText(message);
        nxtJettyWebsocketClient.consumeMessageOrLogAsDebug(message, defaultTextToMessageConverter);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        super.onWebSocketError(cause);
        handleErrorAndTriggerReconnect(new NxtWebsocketStatus(cause));
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);

        NxtWebsocketStatus status = null;

        // Only a close without a reason is mapped to a predefined status; a close with a reason
        // keeps its own code and text.
        if (reason == null) {
            switch (statusCode) {
            case 1000:
                status = NxtWebsocketStatusConstants.STATUS_1000_SERVER_CLOSE;
                break;

            case 1001:
                status = NxtWebsocketStatusConstants.STATUS_1001_SERVER_GOING_AWAY;
                break;

            case 1002:
                status = NxtWebsocketStatusConstants.STATUS_1002_PROTOCOL_ERROR;
                break;

            case 1003:
                status = NxtWebsocketStatusConstants.STATUS_1003_UNKNOWN_MESSAGE_FORMAT;
                break;

            case 1006:
                status = NxtWebsocketStatusConstants.STATUS_1006_CONNECTION_ABNORMALY_CLOSE;
                break;

            case 1007:
                status = NxtWebsocketStatusConstants.STATUS_1007_NO_UTF8_MESSAGE;
                break;

            case 1009:
                status = NxtWebsocketStatusConstants.STATUS_1009_TO_BIG_MESSAGE;
                break;

            // Other codes without a reason, for example 1011, get a new status whose reason is
            // null.
            default:
                status = new NxtWebsocketStatus(statusCode, reason);
                break;
            }
        } else {
            status = new NxtWebsocketStatus(statusCode, reason);
        }

        // Every close goes through the range check, so even a normal 1000 close reconnects.
        handleErrorAndTriggerReconnect(status);
    }

    private void notifyStatusHandler(NxtWebsocketStatus status) {
        // The handler is fetched on every call rather than cached, and if it is null no one is
        // notified.
        NxtWebsocketStatusHandler handler = nxtJettyWebsocketClient.getWebsocketStatusHandler().get();
        if (handler != null) {
            log(() -> LOG.debug("Websocket jetty client inform status handler '{}' about: '{}'", handler.getClass().getSimpleName(), status));
            handler.accept(status);
        }
    }

    private void handleErrorAndTriggerReconnect(NxtWebsocketStatus status) {
        // The handler is notified before the reconnect decision, so it sees statuses that do not
        // reconnect as well.
        notifyStatusHandler(status);

        if (CONNECTED_STATUS_RANGE.contains(status.getCode())) {
            log(() -> LOG.debug("Websocket jetty client not going to reconnect because status is in range {}.", CONNECTED_STATUS_RANGE));
        } else {
            log(() -> LOG.debug("Websocket jetty client is going to reconnect."));

            // The steps run in order: reset the connection-establish handler, prepare the client
            // for reconnection, then start the retry thread with the status that caused it.
            ConnectionEstablishStatusHandler.restart(nxtJettyWebsocketClient.getWebsocketStatusHandler().get());
            nxtJettyWebsocketClient.initReconnection();
            nxtJettyWebsocketClient.tryToReconnectInSeparateThread(nxtWebsocketConfig, messagingFuture, status);
        }
    }

    /**
     * Log calls are wrapped in lambdas so their arguments are built only when verbose logging is
     * on.
     */
    private void log(Runnable doLogMessage) {
        if (nxtWebsocketConfig.isVerbose()) {
            doLogMessage.run();
        }
    }

    @Override
    public void handleError(NxtWebsocketStatus error) {
        handleErrorAndTriggerReconnect(error);
    }

}
