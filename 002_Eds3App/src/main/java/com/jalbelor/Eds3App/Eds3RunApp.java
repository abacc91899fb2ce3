/*
 * Command-line launcher that runs one mode chosen by args[0], compared case-insensitively: an
 * interactive server ("server" or "bhw_server"), one client, a batch of clients, or a one-shot or
 * repeated serialization benchmark on mock dungeon data. The server and single-client modes
 * configure an object from the later positional args, call Start, then pass each console line to
 * ProcessCmd until 'q' or end of input, and finally call Stop. The benchmark modes generate
 * objects in one MockGenDungeon, serialize them, deserialize the bytes into a second instance and
 * compare the two. Static flags on Utils, Eds3Client, GameRoom and MockGenDungeon are set here
 * before the objects that read them are started or used.
 */
package com.jalbelor.Eds3App;

import com.jalbelor.Eds3.Eds3Client;
import com.jalbelor.Eds3.Eds3Server;
import com.jalbelor.Eds3.GameRoom;
import com.jalbelor.Eds3.Utils;
import com.jalbelor.Eds3.bhw.Eds3ServerBhw;
import com.jalbelor.Eds3.mock.MockGenDungeon;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import java.util.ArrayList;

public class Eds3RunApp 
{   
	/**
	 * Number of clients the "clients" mode creates. It is public, static and not final, so other
	 * code can change it before that branch runs.
	 */
	public static int MAX_CLIENTS = 6;
	/**
	 * Holds every client started in "clients" mode so that all of them can be stopped after the
	 * input loop ends.
	 */
	public static ArrayList<Eds3Client> CLIENTS = new ArrayList<>();

    public static void main( String[] args )
    {
    	try
    	{
    		if (args != null)
    			Utils.wr("Found " + args.length + " args.");
    		
        	// With no arguments nothing starts, but the argument count is still logged first. A
        	// first argument that matches no mode also falls through every branch, and main
        	// returns.
        	if (args == null || args.length < 1)
        		return;
        	
        	Eds3Server eds3server = null;
        	Eds3Client eds3client = null;
        	Eds3ServerBhw eds3serverBhw = null;
        	
        	// Because args[0] is lowercased first, "Server" and "SERVER" also select this branch.
        	if (args[0].toLowerCase().equals("server"))
        	{
	        	//Initialize the server...
	        	eds3server = new Eds3Server();
	        	// Positional arguments are the IP address, the port (passed as a string), the
	        	// debug flag and the verbose flag. Each one applies only if every earlier one is
	        	// present.
	        	if (args.length >= 2)
	        		eds3server.SetLocalIpAddress(args[1]);
	        	if (args.length >= 3)
	        		eds3server.SetPort(args[2]);
	        	boolean tmp = false;
	        	if (args.length >= 4)
	        	{
	        		tmp = Boolean.parseBoolean(args[3]);
	        		Utils.LOGGING_ON = tmp;
	        		eds3server.SetDebugOn(tmp);
	        	}
	        	if (args.length >= 5)
	        	{
	        		tmp = Boolean.parseBoolean(args[4]);
	        		Utils.VERBOSE = tmp;
	        	}
	        	
        		// Set before Start, so the inactivity threshold of 3000 ms is already in place
        		// when the server begins running.
        		GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS = 3000L;
	        	
	        	eds3server.Start();
	        	
	        	String inp = "";
	        	System.out.println("Enter 'q' to exit.");
	        	
	        	while (inp != null && !inp.equals("q"))
	        	{
	        		System.out.print("Entry: ");
	        		// System.console() is null when there is no interactive console, and
	        		// readLine() is null at end of input. Either one ends the loop like 'q', so the
	        		// server is stopped below.
	        		String line = System.console() == null ? null : System.console().readLine();
	        		inp = line == null ? null : line.toLowerCase().trim();
	        		
	        		Utils.wr("Found cmd: " + inp);
	        		
	        		if (inp != null && !inp.equals("q"))
	        		{
	        			eds3server.ProcessCmd(inp);
	        			// Each forwarded command holds the next prompt for 2000 ms. A 'q' or null
	        			// input leaves the loop without this wait.
	        			Thread.sleep(2000);
	        		}
	        	}
	        	
	        	Utils.wr("Out of loop...");
	        	
	        	// Stop is reached only when the loop ends normally. If ProcessCmd or the sleep
	        	// throws, the catch below logs the error and Stop is not called.
	        	eds3server.Stop();
	        	
	        	Utils.wr("Exiting...");
        	}
        	else if (args[0].toLowerCase().equals("bhw_server"))
        	{
	        	//Initialize the server bhw...
	        	eds3serverBhw = new Eds3ServerBhw();
	        	if (args.length >= 2)
	        		eds3serverBhw.SetLocalIpAddress(args[1]);
	        	if (args.length >= 3)
	        		eds3serverBhw.SetPort(args[2]);
	        	boolean tmp = false;
	        	if (args.length >= 4)
	        	{
	        		tmp = Boolean.parseBoolean(args[3]);
	        		Utils.LOGGING_ON = tmp;
	        		eds3serverBhw.SetDebugOn(tmp);
	        	}
	        	if (args.length >= 5)
	        	{
	        		tmp = Boolean.parseBoolean(args[4]);
	        		Utils.VERBOSE = tmp;
	        	}
	        	
        		GameRoom.PLAYER_THRESHOLD_INACTIVE_COMM_MS = 3000L;
	        	
	        	eds3serverBhw.Start();
	        	
	        	String inp = "";
	        	System.out.println("Enter 'q' to exit.");
	        	
	        	while (inp != null && !inp.equals("q"))
	        	{
	        		System.out.print("Entry: ");
	        		String line = System.console() == null ? null : System.console().readLine();
	        		inp = line == null ? null : line.toLowerCase().trim();
	        		
	        		Utils.wr("Found cmd: " + inp);
	        		
	        		if (inp != null && !inp.equals("q"))
	        		{
	        			eds3serverBhw.ProcessCmd(inp);	
	        			Thread.sleep(2000);
	        		}
	        	}
	        	
	        	Utils.wr("Out of loop...");
	        	
	        	eds3serverBhw.Stop();
	        	
	        	Utils.wr("Exiting...");
        	}	
        	else if (args[0].toLowerCase().equals("client"))
        	{
        		Eds3Client.CONSOLIDATE_LOGS_ON = false;
        		// This starts with the local address and the server's default port. args[1] and
        		// args[2] then replace them one at a time.
        		eds3client = new Eds3Client(Eds3Server.GetLocalIPAddressStat(), Eds3Server.DEFAULT_PORT);
        		if (args.length >= 2)
        			eds3client.SetLocalIpAddress(args[1]);
        		if (args.length >= 3)
        			eds3client.SetPort(args[2]);

        		// Set before Start, so the client runs with this static flag already on.
        		Eds3Client.NOT_UNITY = true;
        		eds3client.Start();
        		
	        	String inp = "";
	        	System.out.println("Enter 'q' to exit.");
	        	
	        	while (inp != null && !inp.equals("q"))
	        	{
	        		System.out.print("Entry: ");
	        		String line = System.console() == null ? null : System.console().readLine();
	        		inp = line == null ? null : line.toLowerCase().trim();

	        		Utils.wr("Found cmd: " + inp);
	        		
	        		if (inp != null && !inp.equals("q"))
	        		{
	        			eds3client.ProcessCmd(inp);
	        			Thread.sleep(2000);
	        		}
	        	}
	        	
	        	eds3client.Stop();
	        	
	        	Utils.wr("Exiting...");
        	}
        	else if (args[0].toLowerCase().equals("clients"))
        	{
        		// Clearing first means the stop loop below handles only the clients created in
        		// this run.
        		CLIENTS.clear();
        		
        		Utils.wr("Starting " + MAX_CLIENTS + " new clients.");
        		
        		Eds3Client tmpEds3client = null;
        		
        		Eds3Client.CONSOLIDATE_LOGS_ON = false;
        		
        		Eds3Client.NOT_UNITY = true;
        		
        		for (int i = 0; i < MAX_CLIENTS; i++)
        		{
	        		// Every client connects to the same address, args[1] or the local address, and
	        		// to the same port, DEFAULT_PORT or args[2].
	        		if (args.length >= 2)
	        			tmpEds3client = new Eds3Client(args[1], Eds3Server.DEFAULT_PORT);
	        		else
	        			tmpEds3client = new Eds3Client(Eds3Server.GetLocalIPAddressStat(), Eds3Server.DEFAULT_PORT);
	        		
	        		if (args.length >= 3)
	        			tmpEds3client.SetPort(args[2]);
	        		
	
	        		// Each client is added to the list before its Start call.
	        		CLIENTS.add(tmpEds3client);
	        		
	        		tmpEds3client.Start();
        		}
        		
	        	String inp = "";
	        	
	        	while (inp != null && !inp.equals("q"))
	        	{
	        		System.out.print("Entry: ");
	        		String line = System.console() == null ? null : System.console().readLine();
	        		// This loop does not trim its input and forwards no commands. "Q" exits
	        		// because the line is lowercased, but "q " with a trailing space does not.
	        		inp = line == null ? null : line.toLowerCase();
	        		
	        		// The sleep also runs after 'q', so exiting waits another 2000 ms before the
	        		// clients are stopped.
	        		Thread.sleep(2000);
	        	}
	        	
	        	Utils.wr("Found stop command.");
	        	
	        	Eds3Client eds3c;
	        	for (int i = 0; i < CLIENTS.size(); i++)
	        	{
	        		eds3c = CLIENTS.get(i);
	        		Utils.wr("Stopping client: " + eds3c.GetClientId() + " with SpawnId/PlayerId: " + eds3c.GetSpawnId());
	        		eds3c.Stop();
	        	}
	        	
	        	Utils.wr("Exiting...");
        	}
        	else if (args[0].toLowerCase().equals("sertest"))
        	{
        		// The mock's SLEEP flag is turned off before anything is generated, so the timings
        		// below are measured with it disabled.
        		MockGenDungeon.SLEEP = false;
        		MockGenDungeon mgd1 = new MockGenDungeon(100);
        		MockGenDungeon mgd2 = null;
        		byte[] objs = null;
        		
        		Utils.wr("Generating...");
        		// currentTimeMillis has millisecond granularity, so a step that finishes quickly
        		// can report 0.
        		long st = System.currentTimeMillis();
        		mgd1.GenerateObjects();
        		mgd1.GenerateSpawnObjects();
        		long sp = System.currentTimeMillis();
        		Utils.wr("Generation Time MS: " + (sp-st));
        		
        		Utils.wr("Serializing...");
        		st = System.currentTimeMillis();
        		objs = mgd1.SerializeNetworkGameObjects();
        		sp = System.currentTimeMillis();
        		Utils.wr("Serialization Time MS: " + (sp-st));
        		
        		Utils.wr("Found " + objs.length + " bytes of serialized data.");
        		// Each object serializes to a fixed TOTAL_LENGTH bytes, and the player character's
        		// record comes first, so the two counts should match. For example, 50 objects and
        		// the player at 40 bytes each gives 2040 bytes.
        		Utils.wr("Expected " + (GameObjectWrapperDefault.TOTAL_LENGTH*(mgd1.GetNetworkGameObjectsCount() + (mgd1.GetPlayerChar() != null ? 1 : 0))) + " bytes of serialized data.");
        		
        		Utils.wr("Deserializing...");
        		st = System.currentTimeMillis();
        		// The second instance is built with the same constructor argument as the first,
        		// and it gets its state only from the deserialized bytes.
        		mgd2 = new MockGenDungeon(100);
        		mgd2.DeserializeNetworkGameObjects(objs);
        		sp = System.currentTimeMillis();
        		Utils.wr("Deserialization Time MS: " + (sp-st));
        		
        		// True only if the objects rebuilt in mgd2 compare equal to the originals in mgd1.
        		boolean res = mgd1.NetworkGameObjectsEquals(mgd2);
        		Utils.wr("Serialization Test Success: " + res);
        	}
        	else if (args[0].toLowerCase().equals("serstats"))
        	{
        		long totalGenTimeMs = 0;
        		long totalSerTimeMs = 0;
        		long totalDserTimeMs = 0;
        		
        		double avgGenTimeMs = 0;
        		double avgSerTimeMs = 0;
        		double avgDserTimeMs = 0;
        		
        		MockGenDungeon mgd1;
        		MockGenDungeon mgd2;
        		byte[] objs = null;
        		// Number of generate, serialize and deserialize round trips. Each round trip uses
        		// a fresh pair of MockGenDungeon instances.
        		int cnt = 10000;
        		
        		Utils.wr("Running " + cnt + " tests...");
        		
        		// Logging and verbose output are off for the whole loop. LOGGING_ON is turned back
        		// on afterwards, but VERBOSE stays false.
        		Utils.LOGGING_ON = false;
        		
        		Utils.VERBOSE = false;
        		
        		long st;
        		long sp;
        		
        		MockGenDungeon.SLEEP = false;
        		
        		for (int i = 0; i < cnt; i++)
        		{
                	mgd1 = new MockGenDungeon(100);
                	
            		st = System.currentTimeMillis();
            		mgd1.GenerateObjects();
            		mgd1.GenerateSpawnObjects();
            		sp = System.currentTimeMillis();
            		
            		totalGenTimeMs += (sp-st);

            		st = System.currentTimeMillis();
            		objs = mgd1.SerializeNetworkGameObjects();
            		sp = System.currentTimeMillis();
            		
            		totalSerTimeMs += (sp-st);
            		
            		mgd2 = new MockGenDungeon(100);
            		
            		st = System.currentTimeMillis();
            		mgd2.DeserializeNetworkGameObjects(objs);
            		sp = System.currentTimeMillis();

            		totalDserTimeMs += (sp-st);
            		
            		boolean res = mgd1.NetworkGameObjectsEquals(mgd2);
            		if (!res)
            		{
            			// Logging is switched on just long enough to report the failing iteration,
            			// and then the loop stops.
            			Utils.LOGGING_ON = true;
                		Utils.wr("Comparison failure, iteration: " + i);
                		break;
            		}

            		mgd1.RandomlyAdjustObjects();
        		}
        		
        		Utils.LOGGING_ON = true;
        		
        		// The totals are always divided by cnt, including after an early break. For
        		// example, 2500 ms of generation over 10000 runs gives an average of 0.25 ms.
        		avgGenTimeMs = totalGenTimeMs/((double)cnt);
        		avgSerTimeMs = totalSerTimeMs/((double)cnt);
        		avgDserTimeMs = totalDserTimeMs/((double)cnt);
        		
        		Utils.wr("TotalGenTimeMs: " + totalGenTimeMs);
        		Utils.wr("TotalSerTimeMs: " + totalSerTimeMs);
        		Utils.wr("TotalDserTimeMs: " + totalDserTimeMs);
        		Utils.wr("AvgGenTimeMs: " + avgGenTimeMs);
        		Utils.wr("AvgSerTimeMs: " + avgSerTimeMs);
        		Utils.wr("AvgDserTimeMs: " + avgDserTimeMs);
        		// Reference figure for reading the averages: at 60 frames per second each frame
        		// has about 1000/60 ≈ 16.7 ms.
        		Utils.wr("60 FPS = 1 frame every 16 ms.");

        	}
    	}
    	catch (Exception ex)
    	{
    		// Any exception is only logged. main then returns normally.
    		Utils.wr(ex.getMessage());
    		// The stack trace goes to standard error, while the message goes through Utils.wr.
    		ex.printStackTrace();
    	}
    }
}
