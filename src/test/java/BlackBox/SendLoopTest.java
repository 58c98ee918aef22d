/*
 * Checks SendLoop. sendPacket readdresses a datagram to the port written big-endian in its first
 * two bytes, falling back to 4445 when there are too few bytes or the port is 0. A threaded test
 * then checks that a packet queued just after the sender has found the queue empty is still sent,
 * not left waiting.
 */
package BlackBox;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class SendLoopTest
{
	private static int sentPort(SendLoop sender, byte[] data)
	{
		// Port 1 is set first, so the port read back shows what sendPacket chose.
		DatagramPacket p = new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 1);
		sender.sendPacket(p);
		return p.getPort();
	}

	@Test
	public void sendsToThePortInTheFirstTwoBytesOrTheDefault()
	{
		TokenBucket bucket = new TokenBucket();
		SendLoop sender = new SendLoop(new PacketBuffer(bucket), bucket);
		// 0xC3 0x50 reads as 0xC350 = 50000; the same two bytes with no payload byte after them
		// give the default instead.
		assertEquals(50000, sentPort(sender, new byte[] {(byte)0xC3, 0x50, 1}));
		assertEquals(4445, sentPort(sender, new byte[] {(byte)0xC3, 0x50}));
		assertEquals(4445, sentPort(sender, new byte[] {0, 0, 1}));
	}

	@Test
	public void aPacketQueuedWhileTheSenderFindsTheQueueEmptyIsStillSent() throws Exception
	{
		TokenBucket bucket = new TokenBucket();
		PacketBuffer queue = new PacketBuffer(bucket);
		// A negative interval makes the bucket unlimited, so no token wait can hold the send back.
		bucket.refillIntervalNanos = -1;
		bucket.maxTokens = 24;
		Thread sender = new Thread(new SendLoop(queue, bucket));
		// Daemon, so the endless send loop cannot keep the JVM alive after the test.
		sender.setDaemon(true);
		sender.start();
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(2000);
		int port = socket.getLocalPort();
		byte[] data = {(byte)(port >> 8), (byte)port, 1};
		// Wakes the sender until it is held between its empty peek and the wait, then queues there.
		while (true)
		{
			synchronized (queue)
			{
				// Blocked on the monitor held here, the sender stands still while its stack is read.
				if (sender.getState() == Thread.State.BLOCKED && sender.getStackTrace()[0].getClassName().equals("BlackBox.SendLoop"))
				{
					queue.enqueue(new DatagramPacket(data, 3, InetAddress.getLoopbackAddress(), 1), 0);
					break;
				}
				// Wakes a sender waiting on the queue so it loops back to its peek and can be
				// caught there.
				queue.notify();
			}
		}
		// Throws SocketTimeoutException after 2 s, failing the test, if the packet never arrives.
		socket.receive(new DatagramPacket(new byte[3], 3));
		socket.close();
	}
}
