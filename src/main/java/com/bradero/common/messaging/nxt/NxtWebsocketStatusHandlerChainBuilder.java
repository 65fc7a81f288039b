package com.bradero.common.messaging.nxt;

import com.google.common.collect.Sets;
import com.bradero.common.messaging.internal.nxt.ConnectionEstablishStatusHandler;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects status handlers and combines them into one handler in build(). Every with-method
 * returns this for chaining.
 */
public class NxtWebsocketStatusHandlerChainBuilder
{
    /**
     * The only way to get an instance, since the constructor is private; each new builder starts
     * with no handlers.
     */
    public static NxtWebsocketStatusHandlerChainBuilder create()
    {
        return new NxtWebsocketStatusHandlerChainBuilder();
    }

    private static final Logger LOG = LoggerFactory.getLogger(NxtWebsocketStatusHandlerChainBuilder.class);

    /**
     * Holds at most one handler; a later connection establish call replaces the earlier one.
     */
    private Optional<NxtWebsocketStatusHandler> connectionEstablishLogger;

    /**
     * Keyed by exception type plus the set of patterns. Registering the same type with the same
     * patterns again replaces the earlier handler, whatever their order or repetition.
     */
    private final ConcurrentHashMap<Map.Entry<Class<? extends Exception>, Set<String>>, NxtWebsocketStatusHandler> exceptionHandlerMap;

    /**
     * Keyed by predicate instance, since lambdas do not override equals. A new predicate instance
     * always adds an entry; the same instance replaces its handler.
     */
    private final ConcurrentHashMap<Predicate<NxtWebsocketStatus>, NxtWebsocketStatusHandler> filteredHandlerMap;

    private NxtWebsocketStatusHandlerChainBuilder()
    {
        this.connectionEstablishLogger = Optional.empty();
        this.exceptionHandlerMap = new ConcurrentHashMap<>();
        this.filteredHandlerMap = new ConcurrentHashMap<>();
    }

    /**
     * Handler that logs the unsuccessful connection establishing process with reduced verbosity. The number of retries will be displayed within the
     * log message.
     * 
     * @param logFrequence
     *            the logging frequency. The log record will be send to {@link #LOG}.
     * 
     * @param toStringFunction
     *            the string function that takes the given {@link NxtWebsocketStatus} and the number of retries as parameters and creates a log message.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    @Deprecated
    public NxtWebsocketStatusHandlerChainBuilder withConnectionEstablishHandler(final int logFrequence, BiFunction<NxtWebsocketStatus, Integer, String> toStringFunction)
    {
        // Log records go to this class's logger.
        return withConnectionEstablishHandler(logFrequence, toStringFunction, LOG);
    }

    /**
     * Handler that logs the unsuccessful connection establishing process with reduced verbosity.
     * 
     * @param logFrequence
     *            the logging frequency. The log record will be send to {@link #LOG}.
     * 
     * @param toStringFunction
     *            the string function that takes the given {@link NxtWebsocketStatus} as parameter and creates a log message.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withConnectionEstablishHandler2(final int logFrequence, BiFunction<NxtWebsocketStatus, Map.Entry<Integer, Long>, String> toStringFunction)
    {
        return withConnectionEstablishHandler2(logFrequence, toStringFunction, LOG);
    }

    /**
     * Handler that logs the unsuccessful connection establishing process with reduced verbosity. The number of retries will be displayed within the
     * log message.
     * 
     * @param logFrequence
     *            the logging frequency.
     * 
     * @param toStringFunction
     *            the string function that takes the given {@link NxtWebsocketStatus} and the number of retries as parameters and creates a log message.
     * 
     * @param logger
     *            the logger used for delegation.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    @Deprecated
    public NxtWebsocketStatusHandlerChainBuilder withConnectionEstablishHandler(final int logFrequence, BiFunction<NxtWebsocketStatus, Integer, String> toStringFunction, Logger logger)
    {
        // Adapts the old callback to the entry form by passing only the entry key as the retry
        // count. The entry value is not forwarded.
        BiFunction<NxtWebsocketStatus, Map.Entry<Integer, Long>, String> toStringFunctionDelegate = (status, entry) -> {
            Integer failedRetries = entry.getKey();
            return toStringFunction.apply(status, failedRetries);
        };
        ConnectionEstablishStatusHandler localHandler = new ConnectionEstablishStatusHandler(logFrequence, toStringFunctionDelegate);
        localHandler.setLogger(logger);

        this.connectionEstablishLogger = Optional.of(localHandler);
        return this;
    }

    /**
     * Handler that logs the unsuccessful connection establishing process with reduced verbosity.
     * 
     * @param logOnlyEvery
     *            the logging frequency.
     * 
     * @param toStringFunction
     *            the string function that takes the given {@link NxtWebsocketStatus} as parameter and creates a log message.
     * 
     * @param logger
     *            the logger used for delegation.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withConnectionEstablishHandler2(final int logOnlyEvery, BiFunction<NxtWebsocketStatus, Map.Entry<Integer, Long>, String> toStringFunction, Logger logger)
    {
        ConnectionEstablishStatusHandler localHandler = new ConnectionEstablishStatusHandler(logOnlyEvery, toStringFunction);
        localHandler.setLogger(logger);

        this.connectionEstablishLogger = Optional.of(localHandler);
        return this;
    }

    /**
     * The users handler will only be called, if the given <code>predicate</code> evaluates to <code>true</code>.
     * 
     * @param predicate
     *            the predicate that decides whether the handler is called.
     * @param handler
     *            the handler will only be called if the predicate has been evaluated to <code>true</code>.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withFilteredHandler(final Predicate<NxtWebsocketStatus> predicate, NxtWebsocketStatusHandler handler)
    {
        // The stored handler tests the predicate first, so the user's handler sees only matching
        // statuses. The predicate is evaluated for every status the built handler receives.
        this.filteredHandlerMap.put(predicate, error ->
        {
            if (predicate.test(error))
            {
                handler.handleError(error);
            }
        });

        return this;
    }

    /**
     * Registers a handler that handles any exception.
     * 
     * @param handler
     *            the handler.
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withAnyExceptionHandler(NxtWebsocketStatusHandler handler)
    {
        // Matches any Exception subclass carried by the status; Errors and other non-Exception
        // throwables are not matched. A second call replaces the first, because the key is equal.
        withExceptionHandler(Exception.class, handler);
        return this;
    }

    /**
     * Registers a handler that will be called on each status code that occurs.
     * 
     * @param handler
     *            the handler.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withAnyHandler(NxtWebsocketStatusHandler handler)
    {
        // The predicate always holds, so this handler receives every status passed to the built
        // handler.
        withFilteredHandler(anyStatus -> true, handler);
        return this;
    }

    /**
     * Specifies a handler for the status codes 1000 to 1010.
     * 
     * @param handler
     *            the handler that will be called if the status code is between 1000 and 1010.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder with1000to1010StatusCodeHandler(NxtWebsocketStatusHandler handler)
    {
        // Both ends are inclusive: 1000 and 1010 both match.
        withFilteredHandler(status -> status.getCode() >= 1000 && status.getCode() <= 1010, handler);
        return this;
    }

    /**
     * Specifies a handler for any status code from -1 to 10000.
     * 
     * @param handler
     *            the handler that will be called if the status code is between -1 and 10000.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withAnyStatusCodeHandler(NxtWebsocketStatusHandler handler)
    {
        // The range is inclusive. Statuses built from a throwable alone carry -1 and therefore
        // match, while codes above 10000 do not.
        withFilteredHandler(status -> -1 <= status.getCode() && status.getCode() <= 10000, handler);
        return this;
    }

    /**
     * Specifies a filtered handler for the unknown status code -1.
     * 
     * @param onlyForMinus1StatusCodeHandler
     *            the handler that will be called if the server throws status code -1
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withUnknownStatusCodeHandler(NxtWebsocketStatusHandler onlyForMinus1StatusCodeHandler)
    {
        // -1 is the code given to statuses built from a throwable without an explicit code.
        withStatusCodeHandler(-1, onlyForMinus1StatusCodeHandler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#SUCCESSFUL_CONNECT} filtered handler.
     * 
     * @param onlyForSuccessfulConnectCodeHandler
     *            the handler that will be called if the client successfully connects to the server.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withSuccessfulConnectHandler(NxtWebsocketStatusHandler onlyForSuccessfulConnectCodeHandler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.SUCCESSFUL_CONNECT.getCode(), onlyForSuccessfulConnectCodeHandler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#SUCCESSFUL_SEND} filtered handler.
     * 
     * @param onlyForSuccessfulSendCodeHandler
     *            the handler that will be called if the client successfully sends a message to the server.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withSuccessfulSendHandler(NxtWebsocketStatusHandler onlyForSuccessfulSendCodeHandler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.SUCCESSFUL_SEND.getCode(), onlyForSuccessfulSendCodeHandler);
        return this;
    }

    /**
     * Specifies a handler for the status code 1000.
     * 
     * @param onlyFor1000StatusCodeHandler
     *            the handler that will be called if the connection got closed by the server with 1000 status code
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder with1000Handler(NxtWebsocketStatusHandler onlyFor1000StatusCodeHandler)
    {
        return withServerClosedConnectionHandler(onlyFor1000StatusCodeHandler);
    }

    /**
     * Specifies a handler for the status code 1000.
     * 
     * @param onlyForWebsocketClosedHandler
     *            the handler that will be called if the server throws status code with 1000.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     * 
     * @deprecated use {@link #withServerClosedConnectionHandler(NxtWebsocketStatusHandler)} instead
     */
    @Deprecated
    public NxtWebsocketStatusHandlerChainBuilder withWebsocketClosedHandler(NxtWebsocketStatusHandler onlyForWebsocketClosedHandler)
    {
        return withServerClosedConnectionHandler(onlyForWebsocketClosedHandler);
    }

    /**
     * Specifies a handler for the status code 1000.
     * 
     * @param onlyForWebsocketClosedHandler
     *            the handler that will be called if the server throws status code with 1000.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withServerClosedConnectionHandler(NxtWebsocketStatusHandler onlyForWebsocketClosedHandler)
    {
        // with1000Handler and withWebsocketClosedHandler delegate here, so all three register the
        // same exact-match filter on 1000.
        withStatusCodeHandler(NxtWebsocketStatusConstants.STATUS_1000_SERVER_CLOSE.getCode(), onlyForWebsocketClosedHandler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1001_SERVER_GOING_AWAY} status handler.
     * 
     * @param onlyFor1001StatusCodeHandler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1001_SERVER_GOING_AWAY} status code occurred at the
     *            server side
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder with1001Handler(NxtWebsocketStatusHandler onlyFor1001StatusCodeHandler)
    {
        return withServerGoingAwayHandler(onlyFor1001StatusCodeHandler);
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1001_SERVER_GOING_AWAY} status handler.
     * 
     * @param onlyForWebsocketClosedHandler
     *            the handler that will be called if server throws status code 1001.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withServerGoingAwayHandler(NxtWebsocketStatusHandler onlyForWebsocketClosedHandler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.STATUS_1001_SERVER_GOING_AWAY.getCode(), onlyForWebsocketClosedHandler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1002_PROTOCOL_ERROR} status handler.
     * 
     * @param onlyFor1002StatusCodeHandler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1002_PROTOCOL_ERROR} status code occurred at the server
     *            side
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder with1002Handler(NxtWebsocketStatusHandler onlyFor1002StatusCodeHandler)
    {
        return withProtocolErrorHandler(onlyFor1002StatusCodeHandler);
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1002_PROTOCOL_ERROR} status handler.
     * 
     * @param onlyForProtocolErrorHandler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1002_PROTOCOL_ERROR} status code occurred at the server
     *            side
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withProtocolErrorHandler(NxtWebsocketStatusHandler onlyForProtocolErrorHandler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.STATUS_1002_PROTOCOL_ERROR.getCode(), onlyForProtocolErrorHandler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1003_UNKNOWN_MESSAGE_FORMAT} status handler.
     * 
     * @param onlyForUnknownMEssageTypeHandler
     *            the handler that will be called if the client throws the {@link NxtWebsocketStatusConstants#STATUS_1003_UNKNOWN_MESSAGE_FORMAT} error.
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withUnknownMessageTypeHandler(NxtWebsocketStatusHandler onlyForUnknownMEssageTypeHandler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.STATUS_1003_UNKNOWN_MESSAGE_FORMAT.getCode(), onlyForUnknownMEssageTypeHandler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1007_NO_UTF8_MESSAGE} status handler.
     * 
     * @param onlyFor1007StatusCodeHandler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1007_NO_UTF8_MESSAGE} status code occurred at the
     *            server side
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder with1007Handler(NxtWebsocketStatusHandler onlyFor1007StatusCodeHandler)
    {
        return withNoUtf8MessageHandler(onlyFor1007StatusCodeHandler);
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1007_NO_UTF8_MESSAGE} status handler.
     * 
     * @param onlyForNoUtf8Handler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1007_NO_UTF8_MESSAGE} error code occurred.
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withNoUtf8MessageHandler(NxtWebsocketStatusHandler onlyForNoUtf8Handler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.STATUS_1007_NO_UTF8_MESSAGE.getCode(), onlyForNoUtf8Handler);
        return this;
    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1009_TO_BIG_MESSAGE} status handler.
     * 
     * @param onlyFor1009StatusCodeHandler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1009_TO_BIG_MESSAGE} status code occurred at the server
     *            side
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder with1009Handler(NxtWebsocketStatusHandler onlyFor1009StatusCodeHandler)
    {
        return withToBigMessageHandler(onlyFor1009StatusCodeHandler);

    }

    /**
     * Specifies a {@link NxtWebsocketStatusConstants#STATUS_1009_TO_BIG_MESSAGE} status handler.
     * 
     * @param onlyForToBigMessageHandler
     *            the handler that will be called if the {@link NxtWebsocketStatusConstants#STATUS_1009_TO_BIG_MESSAGE} status code occurred at the server
     *            side
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withToBigMessageHandler(NxtWebsocketStatusHandler onlyForToBigMessageHandler)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.STATUS_1009_TO_BIG_MESSAGE.getCode(), onlyForToBigMessageHandler);
        return this;
    }

    /**
     * Registers a handler for the {@link NxtWebsocketStatusConstants#ERROR_5000_MISSING_PING} status.
     * 
     * @param onlyForMissingPingErrors
     *            the handler that will be called on missing ping errors
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withMissingPingHandler(NxtWebsocketStatusHandler onlyForMissingPingErrors)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.ERROR_5000_MISSING_PING.getCode(), onlyForMissingPingErrors);
        return this;
    }

    /**
     * Registers a handler that will be called if no ping handler was configured.
     * 
     * @param onlyForNoPingHandlerConfigured
     *            the status for no ping handler configured.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withNoPingHandlerConfigured(NxtWebsocketStatusHandler onlyForNoPingHandlerConfigured)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.ERROR_5001_NO_PING_HANDLER_CONFIGURED.getCode(), onlyForNoPingHandlerConfigured);
        return this;
    }

    /**
     * Registers a handler that will be called if no sender listener was configured.
     * 
     * @param onlyForNoSenderListenerConfigured
     *            the handler for 5002 error code that is raised if no sender listener was configured.
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withNoSenderListenerConfigured(NxtWebsocketStatusHandler onlyForNoSenderListenerConfigured)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.ERROR_5002_NO_SENDER_LISTENER_CONFIGURED.getCode(), onlyForNoSenderListenerConfigured);
        return this;
    }

    /**
     * Registers a handler that will be called if the message converting failed.
     * 
     * @param onlyForConversionErrors
     *            the handler.
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withConvertErrorHandler(NxtWebsocketStatusHandler onlyForConversionErrors)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.ERROR_5003_CONVERT_TO_MESSAGE_FAIL.getCode(), onlyForConversionErrors);
        return this;
    }

    /**
     * Registers a handler that will be called if no consumer was configured to consume the message.
     * 
     * @param onlyForNoConsumerConfigured
     *            the handler that will be called if no consumer was configured.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withNoConsumerConfigured(NxtWebsocketStatusHandler onlyForNoConsumerConfigured)
    {
        withStatusCodeHandler(NxtWebsocketStatusConstants.ERROR_5004_NO_COSUMER_CONFIGURED.getCode(), onlyForNoConsumerConfigured);
        return this;
    }

    /**
     * Adds a status code handler, that will only be called if a websocket server throws a code that equals the specified <code>statusCode</code>.
     * 
     * @param statusCode
     *            the status code. Use one of the available websocket status code constants provided by {@link NxtWebsocketStatusConstants}.
     * @param handler
     *            the handler.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withStatusCodeHandler(int statusCode, NxtWebsocketStatusHandler handler)
    {
        // Each call creates a new predicate instance, so several handlers for the same code all
        // stay registered and all run.
        withFilteredHandler(status -> status.getCode() == statusCode, handler);
        return this;
    }

    /**
     * Adds an exception handler, that will only be called if the status carries a matching exception.
     * 
     * @param exception
     *            the exception that the handler accepts. All exceptions that are an instance of <code>exception</code> will be accepted.
     * @param exceptionHandler
     *            the handler.
     * @param patterns
     *            optional patterns. If given, the handler is called once for each pattern contained in the exception message.
     * 
     * @return {@link NxtWebsocketStatusHandlerChainBuilder}.
     */
    public NxtWebsocketStatusHandlerChainBuilder withExceptionHandler(final Class<? extends Exception> exception, final NxtWebsocketStatusHandler exceptionHandler, final String... patterns)
    {
        NxtWebsocketStatusHandler filteredExceptionHandler = status -> {

            final Optional<Throwable> throwable = status.getThrowable();

            // Only the status's throwable is tested, which is the direct cause for statuses built
            // from a throwable. A status without a throwable never matches.
            final boolean isInstanceOfException = throwable.map(presentThrowable -> exception.isInstance(presentThrowable)).orElse(false);
            final boolean withoutPattern = patterns.length == 0;

            if (isInstanceOfException && withoutPattern)
            {
                // Without patterns, a matching type calls the handler exactly once per status.
                exceptionHandler.handleError(status);
            } else if (isInstanceOfException && !withoutPattern) {
                // The handler runs once for each pattern contained in the message. For example,
                // patterns "time" and "timeout" against "read timeout" call it twice. A null
                // message matches no pattern, so the handler is not called.
                Arrays.asList(patterns)
                    .stream()
                    .filter(pattern -> throwable.map(Throwable::getMessage).map(string -> string.contains(pattern)).orElse(false))
                    .forEach(ignoredPattern -> exceptionHandler.handleError(status));
            }
        };

        // The key holds the patterns as a set, while matching iterates the array. A repeated
        // pattern therefore counts twice when matching but not when keys are compared.
        Map.Entry<Class<? extends Exception>, Set<String>> key = new AbstractMap.SimpleEntry<>(exception, Sets.newHashSet(Arrays.asList(patterns)));
        this.exceptionHandlerMap.put(key, filteredExceptionHandler);
        return this;
    }

    /**
     * Chains the handlers: the connection establish handler first, then the filtered handlers and finally the exception handlers.
     * 
     * @return the {@link NxtWebsocketStatusHandler}
     */
    public NxtWebsocketStatusHandler build()
    {
        // This sentinel is compared by reference so that the first real handler becomes the head
        // instead of being chained after a no-op. If nothing is registered, the no-op itself is
        // returned.
        final NxtWebsocketStatusHandler noop = status -> {
            // do nothing
        };

        NxtWebsocketStatusHandler builtHandler = noop;

        if (this.connectionEstablishLogger.isPresent())
        {
            builtHandler = this.connectionEstablishLogger.get();
        }

        // ConcurrentHashMap has no defined iteration order, so filtered handlers do not run in
        // registration order. Only the group order is fixed: connection establish, then filtered,
        // then exception handlers.
        for (NxtWebsocketStatusHandler nxtWebsocketStatusHandler : this.filteredHandlerMap.values())
        {
            if (builtHandler == noop)
            {
                builtHandler = nxtWebsocketStatusHandler;
                continue;
            }

            builtHandler = builtHandler.andThen(nxtWebsocketStatusHandler);
        }

        // Exception handlers are chained after all filtered handlers, again in map iteration
        // order.
        for (NxtWebsocketStatusHandler nxtWebsocketStatusHandler : this.exceptionHandlerMap.values())
        {
            if (builtHandler == noop)
            {
                builtHandler = nxtWebsocketStatusHandler;
                continue;
            }

            builtHandler = builtHandler.andThen(nxtWebsocketStatusHandler);
        }

        // Every registered filter and exception wrapper is invoked for each status; each one
        // decides for itself whether to call the user's handler.
        return builtHandler;
    }

}
