/*
 * Holds received datagrams in arrival order, each paired with a send time, and caps their total
 * length at 1000 full-size packets, 1,480,000 bytes. enqueue and dequeue add or remove a packet
 * and its time together so the two queues stay aligned, and enqueue notifies on this object's
 * monitor to wake a sender waiting on it.
 */
package BlackBox;

import java.net.DatagramPacket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PacketBuffer
{
	public static int maxPacketSize = 1480;
	private long bytesUsed;
	private long capacity;
	
	private BlockingQueue<DatagramPacket> packets;
	private BlockingQueue<Long> sendTimes;

	public PacketBuffer(TokenBucket bucket)
	{
		packets = new LinkedBlockingQueue<>();
		sendTimes = new LinkedBlockingQueue<>();
		bytesUsed = 0;
		capacity = 1000*maxPacketSize; //bytes
		// Refill step for the shared bucket: one token per 2688 ns.
		bucket.refillIntervalNanos = 2688;
	}

	public synchronized long enqueue(DatagramPacket p, double delayMillis)
	{
		boolean ok = tryConsume(p.getLength());
		if (ok)
		{
			packets.add(p);
			// A 50 ms delay yields now plus 50,000,000 ns.
			sendTimes.add((long)(System.nanoTime() + delayMillis*1.0e6));
			notify(); //so the sendloop knows there's a packet (in case the wait queue was empty)
			return bytesUsed;
		}
		return -1;
	}

	public synchronized DatagramPacket dequeue()
	{
		DatagramPacket p = packets.poll();
		if (p != null)
		{
			release(p.getLength());
			sendTimes.poll();
		}
		return p;
	}
	
	public synchronized long timeUntilNext()
	{
		return sendTimes.peek() - System.nanoTime();
	}

	public synchronized DatagramPacket peekPacket()
	{
		return packets.peek();
	}

	public synchronized long getBytesUsed()
	{
		return bytesUsed;
	}

	private synchronized boolean tryConsume(long amt)
	{
		if (bytesUsed + amt > capacity)
		{
			return false;
		}
		bytesUsed += amt;
		return true;
	}

	private synchronized boolean release(long amt)
	{
		if (bytesUsed - amt < 0)
		{
			return false;
		}
		bytesUsed -= amt;
		return true;
	}
}
