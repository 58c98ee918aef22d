package BlackBox;

public final class Relay implements Runnable
{
    private PacketBuffer queue;
    private TokenBucket bucket;
	private SendLoop sender;
	private ReceiveLoop receiver;
    
    /**
     * rate and swSendPort are not used here.
     */
    public Relay(int ourPort, int rate, int swSendPort)
    {
		bucket = new TokenBucket();
        queue = new PacketBuffer(bucket);
		sender = new SendLoop(queue, bucket);
        receiver = new ReceiveLoop(queue, ourPort, sender, bucket);
    }

	/**
	 * The bucket, receiver and sender each run on their own thread.
	 */
	public final void run()
	{
		Thread bucketThread = new Thread(bucket);
		bucketThread.start();
		// The receiver takes the bucket's speed as its delay, so it starts once the bucket has set it.
		try
		{
			bucketThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	    
		(new Thread(receiver)).start();
		(new Thread(sender)).start();
	}
}
