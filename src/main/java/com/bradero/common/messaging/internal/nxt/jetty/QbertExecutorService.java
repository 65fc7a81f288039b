package com.bradero.common.messaging.internal.nxt.jetty;

import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>QbertExecutorService</h1>
 *
 * <p>
 * This class is responsible to handle multithreading tasks.
 * </p>
 * <ul style=" list-style-type:square; ">
 * <li>Handles (re-)connect via the single threaded {@link #singleConnectExecutor}.</li>
 * <li>Creates worker executors via {@link #createWorkerExecutor()}.</li>
 * <li>Shuts down executors and keeps a protocol of their tasks.</li>
 * </ul>
 */
public class QbertExecutorService {

    /**
     * This is the default timeout to wait for a successful executor shutdown.
     * If it expires, the signal of success is "false".
     */
    private static final int EXECUTOR_SHUTDOWN_TIMEOUT_SECS = 30;
    /**
     * Worker threads are named QBERT-0, QBERT-1 and so on. All connect tasks share the single name
     * QBERT-connect.
     */
    private static final ThreadFactory QBERT_THREAD_FACTORY =
            new ThreadFactoryBuilder()
                    .setNameFormat("QBERT-%d")
                    .build();
    /**
     * Thread factory for single threaded task, which are only 1 at a time can be executed.
     * E.g. it is wrong, to let multiple connects run at the same time.
     */
    private static final ThreadFactory QBERT_THREAD_FACTORY_CONNECT =
            new ThreadFactoryBuilder()
                    .setNameFormat("QBERT-connect")
                    .build();

    private static final Logger LOG = LoggerFactory.getLogger(QbertExecutorService.class);

    /**
     * Holds one protocol per tracked executor. Entries are removed on shutdown, so the protocols
     * of stopped executors are not kept.
     */
    private final ConcurrentHashMap<ExecutorService, ExecutorServiceProtocol> executorServiceProtocolMap = new ConcurrentHashMap<>();
    /**
     * @see #connect(Runnable)
     * @see #reconnect(Runnable)
     */
    private final AtomicReference<ExecutorService> singleConnectExecutor = new AtomicReference<>();

    private boolean isVerbose = false;

    /**
     * @return A new cached {@link ExecutorService} for workers, tracked in the protocol map.
     */
    public ExecutorService createWorkerExecutor() {
        // The executor is registered before it is returned, so kill() can later shut it down.
        final ExecutorService newCachedThreadPool = Executors.newCachedThreadPool(QBERT_THREAD_FACTORY);
        executorServiceProtocolMap.put(newCachedThreadPool, new ExecutorServiceProtocol());
        return newCachedThreadPool;
    }

    /**
     * Runs the given runnable on the single threaded {@link #singleConnectExecutor}.
     */
    public synchronized void connect(Runnable runnable) {
        Objects.requireNonNull(runnable, "'runnable' must not be null.");
        ExecutorService executorService = safeGetSingleConnectExecutor();
        executorServiceProtocolMap.get(executorService).add("connect.");
        submit(runnable);
    }

    /**
     * Same implementation as {@link #connect(Runnable)}
     */
    public synchronized void reconnect(Runnable runnable) {
        Objects.requireNonNull(runnable, "'runnable' must not be null.");
        // The lock is reentrant, so calling the synchronized connect from here does not block.
        connect(runnable);
    }

    /**
     * Stops the single threaded executor {@link #singleConnectExecutor}.
     */
    public void shutdownConnectionExecutor() {
        // If there is no live connect executor, one is created here and then shut down straight
        // away. Getting and stopping it hold the lock of connect and submit, so neither of them
        // makes a second executor meanwhile or submits to the one being stopped; the wait does not.
        ExecutorService executorService;
        ExecutorServiceProtocol protocol;
        synchronized (this) {
            executorService = safeGetSingleConnectExecutor();
            protocol = executorServiceProtocolMap.get(executorService);
            protocol.add("about to shutdownNow " + Thread.currentThread());
            // shutdownNow interrupts the running connect task and drops the queued ones. The wait
            // below is capped at 30 s.
            executorService.shutdownNow();
        }
        boolean shutdownWasSuccessful = false;
        try {
            shutdownWasSuccessful = executorService.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            shutdownWasSuccessful = false;
            Thread.currentThread().interrupt();
        }
        if (shutdownWasSuccessful) {
            protocol.add("finished shutdownNow " + Thread.currentThread());
        } else {
            protocol.add("awaitTermination timed out after  " + EXECUTOR_SHUTDOWN_TIMEOUT_SECS + "s. " + Thread.currentThread());
            LOG.warn("Shutdown of executor unsuccessful. " +
                    "Waiting for tasks of single connect executor to finish " +
                    "timed out after {}s. Some tasks may still be active.", EXECUTOR_SHUTDOWN_TIMEOUT_SECS);
        }
        // The protocol entry is removed whether or not termination finished in time.
        executorServiceProtocolMap.remove(executorService);
    }

    /**
     * Shutdown of a {@link Executor} of a {@link WebSocketClient} instance.
     */
    public void shutdown(WebSocketClient webSocketClient) {
        Objects.requireNonNull(webSocketClient, "'webSocketClient' must not be null.");
        final Executor executor = webSocketClient.getExecutor();

        if (executor instanceof ExecutorService) {
            final ExecutorService executorService = (ExecutorService) executor;

            // This is a plain shutdown, not shutdownNow: running jetty tasks are not interrupted
            // and get up to 30 s to finish.
            executorService.shutdown();

            boolean terminatedSuccessfully = false;

            try {
                terminatedSuccessfully = executorService.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                terminatedSuccessfully = false;
                Thread.currentThread().interrupt();
            }

            if (terminatedSuccessfully) {
                // The executor only has a protocol entry if this class tracks it. Otherwise the
                // remove returns null and nothing is recorded.
                Optional
                        .ofNullable(executorServiceProtocolMap.remove(executorService))
                        .ifPresent(protocol -> protocol.add("finished shutdown"));

            } else {
                Optional
                        .ofNullable(executorServiceProtocolMap.remove(executorService))
                        .ifPresent(protocol -> protocol.add("awaitTermination timed out after  " + EXECUTOR_SHUTDOWN_TIMEOUT_SECS + "s. " + Thread.currentThread()));
                LOG.warn("Shutdown of executor unsuccessful. " +
                        "Waiting for tasks of jetty executor to finish " +
                        "timed out after {}s. Some tasks may still be active.", EXECUTOR_SHUTDOWN_TIMEOUT_SECS);
            }
        } else {
            log(() ->
                    LOG.debug("Cannot shutdown an Executor which is not an ExecutorService."));
        }
    }

    /**
     * Cancel all. Shutdown now all {@link ExecutorService}.
     */
    public void kill() {
        // The connect executor goes first and leaves the map, so the loop below only handles
        // workers. The waits are sequential, so with 3 workers the worst case is (1 + 3) × 30 s =
        // 120 s.
        shutdownConnectionExecutor();
        executorServiceProtocolMap
                .keySet()
                .forEach(executorService -> {
                    executorService.shutdownNow();
                    boolean terminatedSuccessfully = false;

                    try {
                        terminatedSuccessfully = executorService.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECS, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        terminatedSuccessfully = false;
                        Thread.currentThread().interrupt();
                    }
                    if (!terminatedSuccessfully) {
                        LOG.warn("Shutdown of executor unsuccessful. " +
                                "Waiting for tasks of worker executor to finish " +
                                "timed out after {}s. Some tasks may still be active.", EXECUTOR_SHUTDOWN_TIMEOUT_SECS);
                    }
                });

        // Executors whose wait timed out are dropped from tracking as well.
        executorServiceProtocolMap.clear();
    }

    private synchronized void submit(Runnable runnable) {
        ExecutorService executorService = safeGetSingleConnectExecutor();
        executorServiceProtocolMap
                .get(executorService)
                .add(Thread.currentThread())
                .add(runnable);


        // The true result is discarded. The "started." entry only means the task was submitted,
        // not that it began to run.
        executorService.submit(runnable, true);
        executorServiceProtocolMap.get(executorService).add(runnable + " started.");
    }


    /**
     * Checks and initializes the {@link #singleConnectExecutor}, if needed.
     * This check is a critical path. Be aware that this {@link ExecutorService} might be
     * changed concurrently.
     */
    private ExecutorService safeGetSingleConnectExecutor() {

        // Not synchronized on its own. Every caller holds the lock: connect, submit and
        // shutdownConnectionExecutor.
        ExecutorService executor = singleConnectExecutor.get();
        if (executor == null) {
            executor = createSingleConnectExecutor();
        } else if (executor.isShutdown()) {
            executor = createSingleConnectExecutor();
        }
        return executor;
    }

    private ExecutorService createSingleConnectExecutor() {
        final ExecutorService executor = Executors.newSingleThreadExecutor(QBERT_THREAD_FACTORY_CONNECT);
        singleConnectExecutor.set(executor);
        executorServiceProtocolMap.put(executor, new ExecutorServiceProtocol());
        return executor;
    }

    public void setVerbose(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    /**
     * Across all executors.
     *
     * @return A full protocol of tasks between executors.
     */
    public Map<ExecutorService, List<String>> getProtcolMap() {
        // Returns a new map whose lists are built at call time, so later protocol entries do not
        // show up in it.
        return executorServiceProtocolMap
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toList()));
    }

    private void log(Runnable doLogMessage) {
        if (isVerbose) {
            doLogMessage.run();
        }
    }

    @Override
    public String toString() {
        return Joiner.on("\n").withKeyValueSeparator("\n\t").join(executorServiceProtocolMap);
    }

    private static final class ExecutorServiceProtocol {

        private static final String KEY_VALUE_SEPARATOR = " : ";
        /**
         * Keys are built from the elapsed time of this stopwatch, which starts when the protocol
         * is created.
         */
        private final Stopwatch stopwatch = Stopwatch.createStarted();
        /**
         * Numbers the keys, so entries within the same displayed stopwatch value do not replace
         * each other.
         */
        private final AtomicInteger entryCount = new AtomicInteger();
        /**
         * The LinkedHashMap keeps insertion order. The synchronized wrapper lets several threads
         * add entries.
         */
        private final Map<String, Object> protocolMap = Collections.synchronizedMap(new LinkedHashMap<>());

        public ExecutorServiceProtocol add(Thread currentThread) {
            protocolMap.put(nextKey(), currentThread);
            return this;
        }

        private String nextKey() {
            return "add(" + entryCount.incrementAndGet() + ", " + stopwatch + ")";
        }

        public List<String> toList() {
            return protocolMap
                    .entrySet()
                    .stream()
                    .map(entry -> entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue())
                    .collect(Collectors.toList());
        }

        public ExecutorServiceProtocol add(String message) {
            protocolMap.put(nextKey(), message);
            return this;
        }

        public ExecutorServiceProtocol add(Runnable runnable) {
            protocolMap.put(nextKey(), runnable);
            return this;
        }

        public String toString(String prefix, String keyValueSeparator, String separator) {
            // An empty protocol prints as "[]" rather than as an empty string.
            if (protocolMap.isEmpty()) return "[]";
            return prefix + Joiner.on(separator + prefix).withKeyValueSeparator(keyValueSeparator).join(protocolMap);
        }

        @Override
        public String toString() {
            return toString("\t", KEY_VALUE_SEPARATOR, "\n");
        }
    }
}
