package com.bradero.common.messaging.nxt;

/**
 * Defines the back of strategy, that is required to create sleep times between each reconnect try.
 */
public interface NxtBackoffStrategy
{
    /**
     * Stateless constants: reset() stays a no-op for them and every call returns the same delay.
     */
    NxtBackoffStrategy CONST_1SECOND = () -> 1000;

    NxtBackoffStrategy CONST_2SECONDS = () -> 2000;

    /**
     * Returns the sleep time in milliseconds
     */
    int getNextBackoffInMillis();

    /**
     * Resets the backoff strategy to its initial state. The next backoff will initialized to the initial sleep time and then increased on each call.
     */
    default void reset()
    {
        // do nothing
    }

    /**
     * Same as {@link #getNextBackoffInMillis()} but does not reset or increase backoff counter. The default implementation simply delegates to
     * {@link #getNextBackoffInMillis()}.
     */
    default int getCurrentBackoffInMillis()
    {
        // A stateful strategy that does not override this method also advances its counter when
        // only the current value is asked for.
        return getNextBackoffInMillis();
    }
}
