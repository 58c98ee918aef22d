package BlackBox;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class ReceiveLoop implements Runnable
{
	private PacketBuffer buffer;
	private SendLoop sender;
    private TokenBucket bucket;

    private int port;
    private double delay;
    
    public ReceiveLoop(PacketBuffer buf, int port, SendLoop sender, TokenBucket bucket)
    {
        this.buffer = buf;
        this.port = port;
        this.sender = sender;
        this.bucket = bucket;
        
        this.delay = 50e3;
    }

    public final void run()
    {
        DatagramSocket socket;
        
        // Tokens are counted in bits like the costs, three 1584-byte packets' worth, 3 * 1584 * 8 =
        // 38016, which is also the bucket ceiling.
        bucket.tokens = 3*1584*8;
        
        
		try
		{
            socket = new DatagramSocket(port);

            bucket.maxTokens = bucket.tokens;
            
            // delay becomes the speed the bucket thread has set; Relay starts this loop after that
            // thread has ended.
            this.delay = bucket.speed;
            
			while (true)
			{
				// A fresh array per receive, because queued packets keep a reference to their
				// data.
				byte[] data = new byte[PacketBuffer.maxPacketSize];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				socket.receive(packet); //<-- BLOCKING!!!
				
                //check if queue is empty, sender is idle, and there is enough bandwith to sustain packet size
                //if so, delay should be zero so send immediately
                
                int tkns = bucket.available();

                boolean empty = false;
                if (buffer.getBytesUsed() == 0)
                {
                    empty = true;
                }
                // Sends at once only if nothing is queued, the sender is idle, enough bits are
                // available and no delay applies; otherwise ordering behind queued packets would
                // break.
                if (empty && sender.sending == false && tkns >= (packet.getLength() << 3) && delay == 0)
                {
                    // Token cost is the length in bits, length << 3.
                    bucket.tryTake((packet.getLength() << 3));
                    sender.sendPacket(packet);
                }
                else
                {
                    // The copy trims the length to the bytes actually received and keeps the
                    // sender's address and port.
                    DatagramPacket packetCpy = new DatagramPacket(packet.getData(), packet.getLength());
                    packetCpy.setAddress(packet.getAddress());
                    packetCpy.setPort(packet.getPort());
                    
                    if (!((buffer.enqueue(packetCpy, delay)) >= 0))
                    {
                        System.err.println("Packet dropped.");
                    }   //else queue needed service, or else sender is busy sending. Append to queue's tail.
                }
			}
            
		}
		catch(Exception e)
        {
			e.printStackTrace();
		}
    }
}
