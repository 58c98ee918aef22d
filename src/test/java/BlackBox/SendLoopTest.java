package BlackBox;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

public class SendLoopTest
{
	private static int sentPort(SendLoop sender, byte[] data)
	{
		DatagramPacket p = new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 1);
		sender.sendPacket(p);
		return p.getPort();
	}

	@Test
	public void sendsToThePortInTheFirstTwoBytesOrTheDefault()
	{
		TokenBucket bucket = new TokenBucket();
		SendLoop sender = new SendLoop(new PacketBuffer(bucket), bucket);
		assertEquals(50000, sentPort(sender, new byte[] {(byte)0xC3, 0x50, 1}));
		assertEquals(4445, sentPort(sender, new byte[] {(byte)0xC3, 0x50}));
		assertEquals(4445, sentPort(sender, new byte[] {0, 0, 1}));
	}
}
