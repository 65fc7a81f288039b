package com.bradero.common.messaging.internal;

import com.bradero.common.messaging.nxt.NxtBackoffStrategy;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This class implements an exponential backoff strategy. <br />
 * -- Quantifiers ----------------------------------------------------------------------<br />
 * <br />
 * <b>initRetryIntervalInMS</b>: Specifies the time to wait before next retry, if no retry has been executed
 * before. (default: INITIAL_RETRY_INTERVAL_IN_MS = 5×1000 → 5 sec.)<br />
 * <b>maxRetryIntervalInMS</b>: Specifies the (absolut) maximum time to wait before next retry. (default:
 * MAX_RETRY_INTERVAL_IN_MS = 60×60×1000 → 60 min.). Back off is set to this level, if back off gets longer than this
 * limit. <br />
 * <b>minRetryIntervalInMS</b>: The minimum back off interval. <br />
 * <b>retryMultiplier</b>: Specifies by which factor the maximum requestable interval is mulitplied for the next back
 * off.<br />
 * Example: <br />
 * minRetryIntervalInMS = 20<br />
 * maxRetryIntervalInMS = 100<br />
 * retryMultiplier = 2 <br />
 * <ol>
 * <li>initial: back off is initRetryIntervalInMS</li>
 * <li>1st retry: get back off from range [ 20 .. 40]</li>
 * <li>2nd retry: get back off from range [ 20 .. 80]</li>
 * <li>3nd retry: get back off from range [ 20 .. 100] (maxRetryIntervalInMS)</li>
 * </ol>
 **/
public class ExponentialBackoffWide implements NxtBackoffStrategy {

	/** Initial back off: 5 Sekunden */
	private static final int INITIAL_RETRY_INTERVAL_IN_MS = 5 * 1000;

	/** Minimum back off: 20 Sekunden */
	private static final int MIN_RETRY_INTERVAL_IN_MS = 4 * INITIAL_RETRY_INTERVAL_IN_MS;

	/** Maximum interval when back off stops increasing. Set to: 3.600 Sekunden. */
	private static final int MAX_RETRY_INTERVAL_IN_MS = 60 * 60 * 1000;

	/** Backup multiplier. By default the maximum back off is multiplied by 2 each time. */
	public static final double RETRY_MULTIPLIER = 2D;

	private final int initRetryIntervalInMillis;
	private final int minRetryIntervalInMillis;
	private final int maxRetryIntervalInMillis;
	private final double retryMultiplier;
	private final Random random;
	private int currentMaxBackoffInMillis;
	private int currentBackoffInMillis;

	/**
	 * Create exponential backoff strategy with given parameters
	 * 
	 * @param initRetryIntervalInMillis
	 *            Specifies the (minimal) time to wait before next retry, if no retry has been executed before.
	 * @param minRetryIntervalInMillis
	 *            The minimum back off interval
	 * @param maxRetryIntervalInMillis
	 *            Specifies the (absolute) maximum time to wait before next retry.
	 * @param retryMultiplier
	 *            Specifies how to increase the maximum requestable interval for the next back off
	 * @throws IllegalArgumentException
	 */
	public ExponentialBackoffWide(int initRetryIntervalInMillis, int minRetryIntervalInMillis,
			int maxRetryIntervalInMillis, double retryMultiplier) {
		checkArgument(0 < initRetryIntervalInMillis,
				"illegal parameter, expecting that '0 < initRetryIntervalInMillis'.");
		// init may equal min; the initial case is detected by currentMax == min, not by the init
		// value.
		checkArgument(initRetryIntervalInMillis <= minRetryIntervalInMillis,
				"illegal parameter, expecting that 'initRetryIntervalInMillis <= minRetryIntervalInMillis'.");
		// min < max leaves room for the upper bound to grow above min.
		checkArgument(minRetryIntervalInMillis < maxRetryIntervalInMillis,
				"illegal parameter, expecting that 'minRetryIntervalInMillis < maxRetryIntervalInMillis'.");
		checkArgument(1.0D <= retryMultiplier, "illegal parameter, expecting that '1.0D <= retryMultiplier'.");

		this.initRetryIntervalInMillis = initRetryIntervalInMillis;
		this.minRetryIntervalInMillis = minRetryIntervalInMillis;
		this.maxRetryIntervalInMillis = maxRetryIntervalInMillis;
		this.retryMultiplier = retryMultiplier;
		this.random = new SecureRandom();

		// reset sets the upper bound to min, which getNextBackoffInMillis reads as "no retry yet".
		reset();
	}

	/**
	 * Create exponential backoff strategy with given parameters
	 * 
	 * @param initRetryIntervalInMillis
	 *            Specifies the (minimal) time to wait before next retry, if no retry has been executed before.
	 * @param minRetryIntervalInMillis
	 *            The minimum back off interval
	 * @param maxRetryIntervalInMillis
	 *            Specifies the (absolute) maximum time to wait before next retry.
	 * @throws IllegalArgumentException
	 */
	public ExponentialBackoffWide(int initRetryIntervalInMillis, int minRetryIntervalInMillis,
			int maxRetryIntervalInMillis) {
		this(initRetryIntervalInMillis, minRetryIntervalInMillis, maxRetryIntervalInMillis, RETRY_MULTIPLIER);
	}

	/**
	 * Create exponenital backoff with default values.
	 */
	public ExponentialBackoffWide() {
		this(INITIAL_RETRY_INTERVAL_IN_MS, MIN_RETRY_INTERVAL_IN_MS, MAX_RETRY_INTERVAL_IN_MS, RETRY_MULTIPLIER);
	}

	/**
	 * Reset back off to inital value.
	 */
	@Override
	public void reset() {
		this.currentMaxBackoffInMillis = minRetryIntervalInMillis;
	}

	/**
	 * Increase the back off and return the next back off time
	 * 
	 * @return next back off in milliseconds
	 */
	@Override
	public int getNextBackoffInMillis() {
		// Defaults: the 1st call returns 5000 and raises the bound to 40000. The 2nd draws from
		// [20000, 40000] and raises it to 80000. The 3rd draws from [20000, 80000]. The bound
		// stops at 3600000.
		final int currentMaxBackoff = this.currentMaxBackoffInMillis;
		// The bound equals min only right after reset, unless the multiplier truncates it back to
		// min (e.g. 1.0). In that case every call returns the initial interval.
		if (this.minRetryIntervalInMillis == currentMaxBackoff) {
			// initial
			this.currentBackoffInMillis = this.initRetryIntervalInMillis;
		} else {
			this.currentBackoffInMillis = createNextBackoff();
		}

		// prepare next back off for next call
		increaseMaxBackoff();

		return this.currentBackoffInMillis;
	}

	/**
	 * @return current backoff value
	 */
	@Override
	public int getCurrentBackoffInMillis() {
		// Stays 0 until the first getNextBackoffInMillis call; reset does not clear it.
		return this.currentBackoffInMillis;
	}


	private void increaseMaxBackoff() {
		// A product above Integer.MAX_VALUE casts to Integer.MAX_VALUE rather than wrapping, so
		// the cap below still applies.
		this.currentMaxBackoffInMillis = (int) (this.currentMaxBackoffInMillis * this.retryMultiplier);

		if (this.maxRetryIntervalInMillis < this.currentMaxBackoffInMillis) {
			this.currentMaxBackoffInMillis = this.maxRetryIntervalInMillis;
		}
	}

	private int createNextBackoff() {

		// Only reached when the bound differs from min. It only grows from min, so it is then
		// greater than min, as getRandomNumber requires.
		return getRandomNumber(minRetryIntervalInMillis, this.currentMaxBackoffInMillis);
	}

	private int getRandomNumber(int lowerBound, int upperBound) {
		checkArgument(lowerBound > -1, "lowerBound must be greater than zero.");
		checkArgument(upperBound > lowerBound, "upperBound must be greater than lowerBound");
		// +1 makes upperBound inclusive, since nextInt excludes its argument.
		return this.random.nextInt((upperBound - lowerBound) + 1) + lowerBound;
	}

	private void checkArgument(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
}
