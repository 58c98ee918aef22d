/*
 * Checks PacketBuffer on its own with a fresh TokenBucket. One test checks that enqueue returns
 * the running byte total and that dequeue hands packets back first in, first out while
 * timeUntilNext follows the delay given at enqueue. The other checks that a packet past capacity
 * gets -1 and is never queued.
 */
package BlackBox;

import static org.junit.Assert.*;

import java.net.DatagramPacket;

import org.junit.Test;

public class PacketBufferTest
{
	private static DatagramPacket packet(int length)
	{
		return new DatagramPacket(new byte[length], length);
	}

	@Test
	public void keepsOrderCountsBytesAndFollowsTheDelay()
	{
		PacketBuffer buffer = new PacketBuffer(new TokenBucket());
		DatagramPacket first = packet(10);
		DatagramPacket second = packet(20);
		assertEquals(10, buffer.enqueue(first, 600000));
		long remaining = buffer.timeUntilNext();
		// A delay of 600000 is expected back as at most 600000000000 ns, i.e. one million ns per
		// unit, with ten seconds of slack for elapsed time.
		assertTrue(remaining > 590000000000L && remaining <= 600000000000L);
		// The total is 10 + 20 = 30 bytes.
		assertEquals(30, buffer.enqueue(second, 0));
		assertSame(first, buffer.peekPacket());
		assertSame(first, buffer.dequeue());
		assertEquals(20, buffer.getBytesUsed());
		// The second packet was queued with delay 0, so it is due at once.
		assertTrue(buffer.timeUntilNext() <= 0);
		assertSame(second, buffer.dequeue());
		assertEquals(0, buffer.getBytesUsed());
		assertNull(buffer.dequeue());
	}

	@Test
	public void refusesAPacketPastCapacityAndDoesNotQueueIt()
	{
		PacketBuffer buffer = new PacketBuffer(new TokenBucket());
		for (int i = 0; i < 1000; i++)
		{
			// Each full-size packet must be accepted, so the capacity is at least 1000 *
			// maxPacketSize bytes.
			assertTrue(buffer.enqueue(packet(PacketBuffer.maxPacketSize), 0) > 0);
		}
		DatagramPacket refused = packet(1);
		assertEquals(-1, buffer.enqueue(refused, 0));
		assertEquals(1000 * PacketBuffer.maxPacketSize, buffer.getBytesUsed());
		for (int i = 0; i < 1000; i++)
		{
			assertNotSame(refused, buffer.dequeue());
		}
		assertNull(buffer.dequeue());
	}
}
