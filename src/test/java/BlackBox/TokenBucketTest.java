/*
 * Checks TokenBucket by setting its interval, ceiling and tokens directly and calling run once.
 * The tests cover refill timing, clamping to the ceiling even after a very long idle time, tryTake
 * refusals, the wait nanosUntil reports, and a negative interval meaning unlimited.
 */
package BlackBox;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class TokenBucketTest
{
	private static TokenBucket bucket(long intervalNanos, int maxTokens, int tokens)
	{
		TokenBucket bucket = new TokenBucket();
		bucket.refillIntervalNanos = intervalNanos;
		bucket.maxTokens = maxTokens;
		bucket.tokens = tokens;
		// run is called once, after the fields are set and before any read.
		bucket.run();
		return bucket;
	}

	@Test
	public void refillAddsOneTokenPerFullIntervalCarriesLeftoverAndClamps() throws Exception
	{
		// 3 ms per token with a ceiling of 1000000, so about 30 tokens over the loop never reach
		// the clamp.
		long interval = 3000000;
		long before = System.nanoTime();
		TokenBucket bucket = bucket(interval, 1000000, 0);
		long start = System.nanoTime();
		// Polling more often than the interval only adds up when the leftover nanos are carried.
		while (System.nanoTime() - start < 30 * interval)
		{
			bucket.available();
			Thread.sleep(1);
		}
		long earliest = System.nanoTime();
		int tokens = bucket.available();
		long latest = System.nanoTime();
		// At least one token per full interval since start; at most one per interval since before
		// the bucket was built.
		assertTrue(tokens >= (earliest - start) / interval);
		assertTrue(tokens <= (latest - before) / interval);

		// A Long.MAX_VALUE interval never refills, so 100 tokens are only cut to the ceiling of 5.
		assertEquals(5, bucket(Long.MAX_VALUE, 5, 100).available());

		// After 100 idle minutes the bucket is full, not wrapped below zero.
		bucket = bucket(2688, 38016, 0);
		Field lastRefill = TokenBucket.class.getDeclaredField("lastRefill");
		lastRefill.setAccessible(true);
		// 6000000000000 / 2688 is about 2232142857 tokens, more than an int holds.
		lastRefill.setLong(bucket, System.nanoTime() - 6000000000000L);
		assertEquals(38016, bucket.available());
	}

	@Test
	public void tryTakeRefusesWhenShortAndNanosUntilCountsTheShortfall()
	{
		// A 1000 s interval means no refill happens during the test.
		TokenBucket bucket = bucket(1000000000000L, 10, 10);
		assertFalse(bucket.tryTake(11));
		assertEquals(10, bucket.available());
		assertTrue(bucket.tryTake(4));
		assertEquals(6, bucket.available());
		// 6 tokens held, 10 needed, so the 4 missing take 4 intervals.
		assertEquals(4 * 1000000000000L, bucket.nanosUntil(10));
		assertTrue(bucket.nanosUntil(6) <= 0);
	}

	@Test
	public void negativeIntervalIsUnlimited()
	{
		// Even starting at 0 tokens, available reports the ceiling of 7, any take succeeds and no
		// wait is reported.
		TokenBucket bucket = bucket(-1, 7, 0);
		assertEquals(7, bucket.available());
		assertTrue(bucket.tryTake(1000000));
		assertEquals(0, bucket.nanosUntil(1000000));
	}
}
