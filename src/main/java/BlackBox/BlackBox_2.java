/*
 * Starts the relay on its own thread, listening on port 4444 unless the first argument names
 * another.
 */
package BlackBox;

public class BlackBox_2
{

	
    public static void main(String[] args)
	{
		int listenPort = 4444;
		
		if (args.length > 0)
		{
			listenPort = Integer.parseInt(args[0]);
		}

		Relay relay = new Relay(listenPort, 1480, 5214);
		
		(new Thread(relay)).start();
		
		System.out.println("Starting BlackBox. Listening on port "+listenPort);
    }

	
}
