package com.bradero.common.messaging.nxt.jetty;

import com.bradero.common.messaging.Messaging;
import com.bradero.common.messaging.internal.ExponentialBackoffWide;
import com.bradero.common.messaging.internal.nxt.ConnectionEstablishStatusHandler;
import com.bradero.common.messaging.internal.nxt.NxtReconnectInterrupter;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketRequestHeader;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants;
import com.bradero.common.messaging.internal.nxt.dto.json.MessageToJsonConverter;
import com.bradero.common.messaging.internal.nxt.jetty.NxtWebsocketMessageSender;
import com.bradero.common.messaging.internal.nxt.jetty.NxtWebsocketPingRunnable;
import com.bradero.common.messaging.internal.nxt.jetty.QbertExecutorService;
import com.bradero.common.messaging.nxt.NxtBackoffStrategy;
import com.bradero.common.messaging.nxt.NxtMessageConsumer;
import com.bradero.common.messaging.nxt.NxtMessageSender;
import com.bradero.common.messaging.nxt.NxtMessageSenderListener;
import com.bradero.common.messaging.nxt.NxtWebsocketClient;
import com.bradero.common.messaging.nxt.NxtWebsocketConfiguration;
import com.bradero.common.messaging.nxt.NxtWebsocketStatus;
import com.bradero.common.messaging.nxt.NxtWebsocketStatusHandler;
import com.bradero.common.messaging.nxt.dto.GenericToNxtMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NxtWebsocketJettyClient implements NxtWebsocketClient {

    /**
     * Takes a duration in milliseconds and formats it as string in the form: HH:mm:ss
     */
    private static final Function<Integer, String> NEXT_RECONNECT_TIME_FORMATTER_FUNCTION = millis -> {
        // The duration is read as an instant after the epoch and formatted in UTC, so 3723000 ms
        // gives "01:02:03". A day or more wraps around, so 90000000 ms also shows "01:00:00".
        return DateTimeFormatter.ofPattern("HH:mm:ss").format(Instant.ofEpochMilli(millis).atZone(ZoneId.of("UTC")).toLocalDateTime());
    };

    private static final int WEBSOCKET_TIMEOUT_IN_MILLIS = 500;
    private static final int WEBSOCKET_NORMAL_CLOSE_CODE = 1000;
    private static final MessageToJsonConverter DEFAULT_TEXT_FROM_MESSAGE_CONVERTER = new MessageToJsonConverter();
    private static final Logger LOG = LoggerFactory.getLogger(NxtWebsocketJettyClient.class);
    private final AtomicReference<NxtWebsocketConfiguration> nxtWebsocketConfig = new AtomicReference<>();
    private final AtomicReference<Session> jettyWebsocketSession = new AtomicReference<>();
    private final AtomicReference<WebSocketClient> jettyWebsocketClient = new AtomicReference<>();
    private final AtomicReference<NxtMessageConsumer> nxtWebsocketMessageConsumer = new AtomicReference<>(message -> log(() -> LOG
            .trace("Received message '{}'. Without forwarding to any message consumer.", message)));
    private final AtomicReference<NxtWebsocketStatusHandler> nxtWebsocketStatusHandler = new AtomicReference<>(error -> log(() -> LOG
            .trace("Skip websocket client status handling: '{}'. Because no status handler is configured.", error)));
    private final AtomicReference<NxtMessageSenderListener> nxtWebsocketSenderSetter = new AtomicReference<>(sender -> log(
            () -> LOG.trace("No websocket sender consumer setted. For this client can nobody send messages.")));
    /**
     * The pinger is given the status handler reference holder, not its current value.
     */
    private final AtomicReference<NxtWebsocketPingRunnable> nxtWebsocketPingRunnable = new AtomicReference<>(
            new NxtWebsocketPingRunnable(nxtWebsocketStatusHandler));

    private Optional<NxtBackoffStrategy> backoffStrategy = Optional.empty();
    private Optional<NxtReconnectInterrupter> reconnectInterrupter = Optional.empty();

    private final QbertExecutorService qbertExecutorService = new QbertExecutorService();

    @Override
    public CompletableFuture<Messaging> open(NxtWebsocketConfiguration nxtWebsocketConfig) {
        Objects.requireNonNull(nxtWebsocketConfig, "'nxtWebsocketConfig' must not be null.");
        Objects.requireNonNull(nxtWebsocketConfig.getUrl(), "'url' must be not null.");
        // orElse(null) turns an empty Optional into a NullPointerException carrying this message.
        Objects.requireNonNull(nxtWebsocketConfig.getUser().orElse(null), "'user' must be not null.");
        Objects.requireNonNull(nxtWebsocketConfig.getPassword().orElse(null), "'password' must be not null.");
        Objects.requireNonNull(nxtWebsocketConfig.getClientId().orElse(null), "'clientId' must be not null.");

        // This must run before connect. tryToConnect requires the jetty client created here, and
        // log() drops everything until the config is set.
        initByConfig(nxtWebsocketConfig);

        CompletableFuture<Messaging> messagingFuture = new CompletableFuture<>();
        // Returns at once, and the caller waits on the future. Connecting and any retries happen
        // on the connection executor.
        qbertExecutorService.connect(() -> tryToConnect(nxtWebsocketConfig, messagingFuture));
        return messagingFuture;
    }

    @Override
    public boolean isOpen() {
        // Link opened state of client to opened state of internal jetty session object.
        if (jettyWebsocketSession.get() != null) {
            return jettyWebsocketSession.get().isOpen();
        } else {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        // Stop reconnection try
        // Interrupting marks reconnection as not feasible. A pending reconnect therefore skips
        // its connect after the backoff sleep.
        reconnectInterrupter.ifPresent(NxtReconnectInterrupter::interrupt);
        // The client is taken first, so the close callback of the session below and a connect
        // interrupted by the shutdown queue no reconnect.
        WebSocketClient webSocketClient = jettyWebsocketClient.getAndSet(null);
        // Close websocket
        if (jettyWebsocketSession.get() != null) {
            Session session = jettyWebsocketSession.get();
            // The reference is cleared before closing, so isOpen reports false from here on.
            jettyWebsocketSession.set(null);
            session.close(WEBSOCKET_NORMAL_CLOSE_CODE, "Client close websocket.");
            log(() -> LOG.debug("Closed jetty websocket session."));
        }
        if (webSocketClient != null) {
            stopJettyWebsocketClient(webSocketClient);
            log(() -> LOG.debug("Closed QBERT websocket connection {} by client. Shutdown all threads.", webSocketClient));
        }
        // Shutdown of all threads, because the client can be started and stopped more than once.
        qbertExecutorService.kill();
        // The backoff restarts from its first delay, so a later open does not begin with a long
        // wait.
        resetBackoffSupplier();
    }

    private NxtBackoffStrategy enableAutomaticReconnect() {
        NxtBackoffStrategy backoffStrategy = new ExponentialBackoffWide();
        return enableAutomaticReconnect(backoffStrategy);
    }

    private NxtBackoffStrategy enableAutomaticReconnect(NxtBackoffStrategy backoffStrategy) {
        Objects.requireNonNull(backoffStrategy, "'backoffStrategy' must not be null.");
        this.backoffStrategy = Optional.of(backoffStrategy);
        initReconnection();
        return backoffStrategy;
    }

    void initReconnection() {
        NxtReconnectInterrupter nxtReconnectInterrupter = new NxtReconnectInterrupter();
        // A fresh interrupter replaces one interrupted by an earlier close. Otherwise reconnects
        // would stay disabled after reopening.
        reconnectInterrupter = Optional.of(nxtReconnectInterrupter);
    }

    @Override
    public void setMessageSenderListener(NxtMessageSenderListener senderListener) {
        Objects.requireNonNull(senderListener, "'senderListener' must not be null.");
        nxtWebsocketSenderSetter.set(senderListener);
    }

    @Override
    public void setMessageConsumer(NxtMessageConsumer consumer) {
        Objects.requireNonNull(consumer, "'consumer' must not be null.");
        nxtWebsocketMessageConsumer.set(consumer);
    }

    /**
     *
     * @return a map which shows information about each unstopped QBERT threads for a debug prospective.
     */
    public Map<ExecutorService, List<String>> getCurrentExecutorServiceProtocolMap() {
        return qbertExecutorService.getProtcolMap();
    }

    /**
     * Try to connect to NXT-Communication-Service (NXT-CS) without instant fail if NXT-CS not available.
     *
     * @param nxtWebsocketConfig to connect URL.
     * @param messagingFuture returned also to caller to wakeup caller if connection established or failed.
     */
    private void tryToConnect(NxtWebsocketConfiguration nxtWebsocketConfig, CompletableFuture<Messaging> messagingFuture) {
        WebSocketClient jettyClient = Objects.requireNonNull(jettyWebsocketClient.get(), "'jettyClient' must not be null");
        Objects.requireNonNull(messagingFuture, "'messagingFuture' must not be null.");
        jettyClient.setConnectTimeout(nxtWebsocketConfig.getConnectionTimeoutInMs());
        // A new worker executor is created for every attempt, because a failed attempt shuts down
        // the previous one in tryToReconnect.
        ExecutorService workerExecutor = qbertExecutorService.createWorkerExecutor();
        jettyClient.setExecutor(workerExecutor);

        URI nxtWebsocketUrl;
        try {
            nxtWebsocketUrl = new URI(nxtWebsocketConfig.getUrl());
        } catch (URISyntaxException e) {
            log(() -> LOG.debug("Websocket connection cannot esablish because URI {} has error {}.", nxtWebsocketConfig.getUrl(), e.getMessage()));
            // Stop of connect because invalid URI else immediately next connection try and throw ...
            nxtWebsocketStatusHandler.get().accept(NxtWebsocketStatusConstants.ERROR_5005_INVALID_URI.withException(e));
            // An invalid URI fails the future and returns without scheduling a retry. A retry
            // would hit the same error immediately.
            messagingFuture.completeExceptionally(new RuntimeException("Invalid MPS-URI " + nxtWebsocketConfig.getUrl(), e));
            return;
        }

        try {
            jettyClient.start();
        } catch (Exception e) {
            // Start failed, retry the connection in a separate thread
            tryToReconnectInSeparateThread(nxtWebsocketConfig, messagingFuture, new NxtWebsocketStatus(e));
            return;
        }

        ClientUpgradeRequest jettyRequest = createJettyWebsocketRequest(nxtWebsocketConfig, nxtWebsocketUrl);
        // Set jetty callback's
        NxtWebsocketJettyAdapter jettyAdapter = new NxtWebsocketJettyAdapter(this, nxtWebsocketConfig, messagingFuture);
        try {
            // This blocks for up to the connection timeout, the same value set on the client above.
            // Any failure or timeout hands over to the reconnect thread.
            jettyClient.connect(jettyAdapter, nxtWebsocketUrl, jettyRequest).get(nxtWebsocketConfig.getConnectionTimeoutInMs(), TimeUnit.MILLISECONDS);
        } catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            tryToReconnectInSeparateThread(nxtWebsocketConfig, messagingFuture, NxtWebsocketStatusConstants.ERROR_5006_CONNECT_FAIL.withException(e));
        }
    }

    /**
     * Waits for the next backoff and tries to connect again, if reconnection is still feasible.
     *
     * @param nxtWebsocketConfig holds user, password and NXT-CS URI.
     * @param messagingFuture returned also to caller to wakeup caller if connection established or failed.
     */
    private synchronized void tryToReconnect(
            NxtWebsocketConfiguration nxtWebsocketConfig, CompletableFuture<Messaging> messagingFuture, NxtWebsocketStatus reason) {
        Objects.requireNonNull(nxtWebsocketConfig, "'nxtWebsocketConfig' must not be null.");
        Objects.requireNonNull(messagingFuture, "'messagingFuture' must not be null.");
        // Simple skip without exception if already reconnected
        if (!isReconnectFeasible()) {
            qbertExecutorService.shutdownConnectionExecutor();
            log(() -> LOG.debug("Skip jetty websocket client reconnect. Because session is open."));
            return;
        }
        // Without a strategy no retry is made. An open still waiting stops its client and fails with
        // the reason; an interrupted connect is one that succeeded or was closed.
        if (!backoffStrategy.isPresent()) {
            log(() -> LOG.debug("Skip jetty websocket client reconnect. Because there is no backoff strategy."));
            WebSocketClient jettyClient = jettyWebsocketClient.get();
            Throwable cause = reason.getThrowable().orElse(null);
            if (!messagingFuture.isDone() && !(cause instanceof InterruptedException) && jettyClient != null) {
                stopJettyWebsocketClient(jettyClient);
                qbertExecutorService.shutdown(jettyClient);
                messagingFuture.completeExceptionally(new RuntimeException("Websocket connection failed: " + reason, cause));
            }
            return;
        }
        if (jettyWebsocketClient.get() == null) {
            log(() -> LOG.info("Absent jetty websocket client skip reconnect try."));
            return;
        }
        // Reset here for protection if connect does not overwrite it.
        setJettyWebsocketSession(null);
        WebSocketClient jettyClient = jettyWebsocketClient.get();
        // The old client and then its executor are stopped before the wait, because tryToConnect
        // starts this same client again. The client first, since its selector runs on that
        // executor until the client stops.
        stopJettyWebsocketClient(jettyClient);
        qbertExecutorService.shutdown(jettyClient);

        backoffStrategy.ifPresent(presentBackoff -> {
            try {
                int nextBackoffInMillis = presentBackoff.getNextBackoffInMillis();
                log(() -> LOG.info("Websocket jetty client sleep {} (hh:mm:ss) before next reconnection try. Because {}",
                        NEXT_RECONNECT_TIME_FORMATTER_FUNCTION.apply(nextBackoffInMillis), reason));
                publishReconnectStatusToStatusHandler(reason, nextBackoffInMillis);
                Thread.sleep(nextBackoffInMillis);
            } catch (InterruptedException e) {
                // The interrupt status is not restored. The feasibility check below decides
                // whether the connect happens.
                LOG.debug("Websocket client ignore sleep interruption and try next connect if feasible.");
            }
        });
        // Checked again because close or an opened session may have interrupted reconnection
        // during the sleep.
        if (isReconnectFeasible()) {
            tryToConnect(nxtWebsocketConfig, messagingFuture);
        }
    }

    private void publishReconnectStatusToStatusHandler(NxtWebsocketStatus reason, int nextBackoffInMillis) {
        NxtWebsocketStatusHandler statusHandler = nxtWebsocketStatusHandler.get();
        NxtWebsocketStatus reconnectStatus = ConnectionEstablishStatusHandler.createReconnectStatus(nextBackoffInMillis, reason);
        statusHandler.handleError(reconnectStatus);
    }

    void setupOpenJettyWebsocketSession(Session openJettySession) {
        Objects.requireNonNull(openJettySession, "'jettySession' must not be null.");

        // Order matters here. Pending reconnects are interrupted before the connection executor is
        // stopped, because stopping it interrupts the connect that is still waiting for this
        // session, and that connect then schedules a reconnect that must find the interrupter set.
        // Both happen before the session is published and used by the pinger and sender.
        // Stop pending reconnection tries
        reconnectInterrupter.ifPresent(NxtReconnectInterrupter::interrupt);
        qbertExecutorService.shutdownConnectionExecutor();

        setJettyWebsocketSession(openJettySession);
        startPingHandler(openJettySession);

        linkMessageSender(openJettySession);
        // Backoff is reset so that a later drop of this session starts with the first delay.
        resetBackoffSupplier();
    }

    /**
     * Only queues the attempt on the single connect executor, so attempts run one at a time. It
     * does not take the monitor of tryToReconnect: Jetty calls it from a worker thread, whose
     * executor a running tryToReconnect waits for while holding that monitor.
     */
    void tryToReconnectInSeparateThread(
            NxtWebsocketConfiguration nxtWebsocketConfig, CompletableFuture<Messaging> messagingFuture, NxtWebsocketStatus reason) {
        // After close() there is no jetty client, and a new connect executor would outlive it.
        if (jettyWebsocketClient.get() == null) {
            return;
        }
        qbertExecutorService.reconnect(() -> {
            tryToReconnect(nxtWebsocketConfig, messagingFuture, reason);
        });
    }

    private void setJettyWebsocketSession(Session sess) {
        jettyWebsocketSession.set(sess);
    }

    private void startPingHandler(Session jettySession) {
        if (nxtWebsocketPingRunnable.get() != null) {
            NxtWebsocketPingRunnable pinger = nxtWebsocketPingRunnable.get();
            // The same runnable instance is reused for every session, so its state is reset before
            // it gets the new session.
            pinger.reset();
            pinger.setSession(jettySession);
            // The pinger runs on the worker executor tryToConnect set for the current attempt.
            jettyWebsocketClient.get().getExecutor().execute(pinger);
            log(() -> LOG.debug("Websocket jetty client started  ping handler."));
        } else {
            nxtWebsocketStatusHandler.get()
                    .handleError(NxtWebsocketStatusConstants.ERROR_5001_NO_PING_HANDLER_CONFIGURED);
        }
    }

    /**
     * Hands a message sender for the given session to the configured sender listener.
     */
    private void linkMessageSender(Session jettySession) {
        Objects.requireNonNull(jettySession, "'jettySession' must not be null.");
        // Link internal message sending
        if (nxtWebsocketSenderSetter.get() != null) {
            NxtMessageSender sender = new NxtWebsocketMessageSender<>(jettySession, DEFAULT_TEXT_FROM_MESSAGE_CONVERTER);
            nxtWebsocketSenderSetter.get().setSender(sender);
        } else {
            nxtWebsocketStatusHandler.get().handleError(NxtWebsocketStatusConstants.ERROR_5002_NO_SENDER_LISTENER_CONFIGURED);
        }
    }

    private void resetBackoffSupplier() {
        if (backoffStrategy.isPresent()) {
            backoffStrategy.get().reset();
        } else {
            log(() -> LOG.debug("Websocket jetty client has no backoff supplier configured. Every reconnect will start immediately."));
        }
        ConnectionEstablishStatusHandler.complete(nxtWebsocketStatusHandler.get());
    }

    /**
     * Each message consumer need an own logic to decode payload.
     */
    <T> void consumeMessageOrLogAsDebug(T payload, GenericToNxtMessageConverter<T> converter) {
        Objects.requireNonNull(converter, "'converter' must not be null.");
        Objects.requireNonNull(payload, "'payload' must not be null.");
        Optional<NxtMessage> message = Optional.empty();
        try {
            // If conversion throws, message stays empty. The consumer is then not called and the
            // status handler gets error 5003 instead.
            NxtMessage converted = converter.convert(payload);
            message = Optional.of(converted);
        } catch (Exception e) {
            log(() -> LOG.debug("Cannot convert bytes to Message because convert exception: {}. Skip message consumption.", e.getMessage()));
            nxtWebsocketStatusHandler.get().handleError(NxtWebsocketStatusConstants.ERROR_5003_CONVERT_TO_MESSAGE_FAIL.withException(e));
        }
        NxtMessageConsumer consumer = nxtWebsocketMessageConsumer.get();
        if (consumer != null) {
            message.ifPresent(consumer);
        } else {
            nxtWebsocketStatusHandler.get().handleError(NxtWebsocketStatusConstants.ERROR_5004_NO_COSUMER_CONFIGURED);
        }
    }

    AtomicReference<NxtWebsocketStatusHandler> getWebsocketStatusHandler() {
        return nxtWebsocketStatusHandler;
    }

    private boolean isReconnectFeasible() {
        boolean skipReconnect = reconnectInterrupter
                .map(interrupter -> interrupter.isInterrupted()).orElse(false);
        return !skipReconnect;
    }

    private void initByConfig(NxtWebsocketConfiguration nxtWebsocketConfig) {
        this.nxtWebsocketConfig.set(nxtWebsocketConfig);
        // Only with automatic recovery are a backoff strategy and an interrupter set. A configured
        // strategy wins, and otherwise ExponentialBackoffWide is used.
        if (nxtWebsocketConfig.isAtomaticRecovery()) {
            backoffStrategy = nxtWebsocketConfig.getBackoffStrategy();
            if (backoffStrategy.isPresent()) {
                // Manual backoff strategy is configured by backoff supplier.
                enableAutomaticReconnect(backoffStrategy.get());
            } else {
                // Automatic backoff strategy based on default backoff supplier configuration.
                enableAutomaticReconnect();
            }
        }
        // An empty handler in the config keeps the current one, which is the trace-logging default
        // on first use.
        nxtWebsocketConfig.getWebsocketStatusHandler()
                .ifPresent(statusHandler -> nxtWebsocketStatusHandler.set(statusHandler));
        // Ping settings are written into the one shared runnable on every open.
        nxtWebsocketPingRunnable.get().setPingIntervalInMs(nxtWebsocketConfig.getPingIntervalInMs());
        nxtWebsocketPingRunnable.get().setMissingPingLimitBeforeThrowException(nxtWebsocketConfig.getMissingPingLimit());
        createAndSetJettyWebsocketClient(nxtWebsocketConfig);
        qbertExecutorService.setVerbose(nxtWebsocketConfig.isVerbose());
    }

    private void createAndSetJettyWebsocketClient(NxtWebsocketConfiguration nxtWebsocketConfig) {
        // With an SSL context the client is built on an SslContextFactory wrapping it. Otherwise a
        // plain client is used.
        WebSocketClient webSocketClient = nxtWebsocketConfig.getSslContext()
                .map(sslContextToFactoryFunction)
                .map(sslFactory -> new WebSocketClient(sslFactory))
                .orElse(new WebSocketClient());

        jettyWebsocketClient.set(webSocketClient);
    }

    private static final Function<SSLContext, SslContextFactory> sslContextToFactoryFunction = sslContext -> {
        SslContextFactory factory = new SslContextFactory();
        factory.setSslContext(sslContext);
        return factory;
    };

    private static ClientUpgradeRequest createJettyWebsocketRequest(NxtWebsocketConfiguration config, URI uri) {
        Objects.requireNonNull(config, "'config' must not be null.");
        Objects.requireNonNull(uri, "'uri' must not be null.");
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setRequestURI(uri);
        NxtWebsocketRequestHeader header = new NxtWebsocketRequestHeader(config);
        Map<String, String> headerMap = header.asMap();
        // Each header from the config is applied in turn, and a repeated key keeps the last value.
        headerMap.forEach((key, value) -> request.setHeader(key, value));
        return request;
    }

    /**
     * This method prepare stopping for websocket and possibly reconnect.
     */
    private void stopJettyWebsocketClient(WebSocketClient webSocketClient) {
        Objects.requireNonNull(webSocketClient, "'webSocketClient' must not be null.");
        // stop() waits at most 500 ms. Its failures are only logged, so close and reconnect still
        // go on.
        webSocketClient.setStopTimeout(WEBSOCKET_TIMEOUT_IN_MILLIS);
        try {
            webSocketClient.stop();
        } catch (Exception e) {
            // Close quietly, only as debug message
            log(() -> LOG.debug("Stopping of jetty websocket client fail with exception {}.", e.getMessage()));
        }
    }

    /**
     * Runs the given log action only if the client configuration is verbose.
     */
    private void log(Runnable doLogMessage) {
        // Before the first open no config is set, so every log call is dropped.
        if (nxtWebsocketConfig.get() == null) {
            // Skip logging out if called before that anything is initialized
            return;
        }
        // Messages appear only when the config is verbose. This includes info-level messages.
        if (nxtWebsocketConfig.get().isVerbose()) {
            doLogMessage.run();
        }
    }

}
