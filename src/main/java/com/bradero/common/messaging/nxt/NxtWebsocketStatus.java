package com.bradero.common.messaging.nxt;

import java.util.Objects;
import java.util.Optional;

/**
 * Makes all relevant information about the current status of a nxt websocket available. <br>
 * <br>
 * The status contains the status <code>code</code> (see {@link com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants} for more
 * detailed information).
 * 
 */
public class NxtWebsocketStatus
{

    private static final String EMPTY_DESCRIPTION = "";

    /**
     * -1 marks a status without a known code. toString prints "without error code" for it, and
     * withUnknownStatusCodeHandler matches it.
     */
    private static final int UNKNOWN_STATUS_CODE = -1;

    private final int code;

    private final String description;

    private final Optional<Throwable> throwable;

    /**
     * Returns the cause message of the throwable. If there is no cause, the exceptions message will be returned instead.
     */
    private static Optional<String> tryGetCauseMessage(final Throwable error)
    {
        // A null error gives an empty Optional, which the constructors turn into an empty
        // description. Only one level of cause is inspected.
        if (error == null)
        {
            return Optional.empty();
        }

        if (error.getCause() == null)
        {
            return Optional.ofNullable(error.getMessage());
        }

        return Optional.ofNullable(error.getCause().getMessage());
    }

    /**
     * If the throwable has a cause, the cause will be returned. If there is no cause, an {@link Optional} containing the throwable itself will be
     * returned.
     */
    private static Optional<Throwable> tryGetCause(final Throwable error)
    {
        // Mirrors tryGetCauseMessage: the stored throwable is the direct cause when one exists, so
        // type checks against the status see the cause, not the wrapper.
        if (error == null)
        {
            return Optional.empty();
        }

        if (error.getCause() == null)
        {
            return Optional.of(error);
        }

        return Optional.of(error.getCause());
    }

    /**
     * Constructs a status with an exception stated via <code>throwable</code> parameter. The websocket status code is <code>-1</code>. The description
     * is the exception message.
     * 
     * @param throwable
     *            the throwable.
     */
    public NxtWebsocketStatus(final Throwable throwable)
    {
        // unknown status code
        this.code = UNKNOWN_STATUS_CODE;
        // Example: RuntimeException("wrap") caused by IOException("reset") gives description
        // "reset" and throwable IOException. A null throwable gives "" and an empty Optional.
        this.description = tryGetCauseMessage(throwable).orElse(EMPTY_DESCRIPTION);
        this.throwable = tryGetCause(throwable);
    }

    /**
     * Constructs a status with a known <code>errorCode</code> and an exception stated via <code>throwable</code> parameter. The description is the
     * exception message.
     * 
     * @param errorCode
     *            the statuscode.
     * @param throwable
     *            the throwable.
     */
    public NxtWebsocketStatus(final int errorCode, final Throwable throwable)
    {
        this.code = errorCode;
        this.description = tryGetCauseMessage(throwable).orElse(EMPTY_DESCRIPTION);
        this.throwable = tryGetCause(throwable);
    }

    /**
     * Constructs a status with a known <code>statusCode</code>. The description is stated via <code>description</code> parameter.
     * 
     * @param statusCode
     *            the statuscode
     * @param description
     *            the description.
     */
    public NxtWebsocketStatus(final int statusCode, final String description)
    {
        this.code = statusCode;
        // A null description becomes "no-description", so getDescription never returns null.
        this.description = Optional.ofNullable(description)
            .orElse("no-description");
        this.throwable = Optional.empty();
    }

    /**
     * Constructs a status with a known <code>statusCode</code> and an exception stated via <code>throwable</code> parameter. The description is stated
     * via <code>description</code> parameter
     * 
     * @param statusCode
     *            the statuscode
     * @param description
     *            the description.
     * @param throwable
     *            the exception
     */
    public NxtWebsocketStatus(final int statusCode, final String description, final Throwable throwable)
    {
        this.code = statusCode;
        this.description = Optional.ofNullable(description)
            .orElse("no-description");
        // The throwable is stored as given, without unwrapping its cause; null throws
        // NullPointerException.
        this.throwable = Optional.of(throwable);
    }

    @Override
    public String toString()
    {
        String formattedException = this.throwable.map(Object::getClass)
            .map(Class::getSimpleName)
            .map(exceptionClass -> "- with exception '" + exceptionClass + "'.")
            .orElse(EMPTY_DESCRIPTION);

        String formattedDescription = Optional.ofNullable(this.description)
            .map(presentDescription -> "- '" + presentDescription + "'")
            .orElse(EMPTY_DESCRIPTION);

        // Example: code 1000, description "bye" and no throwable gives "Statuscode(1000) - 'bye' "
        // with a trailing space.
        return String.format("Statuscode(%s) %s %s", code == UNKNOWN_STATUS_CODE ? "without error code" : code, formattedDescription, formattedException);
    }

    public int getCode()
    {
        return code;
    }

    public Optional<Throwable> getThrowable()
    {
        return this.throwable;
    }

    public String getDescription()
    {
        return this.description;
    }

    public NxtWebsocketStatus withException(Throwable exception)
    {
        Objects.requireNonNull(exception, "'exception' must not be null.");

        // Keeps code and description but stores the exception as given, unlike the throwable
        // constructors, which unwrap one level of cause.
        return new NxtWebsocketStatus(getCode(), getDescription(), exception);
    }
}
