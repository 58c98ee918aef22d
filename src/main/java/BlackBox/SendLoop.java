package BlackBox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public final class SendLoop implements Runnable
{
	private PacketBuffer queue;
    private DatagramSocket socket;
	private int port;
    private TokenBucket bucket;
	public volatile boolean sending;
    
	public SendLoop(PacketBuffer queue, TokenBucket bucket)
	{
        this.port = 4445;
		this.sending = false;
        this.queue = queue;
		this.bucket = bucket;
		try
		{
			this.socket = new DatagramSocket();
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void sendPacket(DatagramPacket p)
	{
		try
		{
			int p2port = port;
			// Payloads of two bytes or fewer go to the default port 4445.
			if (p.getLength() > 2)
			{
				// destination port is read big-endian from the first two payload bytes
				byte[] data = p.getData();
				int value = 0;
				for (int i = 0; i < 2; i++)
				{
					value = (value << 8) + (data[i] & 0xff);
				}
				p2port = value;
				// A zero port from the first two bytes falls back to the default; the read value
				// can't be negative.
				if (p2port <= 0)
				{
					p2port = port;
				}
			}
			p.setPort(p2port);
			socket.send(p);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

    public final void run()
    {
    	long ns;
        while (true)
        {
        	// The packet is only peeked so it stays queued until its time has come and tokens
        	// suffice.
        	DatagramPacket p = queue.peekPacket();
            if (p != null)
            {
                if((ns = queue.timeUntilNext()) <= 0)
                {
                	if (bucket.available() >= (p.getLength() << 3))
                    {
    					bucket.tryTake(p.getLength() << 3);
    					// sending tells the receiver not to bypass the queue while this packet is
    					// in flight.
    					sending = true;
    					queue.dequeue(); // toss data
    					sendPacket(p); //send data queue just peeked
    					sending = false;
    				}
    				else
    				{
    					// Sleeps roughly until enough bits have accrued, split into millis and the
    					// remaining nanos for Thread.sleep.
    					long ms = (ns = Math.max(0, bucket.nanosUntil(p.getLength() << 3))) / 1000000;
    	    			ns = ns % 1000000;
    	    			try {
    	    				Thread.sleep(ms, (int) ns);
    	    			} catch (InterruptedException e) {
    	    				e.printStackTrace();
    	    			}
    				}
                }
                else
                {
                	long ms = ns / 1000000;
        			ns = ns % 1000000;
        			try {
        				Thread.sleep(ms, (int) ns);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
                }
            }
            else
            {
            	// queue is empty - wait until a new packet arrives:
				try {
					// Waiting on the buffer's monitor pairs with the notify in enqueue; the queue is
					// looked at again under that monitor so an enqueue just before the wait isn't missed.
					synchronized (queue) {
						if (queue.peekPacket() == null) queue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        }
    }


}
