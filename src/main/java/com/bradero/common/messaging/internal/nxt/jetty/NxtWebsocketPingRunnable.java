/*
 * Keeps a Jetty websocket session alive by sending a fixed ping payload in a loop. The loop ends
 * when the thread is interrupted, when the remote endpoint cannot be obtained, or when too many
 * consecutive pings fail. setSession must be called before run, which otherwise throws
 * NullPointerException. Failures are reported as NxtWebsocketStatus values to the handler held in
 * a shared AtomicReference, but only if a handler is present.
 */
package com.bradero.common.messaging.internal.nxt.jetty;

import com.google.common.base.Preconditions;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants;
import com.bradero.common.messaging.nxt.NxtWebsocketStatus;
import com.bradero.common.messaging.nxt.NxtWebsocketStatusHandler;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for sending continuous pings.
 */
public final class NxtWebsocketPingRunnable implements Runnable {

    /**
     * Default ping interval time in milliseconds.
     */
    private static final int DEFAULT_PING_INTERVAL_IN_MS = 10000;
    /**
     * Default number of missing pings allowed, before a {@link NxtWebsocketStatusConstants#ERROR_5000_MISSING_PING} status
     * will be send, via {@link #pingErrorHandler}.
     */
    private static final int DEFAULT_MISSING_PING_LIMIT = 10;

    private static final Logger LOG = LoggerFactory.getLogger(NxtWebsocketPingRunnable.class);
    /**
     * Ping data.
     */
    private static final byte[] PING_CONTENT = new byte[]{8, 1, 8, 1};


    /**
     * Handler notified on ping errors. Might be changed via thread safe methods.
     */
    private final AtomicReference<NxtWebsocketStatusHandler> pingErrorHandler;
    /**
     * Ping interval. Duration between sending pings.
     */
    private long pingIntervalInMs = DEFAULT_PING_INTERVAL_IN_MS;
    /**
     * Upper ping loss bound. After this amount of missing pings, the pingErrorHandler is invoked.
     */
    private int missingPingLimit = DEFAULT_MISSING_PING_LIMIT;


    /**
     * Index for counting missing pings. Can be reset via {@link #reset()}.
     */
    private int missingPingIndex = 1;

    private Session jettySession;

    /**
     * @param onFailure Upon failing sending ping from this runnable
     */
    public NxtWebsocketPingRunnable(AtomicReference<NxtWebsocketStatusHandler> onFailure) {
        // The reference is stored rather than its content, so any holder of it can swap the
        // handler. setStatusHandler writes into this same reference.
        this.pingErrorHandler = Objects.requireNonNull(onFailure, "'onFailor' must not be null.");
    }

    @Override
    public void run() {

        final Session notNullSession = Objects.requireNonNull(jettySession, "'jettySession' must not be null.");

        // The handler is read once per run, so the whole loop reports to the handler present at
        // start. If the reference is empty, failures reach no handler, and only the missing-ping
        // limit is logged.
        final Optional<NxtWebsocketStatusHandler> localPingErrorHandler = Optional.ofNullable(pingErrorHandler.get());

        // Thread.interrupted clears the flag as it checks it, so an interrupt arriving between
        // rounds ends the loop with the flag reset.
        while (!Thread.interrupted()) {

            final ByteBuffer data = ByteBuffer.wrap(PING_CONTENT);
            // The endpoint is fetched anew each round. If it cannot be obtained,
            // safeGetRemoteEndpoint has already informed the handler and run simply returns.
            final Optional<RemoteEndpoint> remote = safeGetRemoteEndpoint(notNullSession, localPingErrorHandler);

            if (!remote.isPresent()) {
                return;
            }

            try {
                remote
                        .get()
                        .sendPing(data);

                // reset ping counter
                missingPingIndex = 1;
            } catch (Throwable e) {
                // Any Throwable from sendPing counts as a missed ping. The counter starts at 1 and
                // includes the current failure: with the default limit of 10, the first nine
                // consecutive failures only increment it, and the tenth reports
                // ERROR_5000_MISSING_PING and ends run.
                if (missingPingLimit == missingPingIndex) {

                    final NxtWebsocketStatus error5000 = NxtWebsocketStatusConstants.ERROR_5000_MISSING_PING.withException(e);

                    LOG.debug("Missing ping limit={} reached. {} {}",
                            missingPingLimit,
                            error5000,
                            localPingErrorHandler.map(presentHandler -> "-> will publish to " + presentHandler).orElse("")
                    );

                    localPingErrorHandler.ifPresent(handler -> handler.accept(error5000));
                    return;
                } else {
                    ++missingPingIndex;
                }
            }
            try {
                // The sleep follows every attempt, successful or not, so failed pings are retried
                // at the same interval. An interrupt during the sleep ends the loop.
                Thread.sleep(pingIntervalInMs);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Returns the endpoint, or an empty Optional after notifying the handler. A WebSocketException
     * is reported as ERROR_5007_SESSION_CLOSED, and any other exception as a status with code -1.
     */
    private Optional<RemoteEndpoint> safeGetRemoteEndpoint(Session notNullSession, Optional<NxtWebsocketStatusHandler> pingErrorHandler) {
        Optional<RemoteEndpoint> remote = Optional.empty();
        try {
            remote = Optional.of(notNullSession.getRemote());
        } catch (WebSocketException e) {
            pingErrorHandler.ifPresent(handler -> handler.accept(NxtWebsocketStatusConstants.ERROR_5007_SESSION_CLOSED.withException(e)));
        } catch (Exception e) {
            pingErrorHandler.ifPresent(handler ->
                    handler.accept(
                            new NxtWebsocketStatus(-1,
                                    "Unexpected error while getting jetty websocket endpoint."
                            ).withException(e)
                    )
            );
        }
        return remote;
    }

    /**
     * The interval must be positive. The loop reads it at each sleep.
     */
    public void setPingIntervalInMs(long pingIntervalInMs) {
        Preconditions.checkArgument(pingIntervalInMs > 0, "'pingIntervalInSeconds' must be > 0");
        this.pingIntervalInMs = pingIntervalInMs;
    }

    /**
     * The limit counts consecutive failures including the one that triggers the report, so a value
     * of 1 reports the very first failed ping.
     */
    public void setMissingPingLimitBeforeThrowException(int missingPingLimit) {
        Preconditions.checkArgument(missingPingLimit > 0, "'missingPingLimit' must be > 0");
        this.missingPingLimit = missingPingLimit;
    }

    public void setSession(Session session) {
        this.jettySession = session;
    }

    /**
     * A run already in progress keeps the handler it read at its start, so the new handler applies
     * to later runs only.
     */
    public void setStatusHandler(NxtWebsocketStatusHandler statusHandler) {
        Objects.requireNonNull(statusHandler, "'statusHandler' must not be null.");
        pingErrorHandler.set(statusHandler);
    }

    /**
     * Sets the consecutive-failure count back to its starting value of 1, the same value a
     * successful ping restores.
     */
    public void reset() {
        this.missingPingIndex = 1;
    }
}
