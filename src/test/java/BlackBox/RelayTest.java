package BlackBox;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the relay through BlackBox_2.main on a free port and sends it datagrams on 127.0.0.1.
 */
public class RelayTest
{
	private static int relayPort;
	private static String startOutput;

	@BeforeClass
	public static void startRelay() throws Exception
	{
		DatagramSocket free = new DatagramSocket(0);
		relayPort = free.getLocalPort();
		free.close();

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try
		{
			BlackBox_2.main(new String[] {String.valueOf(relayPort)});
		}
		finally
		{
			System.setOut(out);
		}
		startOutput = captured.toString().trim();

		// The relay binds its port on its own thread, so probe until a datagram comes back.
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		probe.setSoTimeout(500);
		for (int i = 0; ; i++)
		{
			probe.send(datagram(probe.getLocalPort(), 0, 3));
			try
			{
				probe.receive(new DatagramPacket(new byte[3], 3));
				break;
			}
			catch (SocketTimeoutException e)
			{
				if (i == 20)
				{
					throw e;
				}
			}
		}
		probe.close();
	}

	private static DatagramPacket datagram(int toPort, int seq, int length)
	{
		byte[] data = new byte[length];
		Arrays.fill(data, (byte)seq);
		data[0] = (byte)(toPort >> 8);
		data[1] = (byte)toPort;
		return new DatagramPacket(data, length, InetAddress.getLoopbackAddress(), relayPort);
	}

	/**
	 * Sends count datagrams at once, each naming the sending socket's port, checks that each comes
	 * back unchanged and in order, and returns the nanoTime at which each came back.
	 */
	private static long[] relay(int count, int length, long[] sentAt) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(10000);
		DatagramPacket[] sent = new DatagramPacket[count];
		for (int i = 0; i < count; i++)
		{
			sent[i] = datagram(socket.getLocalPort(), i + 1, length);
			sentAt[i] = System.nanoTime();
			socket.send(sent[i]);
		}
		long[] receivedAt = new long[count];
		for (int i = 0; i < count; i++)
		{
			DatagramPacket back = new DatagramPacket(new byte[2000], 2000);
			socket.receive(back);
			receivedAt[i] = System.nanoTime();
			assertArrayEquals(sent[i].getData(), Arrays.copyOf(back.getData(), back.getLength()));
		}
		socket.close();
		return receivedAt;
	}

	@Test
	public void startsOnTheGivenPort()
	{
		assertEquals("Starting BlackBox. Listening on port " + relayPort, startOutput);
	}

	@Test(expected = NumberFormatException.class)
	public void nonNumericPortThrows()
	{
		BlackBox_2.main(new String[] {"port"});
	}

	@Test
	public void relaysUnchangedInOrderAfterTheDelay() throws Exception
	{
		long[] sentAt = new long[5];
		long[] receivedAt = relay(5, 40, sentAt);
		for (int i = 0; i < 5; i++)
		{
			assertTrue(receivedAt[i] - sentAt[i] >= 100000000L);
		}
	}

	@Test
	public void burstOfFullDatagramsIsHeldToTheRate() throws Exception
	{
		long[] sentAt = new long[10];
		long[] receivedAt = relay(10, PacketBuffer.maxPacketSize, sentAt);
		// Past the delay the bucket gives at most its ceiling of 3 * 1584 * 8 bits, then one bit per
		// 2688 ns.
		long bits = 10L * PacketBuffer.maxPacketSize * 8;
		assertTrue(receivedAt[9] - sentAt[0] >= 100000000L + (bits - 3 * 1584 * 8) * 2688);
	}
}
