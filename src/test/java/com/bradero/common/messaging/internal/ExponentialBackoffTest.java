/*
 * Checks the two backoff classes by their results alone: the default range, clamping at the upper
 * bound, reset to the initial value, a floor that holds despite spread, and which constructor
 * arguments are refused with IllegalArgumentException.
 */
package com.bradero.common.messaging.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExponentialBackoffTest {

	@Test
	public void defaultBackoffStartsAroundThirtySeconds() {
		int first = new ExponentialBackoff().getNextBackoffInMillis();

		// The first default value must lie between 30,000 and 78,750 ms inclusive; only that range
		// is fixed, not the defaults that produce it.
		assertTrue(String.valueOf(first), 30_000 <= first && first <= 78_750);
	}

	@Test
	public void backoffIsClampedToMaxAndResetToInit() {
		// With bounds 1000 and 1500 and a factor of 2.0, the first next value must be exactly
		// 1500, the upper bound. Reset must bring the current value back to 1000.
		ExponentialBackoff backoff = new ExponentialBackoff(1000, 1500, 2.0D, 0.0D);

		assertEquals(1500, backoff.getNextBackoffInMillis());
		assertEquals(1500, backoff.getCurrentBackoffInMillis());
		backoff.reset();
		assertEquals(1000, backoff.getCurrentBackoffInMillis());
	}

	@Test
	public void backoffNeverFallsBelowInit() {
		// With a factor of 1.0 and a fourth argument of 0.9, all 100 draws must stay within 1000
		// to 2000, so the spread never pushes a value below the first bound.
		ExponentialBackoff backoff = new ExponentialBackoff(1000, 2000, 1.0D, 0.9D);

		for (int i = 0; i < 100; i++) {
			int next = backoff.getNextBackoffInMillis();
			assertTrue(String.valueOf(next), 1000 <= next && next <= 2000);
		}
	}

	@Test
	public void wideBackoffDefaultsFollowTheDocumentedRanges() {
		ExponentialBackoffWide backoff = new ExponentialBackoffWide();

		// The wide variant's first value is exactly 5000 and the next two fall in 20,000–40,000
		// and 20,000–80,000. After reset the sequence starts again at 5000.
		assertEquals(5000, backoff.getNextBackoffInMillis());
		int second = backoff.getNextBackoffInMillis();
		assertTrue(String.valueOf(second), 20_000 <= second && second <= 40_000);
		int third = backoff.getNextBackoffInMillis();
		assertTrue(String.valueOf(third), 20_000 <= third && third <= 80_000);
		assertEquals(third, backoff.getCurrentBackoffInMillis());
		backoff.reset();
		assertEquals(5000, backoff.getNextBackoffInMillis());
	}

	@Test
	public void wideBackoffStopsAtMax() {
		ExponentialBackoffWide backoff = new ExponentialBackoffWide(10, 20, 50, 2.0D);

		// With arguments 10, 20 and 50, the first value is exactly 10 and each of the next 100
		// stays between 20 and 50.
		assertEquals(10, backoff.getNextBackoffInMillis());
		for (int i = 0; i < 100; i++) {
			int next = backoff.getNextBackoffInMillis();
			assertTrue(String.valueOf(next), 20 <= next && next <= 50);
		}
	}

	@Test
	public void illegalArgumentsAreRefused() {
		// Refused cases: a zero first bound, equal bounds, a factor below 1.0, and a fourth
		// argument of 1.0 or below zero.
		assertRefused(() -> new ExponentialBackoff(0, 10, 2.0D, 0.5D));
		assertRefused(() -> new ExponentialBackoff(10, 10, 2.0D, 0.5D));
		assertRefused(() -> new ExponentialBackoff(1, 10, 0.9D, 0.5D));
		assertRefused(() -> new ExponentialBackoff(1, 10, 2.0D, 1.0D));
		assertRefused(() -> new ExponentialBackoff(1, 10, 2.0D, -0.1D));
		// The wide variant refuses a zero first value, a first value above the second, equal
		// second and third values, and a factor below 1.0.
		assertRefused(() -> new ExponentialBackoffWide(0, 10, 20, 2.0D));
		assertRefused(() -> new ExponentialBackoffWide(11, 10, 20, 2.0D));
		assertRefused(() -> new ExponentialBackoffWide(1, 20, 20, 2.0D));
		assertRefused(() -> new ExponentialBackoffWide(1, 10, 20, 0.9D));
	}

	/**
	 * Passes only if creation throws IllegalArgumentException; any other exception type propagates
	 * and fails the test.
	 */
	private static void assertRefused(Runnable creation) {
		try {
			creation.run();
			fail("IllegalArgumentException expected");
		} catch (IllegalArgumentException expected) {
			// refused as documented
		}
	}
}
