package com.bradero.common.messaging.nxt;

import com.bradero.common.messaging.internal.ExponentialBackoffWide;

import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLContext;

/**
 * Mutable builder-style settings where every setter returns this for chaining. Only url is fixed
 * at construction, and it must not be null.
 */
public class NxtWebsocketConfiguration
{
    private static final String SYSTEM_PROPERTY_LOGGING_VERBOSE = "com.bradero.common.messaging.verbose";

    private final static boolean DEFAULT_CONNECTION_RECOVERY_DISABLED = false;

    /**
     * One instance is shared by every configuration that calls enableAutomaticReconnect; it is not
     * created per connection.
     */
    private final static ExponentialBackoffWide DEFAULT_BACKOFF_STRATEGY = new ExponentialBackoffWide();

    private final static int DEFAULT_MISSING_PING_LIMIT = 10;

    private final static int DEFAULT_PING_INTERVAL_IN_MS = 10_000;

    private final static int DEFAULT_CONNECTION_TIMEOUT_IN_MS = 20_000;

    private final static String DEFAULT_HEADER_MESSAGE_FORMAT_JSON = "json";

    private final static String DEFAULT_HEADER_MESSAGE_FORMAT_PROTOBUF = "binary";

    private final String url;

    private Optional<String> password = Optional.empty();

    private Optional<String> user = Optional.empty();

    private Optional<String> clientId = Optional.empty();

    /**
     * JSON is the default until a setMessageFormat method replaces it, so this Optional is never
     * empty.
     */
    private Optional<String> messageFormat = Optional.of(DEFAULT_HEADER_MESSAGE_FORMAT_JSON);

    private int connectionTimeoutInMs = DEFAULT_CONNECTION_TIMEOUT_IN_MS;

    private int pingIntervalInMs = DEFAULT_PING_INTERVAL_IN_MS;

    private int missingPingLimit = DEFAULT_MISSING_PING_LIMIT;

    private boolean enableAutomaticRecovery = DEFAULT_CONNECTION_RECOVERY_DISABLED;

    private Optional<NxtBackoffStrategy> backoffStrategy = Optional.empty();

    private Optional<SSLContext> sslContext = Optional.empty();

    /**
     * Stays null until setWebsocketStatusHandler is called; the getter wraps it in an Optional.
     */
    private NxtWebsocketStatusHandler errorHandler;

    private boolean isVerbose;

    public NxtWebsocketConfiguration(final String url)
    {
        this.errorHandler = null;

        this.isVerbose = false;

        this.url = Objects.requireNonNull(url, "'url' must not be null.");
    }

    /**
     * Sets the password.
     * 
     * @param password
     *            the password used to authenticate at a NXT server.
     * 
     * @return this
     */
    public NxtWebsocketConfiguration setPassword(final String password)
    {
        // Null throws NullPointerException. No method in this class clears user, password or
        // client id once they are set.
        this.password = Optional.of(Objects.requireNonNull(password));
        return this;
    }

    /**
     * Sets the user.
     * 
     * @param user
     *            the user used to authenticate at a NXT server.
     * @return this
     */
    public NxtWebsocketConfiguration setUser(final String user)
    {
        this.user = Optional.of(Objects.requireNonNull(user));
        return this;
    }

    /**
     * Sets the client id.
     * 
     * @param clientId
     *            the client id.
     * @return this
     */
    public NxtWebsocketConfiguration setClientId(final String clientId)
    {
        this.clientId = Optional.of(Objects.requireNonNull(clientId));
        return this;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * No range check is done, so zero or negative values are stored as given.
     */
    public NxtWebsocketConfiguration setConnectionTimeoutInMs(final int millis)
    {
        this.connectionTimeoutInMs = millis;
        return this;
    }

    public int getConnectionTimeoutInMs()
    {
        return connectionTimeoutInMs;
    }

    public NxtWebsocketConfiguration setPingIntervalInMs(final int millis)
    {
        // Stored unchanged with no range check; the default is 10_000.
        this.pingIntervalInMs = millis;
        return this;
    }

    public int getPingIntervalInMs()
    {
        return this.pingIntervalInMs;
    }

    public Optional<String> getPassword()
    {
        return password;
    }

    public Optional<String> getUser()
    {
        return user;
    }

    public Optional<String> getClientId()
    {
        return clientId;
    }

    /**
     * Attaches a custom ssl context to this configuration. The ssl context will be used for establish a websocket encrypted connection.
     * 
     * @param sslContext
     *            the ssl context. May be <code>null</code>.
     * 
     * @return this
     */
    public NxtWebsocketConfiguration setSslContext(final SSLContext sslContext)
    {
        // Passing null clears a previously set context, unlike the other setters, which reject
        // null.
        this.sslContext = Optional.ofNullable(sslContext);
        return this;
    }

    public Optional<SSLContext> getSslContext()
    {
        return sslContext;
    }

    public NxtWebsocketConfiguration setMissingPingLimit(final int limit)
    {
        // No range check is done; the default is 10.
        this.missingPingLimit = limit;
        return this;
    }

    public int getMissingPingLimit()
    {
        return missingPingLimit;
    }

    public NxtWebsocketConfiguration setWebsocketStatusHandler(NxtWebsocketStatusHandler statusHandler)
    {
        this.errorHandler = Objects.requireNonNull(statusHandler, "'statusHandler' must not be null.");
        return this;
    }

    public Optional<NxtWebsocketStatusHandler> getWebsocketStatusHandler()
    {
        return Optional.ofNullable(this.errorHandler);
    }

    /**
     * Sets the delay strategy for reconnects and enables the automatic recovery. If a new connection cannot be established, the client waits the
     * time given by this strategy.
     * 
     * @param backoffStrategy
     *            the {@link NxtBackoffStrategy} for reconnects. Must not be <code>null</code>.
     * 
     * @return this
     */
    public NxtWebsocketConfiguration setBackoffStrategy(NxtBackoffStrategy backoffStrategy)
    {
        Objects.requireNonNull(backoffStrategy, "'backoffStrategy' must not be null.");

        // Choosing a strategy also switches recovery on. Nothing in this class switches it off
        // again.
        this.enableAutomaticRecovery = true;
        this.backoffStrategy = Optional.of(backoffStrategy);

        return this;
    }

    public Optional<NxtBackoffStrategy> getBackoffStrategy()
    {
        return this.backoffStrategy;
    }

    /**
     * Enables an automatic recovery for that case if the connection to the server got lost.
     * 
     * @return this
     */
    public NxtWebsocketConfiguration enableAutomaticReconnect()
    {
        this.enableAutomaticRecovery = true;
        // Replaces any strategy set earlier through setBackoffStrategy with the shared default
        // instance.
        this.backoffStrategy = Optional.of(DEFAULT_BACKOFF_STRATEGY);
        return this;
    }

    public boolean isAtomaticRecovery()
    {
        return this.enableAutomaticRecovery;
    }

    public NxtWebsocketConfiguration setMessageFormatJson()
    {
        return setMessageFormat(DEFAULT_HEADER_MESSAGE_FORMAT_JSON);
    }

    public NxtWebsocketConfiguration setMessageFormatProtobuf()
    {
        return setMessageFormat(DEFAULT_HEADER_MESSAGE_FORMAT_PROTOBUF);
    }

    public NxtWebsocketConfiguration setMessageFormat(String format)
    {
        Objects.requireNonNull(format, "'format' must not be null.");
        // Any non-null string is accepted and passed on as is. The JSON and Protobuf shortcuts use
        // "json" and "binary".
        this.messageFormat = Optional.of(format);
        return this;
    }

    public Optional<String> getMessageFormat()
    {
        return this.messageFormat;
    }

    /**
     * Switches on verbose logging mode.
     * 
     */
    public NxtWebsocketConfiguration verbose()
    {
        this.isVerbose = true;
        return this;
    }

    /**
     * Switches off verbose logging mode.
     */
    public NxtWebsocketConfiguration silent()
    {
        this.isVerbose = false;
        return this;
    }

    public boolean isVerbose()
    {
        // The system property is read on every call. While it is "true" it overrides silent(), so
        // verbose logging cannot be switched off from code.
        boolean isVerboseByProperty = Boolean.getBoolean(SYSTEM_PROPERTY_LOGGING_VERBOSE);

        if (isVerboseByProperty)
        {
            return true;
        }

        if (isVerbose)
        {
            return true;
        }

        return false;
    }
}
