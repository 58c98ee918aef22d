/*
 * Rate limiter whose tokens accrue at one per refillIntervalNanos up to maxTokens; available,
 * tryTake and nanosUntil each refill first under this object's lock, and a negative interval
 * disables limiting. run only stamps the start time and sets speed.
 */
package BlackBox;

public final class TokenBucket implements Runnable
{
    
	public long refillIntervalNanos;
    public int maxTokens;
	public int tokens;
	private long lastRefill;
    public double speed;
	
    public final void run()
    {
        lastRefill = System.nanoTime();
        speed = 100.274;
    }
    
	private void refill()
    {
		long current = System.nanoTime();
		long delta = current - lastRefill;

		long refilled = this.tokens + delta / (refillIntervalNanos);
		// Keeps the leftover nanoseconds: with 2688 ns per token, 6000 ns adds 2 tokens and
		// carries 624 ns.
		lastRefill = current - (delta % (refillIntervalNanos));
        
		this.tokens = (int) (refilled < this.maxTokens ? refilled : this.maxTokens);
	}

	public synchronized int available()
    {
		if (refillIntervalNanos < 0) return maxTokens;

		refill();
		return tokens;
	}

	public synchronized boolean tryTake(int tokens)
    {
		if (refillIntervalNanos < 0) return true;
		refill();
		if (this.tokens - tokens < 0)
        {
			return false;
		}
		else
        {
			this.tokens -= tokens;
			return true;
		}
	}

	public synchronized long nanosUntil(int tokens)
    {
		if (refillIntervalNanos < 0) return 0;
		refill();
		return ( (tokens - this.tokens) * (refillIntervalNanos) );
	}
}
