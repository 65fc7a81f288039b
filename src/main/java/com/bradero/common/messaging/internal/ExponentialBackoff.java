package com.bradero.common.messaging.internal;

import com.bradero.common.messaging.nxt.NxtBackoffStrategy;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This class implements an exponential backoff strategy. <br />
 * -- Quantifiers ----------------------------------------------------------------------<br />
 * <br />
 * <b>initRetryIntervalInMS</b>: Specifies the (minimal) time to wait before next retry, if no retry has been executed
 * before. (default: INITIAL_RETRY_INTERVAL_IN_MS = 30×1000 → 30 sec.)<br />
 * <b>maxRetryIntervalInMS</b>: Specifies the (absolut) maximum time to wait before next retry. (default:
 * MAX_RETRY_INTERVAL_IN_MS = 60×60×1000 → 60 min.). Back off is set to this level, if back off gets longer than this
 * limit. <br />
 * <b>retryMultiplier</b>: Specifies by which factor the last backoff will be multiplied: backoffNew = retryMultiplier *
 * backoffOld. (default: retryMultiplier = 1.75D) <br />
 * <b>intervalRandomizer</b>: Specifies the distribution of possibly variance of interval based on the current interval.
 * If intervalRandomizer is = .5D, for example, then the backoff interval of the first try (current interval =
 * initRetryIntervalInMS) is set to range from [initRetryIntervalInMS.5 ; initRetryIntervalInMS1.5]. To avoid
 * regulation from some maximum interval, the preferred interval (prefInterval) is limited by maxRetryIntervalInMS. So
 * for:<br/>
 * <pre>
 * prefInterval = backoff 
 * intervalRandomezier_k = initRetryIntervalInMS * intervalRandomizer,  and<br/>
 * intervalRandomizer ∈ [0..1)
 * </pre>
 *  Example: backoff gets [1..5]. For the next backoff, prefInterval will increase to [1.7..8.5]. If the
 * maxRetryIntervalInMS is set to 5, the actual interval is regulated to [1..5]. (default: intervalRandomizer = 0.5D)
 */
public class ExponentialBackoff implements NxtBackoffStrategy {

	/** Initial backoff: 30 Sekunden */
	private static final int INITIAL_RETRY_INTERVAL_IN_MS = 30 * 1000;

	/** Maximum interval when back off stops increasing. Set to: 3.600 Sekunden. */
	private static final int MAX_RETRY_INTERVAL_IN_MS = 60 * 60 * 1000;

	/** Backup multiplier. By default back off is multiplied by 1.75 each time. */
	public static final double RETRY_MULTIPLIER = 1.75D;

	/** Specifies the possible range of the interval. */
	public static final double INTERVAL_RANDOMIZER = 0.5D;

	private final int initRetryIntervalInMS;

	private final int maxRetryIntervalInMS;

	private final double retryMultiplier;

	private final double intervalRandomizer;

	private final Random random;

	private int currentBackoffInMillis;

	/**
	 * Create exponential backoff strategy with given parameters
	 * 
	 * @param initRetryIntervalInMS
	 *            Specifies the (minimal) time to wait before next retry, if no retry has been executed before.
	 * @param maxRetryIntervalInMS
	 *            Specifies the (absolute) maximum time to wait before next retry.
	 * @param retryMultiplier
	 *            Specifies by which factor the last backoff will be multiplied: backoffNew = retryMultiplier ×
	 *            backoffOld.
	 * @param intervalRandomizer
	 *            Specifies the distribution of possibly variance of interval based on the current interval.
	 * @throws IllegalArgumentException
	 */
	public ExponentialBackoff(int initRetryIntervalInMS, int maxRetryIntervalInMS, double retryMultiplier,
			double intervalRandomizer) {
		checkArgument(initRetryIntervalInMS > 0, "illegal parameter, expecting that 'initRetryIntervalInMS > 0'.");
		// init < max keeps the upper clamp in updateNextBackoff from ever falling below the lower
		// clamp.
		checkArgument(initRetryIntervalInMS < maxRetryIntervalInMS,
				"illegal parameter, expecting that 'initRetryIntervalInMS < maxRetryIntervalInMS'.");
		checkArgument(retryMultiplier >= 1.0D, "illegal parameter, expecting that 'retryMultiplier >= 1.0D'.");
		// A randomizer below 1 keeps the lower end of the jitter range at or above zero, as
		// getRandomNumber requires.
		checkArgument(intervalRandomizer < 1.0D && intervalRandomizer >= 0.0D,
				"illegal parameter, expecting that 'intervalRandomizer < 1.0D && intervalRandomizer >= 0.0D'.");

		// Starting at the initial interval, the first call draws around it.
		this.currentBackoffInMillis = initRetryIntervalInMS;
		this.initRetryIntervalInMS = initRetryIntervalInMS;
		this.maxRetryIntervalInMS = maxRetryIntervalInMS;
		this.retryMultiplier = retryMultiplier;
		this.intervalRandomizer = intervalRandomizer;
		this.random = new SecureRandom();
	}

	/**
	 * Uses the default multiplier 1.75 and randomizer 0.5.
	 */
	public ExponentialBackoff(int initRetryIntervalInMS, int maxRetryIntervalInMS) {
		this(initRetryIntervalInMS, maxRetryIntervalInMS, RETRY_MULTIPLIER, INTERVAL_RANDOMIZER);
	}

	public ExponentialBackoff() {
		this(INITIAL_RETRY_INTERVAL_IN_MS, MAX_RETRY_INTERVAL_IN_MS, RETRY_MULTIPLIER, INTERVAL_RANDOMIZER);
	}

	/**
	 * Reset back off to inital value.
	 */
	@Override
	public void reset() {
		// The next call again draws around the initial interval.
		this.currentBackoffInMillis = initRetryIntervalInMS;
	}

	/**
	 * Increase the back off and return the next back off time
	 * 
	 * @return next back off in milliseconds
	 */
	@Override
	public int getNextBackoffInMillis() {
		// With the defaults and current = 30000: delta = 15000, range [15000, 45000]. After the
		// 1.75 multiplier the result lies in [26250, 78750], and the clamp then lifts anything
		// below 30000 to 30000.
		final double deltaInterval = this.currentBackoffInMillis * this.intervalRandomizer;

		final double minInterval = this.currentBackoffInMillis - deltaInterval;
		final double maxInterval = this.currentBackoffInMillis + deltaInterval;

		return createNextBackoff((int) minInterval, (int) maxInterval);
	}

	/**
	 * @return current backoff value
	 */
	@Override
	public int getCurrentBackoffInMillis() {
		// Last value returned by getNextBackoffInMillis, or the initial interval before the first
		// call and after reset.
		return this.currentBackoffInMillis;
	}

	private int createNextBackoff(int minInterval, int maxInterval) {
		final int rawBackoffInMs = getRandomNumber(minInterval, maxInterval);
		// The multiplier scales the drawn value, not the range bounds; the cast truncates toward
		// zero.
		final int backoffInMs = (int) (rawBackoffInMs * this.retryMultiplier);

		return updateNextBackoff(backoffInMs);
	}

	private int getRandomNumber(int lowerBound, int upperBound) {
		checkArgument(lowerBound > -1, "lowerBound must be greater than zero.");
		// equal bounds occur with an intervalRandomizer of 0
		checkArgument(upperBound >= lowerBound, "upperBound must not be less than lowerBound");
		// nextInt excludes its bound, so +1 makes upperBound reachable; equal bounds always give
		// lowerBound.
		return this.random.nextInt((upperBound - lowerBound) + 1) + lowerBound;
	}

	/**
	 * The clamped value becomes the new current, so the next call's range is centred on it. The
	 * lower clamp catches draws that jitter below the initial interval.
	 */
	private int updateNextBackoff(int backoffInMs) {
		if (backoffInMs > this.maxRetryIntervalInMS) {
			this.currentBackoffInMillis = this.maxRetryIntervalInMS;
		} else if (backoffInMs < this.initRetryIntervalInMS) {
			this.currentBackoffInMillis = this.initRetryIntervalInMS;
		} else {
			this.currentBackoffInMillis = backoffInMs;
		}

		return this.currentBackoffInMillis;
	}

	private void checkArgument(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
}
