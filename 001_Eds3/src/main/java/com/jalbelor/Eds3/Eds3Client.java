/*
 * Runs one UDP client that walks a fixed chain of request and reply steps with a game server: it
 * asks for a dungeon seed, then a spawn id, then repeatedly publishes its networked game objects
 * and reads back the objects the server relays, and finally asks to be dropped. Start launches a
 * daemon thread that loops in StartWorking, sleeping between passes and calling
 * ProcessCurrentMode. The current mode picks at most one send or one receive per pass. Each send
 * step records itself as rootMode, so an exception in a pass, including a receive timeout, returns
 * the client to repeat that send.
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.mock.MockGenDungeon;
import com.jalbelor.Eds3.unity.GameObjectManager;
import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Implements Runnable so Start can hand the client to a thread. Connection, mode and statistics
 * state lives in each instance. The public static flags below are shared by every client in the
 * process, so changing one changes the behaviour of all of them at once.
 */
public class Eds3Client implements Runnable {
    /**
     * Client states that ProcessCurrentMode branches on. Their ordinals are also the values a
     * server set-mode command carries in its byte 1, so reordering or inserting constants changes
     * which state a given command selects. IN_LOBBY, PREV_MODE_EMPTY, MODE_EMPTY and the GENERAL
     * constants have no branch of their own. They fall to the final else, which hands them to
     * HandleProcessModeUnknown.
     */
    public static enum Eds3ClientMode { 
            CLIENT_SEND_REQUEST_DUNGEN_SEED, 
            CLIENT_RECEIVE_REQUESTED_DUNGEN_SEED, 
            CLIENT_SEND_REQUEST_SPAWN_ID, 
            CLIENT_RECEIVE_REQUESTED_SPAWN_ID, 
            IN_LOBBY,
            WAITING,
            PREV_MODE_EMPTY,
            MODE_EMPTY,
            CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1,
            CLIENT_RECEIVE_REQUESTED_OBJ_PUBLISH_L1, 
            RESTING,
            CLIENT_SEND_REQUEST_DROP_CLIENT, 
            CLIENT_RECEIVE_REQUESTED_DROP_CLIENT,
            CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2, 
            CLIENT_RECEIVE_REQUESTED_OBJ_PUBLISH_L2,
            GENERAL_SEND_REQUEST_1, 
            GENERAL_RECEIVE_REQUESTED_1,
            GENERAL_SEND_REQUEST_2, 
            GENERAL_RECEIVE_REQUESTED_2,
            GENERAL_SEND_REQUEST_3,
            GENERAL_RECEIVE_REQUESTED_3
    };
    
    /**
     * Selects which publish chain the spawn-id step and RESTING move to. L1 sends objects only and
     * reads one object set per reply. L2 also sends the player character's position and can read
     * several object sets from one reply datagram.
     */
    public static enum Eds3ClientObjSerMode { 
            L1, 
            L2
    };
    
    /**
     * Limit for consecutive passes of ProcessCurrentMode that end in an exception. Stop runs once
     * globalErrorCount exceeds it, so with 25 the 26th failure in a row ends the client.
     */
    public static final int MAX_GLOBAL_ERRORS = 25;
    /**
     * Limit for consecutive unexpected message ids in receive steps. A retry needs errorCount
     * below this value, so with 25 the 25th wrong id in a row calls Stop instead of returning to
     * the send step.
     */
    public static final int MAX_ERRORS = 25;
    /**
     * In mock mode RESTING switches to the drop-client request once totalMsgsOut reaches this
     * count. Every datagram sent counts toward it, including the seed and spawn-id requests.
     */
    public static final int MAX_MOCK_MESSAGES_OUT = 25;
    
    /**
     * Size of the buffer each receive step allocates, through inBufferSize. The publish steps also
     * trim outgoing object data so that a whole request fits within inBufferSize.
     */
    public static final int DEFAULT_IN_BUFFER = 9000;
    public static final int DEFAULT_OUT_BUFFER = 9000;    
    /**
     * When true, each pass starts with a random sleep. The spawn-id reply builds a MockGenDungeon
     * as the object source, RESTING perturbs its objects, and the run ends with a drop request
     * after MAX_MOCK_MESSAGES_OUT sends.
     */
    public static boolean MOCK_MODE_ON = true;
    /**
     * Chooses between running ProcessCurrentMode inline on the loop thread and starting a new
     * thread for each pass through AsyncProcessCurrentModeCallBack.
     */
    public static boolean ASYNC_ON = false;
    /**
     * Only when true does PrivateWr print to standard output in the absence of a HandleDebugOut.
     * Otherwise that log text is dropped.
     */
    public static boolean NOT_UNITY = false;
    /**
     * Pause in milliseconds before each loop pass while TIMING_MS_ON is set. It is also the length
     * of each idle sleep while the client is paused.
     */
    public static int TIMING_MS = 80;
    public static boolean TIMING_MS_ON = true;
    
    /**
     * Process-wide counter that each constructor increments and copies into clientId. Clients are
     * therefore numbered 1, 2, 3 in construction order within one process.
     */
    private static int CLIENT_ID = 0;
    /**
     * When on, wr collects lines in consolidatedLogs and writes them out as one block once
     * CONSOLIDATE_LOGS_LEN characters have built up.
     */
    public static boolean CONSOLIDATE_LOGS_ON = true;
    public static int CONSOLIDATE_LOGS_LEN = 128;
    
    /**
     * Read by the spawn-id reply and by RESTING to pick the L1 or L2 publish step. Any value other
     * than L2 is treated as L1 by the spawn-id reply.
     */
    public static Eds3ClientObjSerMode OBJ_SER_MODE = Eds3ClientObjSerMode.L2;
    /**
     * Receive timeout applied to the socket. A receive step that waits longer throws, and
     * ProcessCurrentMode's catch then returns to the last send step. A lost reply is therefore
     * re-requested on a later pass.
     */
    public static int SO_TIMEOUT_MS = 80;
    
    public static boolean FORCE_FLUSH = false;
    /**
     * When on, a successful object-publish receive leaves the mode unchanged, so the next pass
     * reads the next server frame instead of sending again. The client then leaves the receive
     * step through a server set-mode command, an empty object list, or a failed pass.
     */
    public static boolean SERVER_DRIVEN_MODE_ON = true;
    /**
     * When off, the drop-client send step calls Stop right away. The loop then ends before the
     * drop-client reply step can run.
     */
    public static boolean WAIT_FOR_DROP_CLIENT_RESPONSE = false;
            
    /**
     * Byte and datagram counters for traffic in and out, reported by the netstats command.
     * totalMsgsOut also bounds mock runs.
     */
    private int totalDataIn = 0;
    private int totalMsgsIn = 0;
    
    private int totalDataOut = 0;
    private int totalMsgsOut = 0;
    
    private boolean debugOn = true;
    
    private DatagramSocket clientSocket = null;
    private InetSocketAddress endPoint = null;
    private int port = -1;
    private String host = "";
    
    /**
     * mode is the state the next pass handles and prevMode the one it replaced. rootMode is the
     * send step of the current chain, the state every exception returns to. rootMode holds no
     * value until a send step has run.
     */
    private Eds3ClientMode mode;
    private Eds3ClientMode prevMode;
    private Eds3ClientMode rootMode;
    private String title = "Eds3Client";
    private boolean shuttingDown = false;
    /**
     * Four ASCII characters sent right after the message id in every request. Replies carry the
     * server's four characters in the same place, and the last one read is kept in serverVersion.
     */
    private String version = "0101";
    private String serverVersion = null;
    private int inBufferSize = DEFAULT_IN_BUFFER;
    private int outBufferSize = DEFAULT_OUT_BUFFER;
    
    /**
     * Both stay -1 until the seed reply and the spawn-id reply respectively have been parsed.
     */
    private int dunGenSeed = -1;
    private int spawnId = -1;
    
    /**
     * Mock object source, created only in mock mode once the spawn id arrives. Whenever no
     * HandleGameObjectManager is set, it supplies the objects to publish, the player character and
     * the manager that incoming objects go to.
     */
    private MockGenDungeon mgd = null;
            
    /**
     * Counts consecutive replies with an unexpected message id, shared by all receive steps. Each
     * correctly parsed reply resets it to 0.
     */
    private int errorCount = 0;
    
    private int clientId = 0;
    private HandleEds3ClientComm commH = null;    

    /**
     * One-shot override. While it is set, the next SetMode call ignores its argument, switches to
     * nextMode and clears the flag. Send steps assign mode directly, so a pending override waits
     * for the next SetMode call rather than the next pass.
     */
    private boolean forceNextMode = false;
    private Eds3ClientMode nextMode = Eds3ClientMode.IN_LOBBY;
    
    private HandleDebugOut debugOut = null;
    
    /**
     * Counts consecutive passes of ProcessCurrentMode that ended in an exception. Every pass that
     * completes without one resets it, and so does each unexpected-id branch.
     */
    private int globalErrorCount = 0;
    
    private HandleGameObjectManager gomH = null;
    
    /**
     * Checked by StartWorking, ProcessCurrentMode and NetworkWriteCallBack. While it is set,
     * passes only sleep and any packet reaching NetworkWriteCallBack is not sent.
     */
    private boolean paused = false;
    
    /**
     * Pending log text while consolidation is on. It is flushed by wr at the length limit and by
     * Stop.
     */
    private String consolidatedLogs = "";
    
    /**
     * Set by SafeStop. While it is set, each pass forces the drop-client request before handling
     * any other mode. StartWorking clears it when its loop starts.
     */
    private boolean startShuttingDown = false;    
    
    /**
     * Template wrapper used only for GetTotalLength, the fixed serialized size of one object
     * record. That size splits received object data into records and decides how many records to
     * trim from an oversized request.
     */
    private GameObjectWrapper gowStatic = null;
    
    /**
     * Clock-offset estimate from the seed exchange: local send and receive times, the gap between
     * local receipt and the server's stamp, and the resulting offset.
     */
    private long sync1Sent = 0L;
    private long sync1Recv = 0L;
    private long sync1Diff = 0L;
    private long sync1Tmp = 0L;
    
    /**
     * The same four values measured again over the spawn-id exchange. They give a second estimate
     * that is averaged with the first.
     */
    private long sync2Sent = 0L;
    private long sync2Recv = 0L;
    private long sync2Diff = 0L;
    private long sync2Tmp = 0L;
    
    /**
     * Average of the two offset estimates, kept between 0 and 100 with anything above 100 replaced
     * by 15. Drop-client and publish requests subtract it from their send timestamp, while the
     * seed and spawn-id requests send the raw clock.
     */
    private long syncFinalDiff = 0L;
    
    /**
     * Each constructor logs the mode ordinals, takes the next process-wide client id and starts in
     * the seed-request step with PREV_MODE_EMPTY as the previous mode. The constructors differ
     * only in which of title, comm handler and object-manager handler they set.
     */
    public Eds3Client(String Host, int Port) {
        PrintEds3ClientModeValues();
        
        ++CLIENT_ID;
        this.clientId = CLIENT_ID;
        this.host = Host;
        this.port = Port;
        this.mode = Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED;
        this.prevMode = Eds3ClientMode.PREV_MODE_EMPTY;
        // gomH is still null in this constructor, so the template is a GameObjectWrapperDefault
        // and its GetTotalLength sets the record size for all object parsing.
        this.gowStatic = GetEmptyGameObjectWrapper();
                
        System.out.println(this.clientId + ": Host:" + this.host + " Port: " + this.port + " Title: " + this.title);
        System.out.println(this.clientId + ": Version: " + this.version);        
    }  
    
    public Eds3Client(String Host, int Port, String Title) {
        PrintEds3ClientModeValues();
        
        ++CLIENT_ID;
        this.clientId = CLIENT_ID;
        this.host = Host;
        this.port = Port;
        this.title = Title;
        this.mode = Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED;
        this.prevMode = Eds3ClientMode.PREV_MODE_EMPTY;        
        this.gowStatic = GetEmptyGameObjectWrapper();        
        
        System.out.println(this.clientId + ": Host:" + this.host + " Port: " + this.port + " Title: " + this.title);
        System.out.println(this.clientId + ": Version: " + this.version);        
    }    
    
    public Eds3Client(String Host, int Port, String Title, HandleEds3ClientComm CommH) {
        PrintEds3ClientModeValues();
        
        ++CLIENT_ID;
        this.clientId = CLIENT_ID;
        this.host = Host;
        this.port = Port;
        this.title = Title;
        this.commH = CommH;
        this.mode = Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED;
        this.prevMode = Eds3ClientMode.PREV_MODE_EMPTY;
        this.gowStatic = GetEmptyGameObjectWrapper();
        
        // The handler is told about the client only after every field above is set. This lets it
        // read or adjust the client, for example its mode, before the worker thread starts.
        if (CommH != null) {
            CommH.HandleEds3ClientInit(this);
        }
        
        System.out.println(this.clientId + ": Host:" + this.host + " Port: " + this.port + " Title: " + this.title);
        System.out.println(this.clientId + ": Version: " + this.version);        
    }
    
    public Eds3Client(String Host, int Port, String Title, HandleEds3ClientComm CommH, HandleGameObjectManager GomH) {
        PrintEds3ClientModeValues();
        
        ++CLIENT_ID;
        this.clientId = CLIENT_ID;
        this.host = Host;
        this.port = Port;
        this.title = Title;
        this.commH = CommH;
        // gomH must be assigned before GetEmptyGameObjectWrapper runs below. Otherwise the
        // template, and with it the record length used to split object data, would come from
        // GameObjectWrapperDefault instead of the handler's wrapper type.
        this.gomH = GomH;
        this.mode = Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED;
        this.prevMode = Eds3ClientMode.PREV_MODE_EMPTY;
        this.gowStatic = GetEmptyGameObjectWrapper();
        
        if (CommH != null) {
            CommH.HandleEds3ClientInit(this);
        }
        
        System.out.println(this.clientId + ": Host:" + this.host + " Port: " + this.port + " Title: " + this.title);
        System.out.println(this.clientId + ": Version: " + this.version);        
    }     
    
    /**
     * Sets the host that StartWorking resolves into the server endpoint. A change made after
     * StartWorking has resolved it does not affect the running loop.
     */
    public void SetLocalIpAddress(String ip) {
        this.host = ip;
    }    
    
    public long GetSyncFinalDiff() {
        return this.syncFinalDiff;
    }    
    
    public int GetPort() {
        return this.port;
    }
    
    /**
     * Each outgoing packet is addressed with this field, so a new port applies from the next
     * request. The address stays the one resolved when StartWorking began.
     */
    public void SetPort(int p) {
        this.port = p;
    }
    
    /**
     * If the text is not an integer, the port keeps its old value and the parse failure's stack
     * trace is logged.
     */
    public void SetPort(String p) {
        try {
            this.port = Integer.parseInt(p);
        } catch(Exception e) {
            PrintStackTrace(e.getStackTrace());
        }
    }    
    
    public boolean IsPaused() {
        return this.paused;
    }
    
    public void SetPaused(boolean paused) {
        this.paused = paused;
    }
    
    public boolean IsDebugOn() {
        return this.debugOn;
    }
    
    public void SetDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }
    
    public String GetServerVersion() {
        return this.serverVersion;
    }
    
    public int GetClientId() {
        return this.clientId;
    }      
    
    public int GetSpawnId() {
        return this.spawnId;
    }    
    
    public int GetDunGenSeed() {
        return this.dunGenSeed;
    }    
    
    public String GetVersion() {
        return this.version;
    }
    
    public HandleEds3ClientComm GetCommHandler() {
        return this.commH;
    }
    
    public void SetCommHandler(HandleEds3ClientComm CommH) {
        this.commH = CommH;
    }
    
    /**
     * Synchronized together with SetMode and ProcessCurrentMode. A caller on another thread
     * therefore reads the mode between passes, never halfway through one.
     */
    public synchronized Eds3ClientMode GetMode() {
        return this.mode;
    }
    
    /**
     * Example: with SetForceNextMode(CLIENT_SEND_REQUEST_DROP_CLIENT) pending, SetMode(RESTING)
     * moves to the drop request instead and clears the flag, so the following SetMode call is
     * honoured normally. prevMode records the state being left in both cases.
     */
    public synchronized void SetMode(Eds3ClientMode mode) {
        if (this.forceNextMode) {
            this.forceNextMode = false;
            this.prevMode = this.mode;
            this.mode = this.nextMode;
        } else {
            this.prevMode = this.mode;
            this.mode = mode;        
        }
    }
    
    public HandleDebugOut GetHandleDebugOut() {
        return this.debugOut;
    }
    
    public void SetHandleDebugOut(HandleDebugOut dOut) {
        this.debugOut = dOut;        
    }

    public int GetGlobalErrorCount() {
        return globalErrorCount;
    }

    public void SetGlobalErrorCount(int gec) {
        this.globalErrorCount = gec;
    }

    public HandleGameObjectManager GetHandleGameObjectManager() {
        return gomH;
    }

    public void SetHandleGameObjectManager(HandleGameObjectManager gomH) {
        this.gomH = gomH;
    }    
    
    /**
     * Only arms the override. The mode changes at the next SetMode call, which may come several
     * passes later if the client is sitting in a receive step under server-driven mode.
     */
    public void SetForceNextMode(Eds3ClientMode nMode) {
        this.forceNextMode = true;
        this.nextMode = nMode;
    }    
    
    public boolean IsShuttingDown() {
        return this.shuttingDown;
    }
    
    /**
     * Logs each constant's position beside its ordinal. For an enum these are always equal, so the
     * log lists the numbers a server set-mode command must use. It runs at the top of each
     * constructor, before clientId is assigned.
     */
    public void PrintEds3ClientModeValues() {
        Eds3ClientMode[] vals = Eds3ClientMode.values();
        
        int len = vals.length;
        
        for (int i = 0; i < len; ++i) {
            wr("Idx: " + i + " Eds3ClientMode Value: " + vals[i].ordinal());
        }
    }    
    
    /**
     * Prefers the handler's manager. Without a handler it uses mgd, which exists only after the
     * spawn-id reply has been handled in mock mode.
     */
    public GameObjectManager GetGameObjectManager() {
        if (this.gomH != null) {
            return this.gomH.GetGameObjectManager();
        }
       
        return this.mgd.GetGameObjectManager();
    }
    
    /**
     * Same source choice as GetGameObjectManager. The L2 publish step reads the returned wrapper's
     * position and sends zeros when it is null.
     */
    public GameObjectWrapper GetPlayerChar() {
        if (this.gomH != null) {
            return this.gomH.GetPlayerChar();
        }
       
        return this.mgd.GetPlayerChar();
    }    
    
    /**
     * A fresh wrapper is created for every received object record. Without a handler every record
     * becomes a GameObjectWrapperDefault.
     */
    public GameObjectWrapper GetEmptyGameObjectWrapper() {
        if (this.gomH != null) {
            return this.gomH.GetEmptyGameObjectWrapper();
        }
        
        return new GameObjectWrapperDefault();
    }
    
    /**
     * Matches commands by substring after lowercasing, so one string containing both words
     * triggers both actions. Unlike SafeStop, safeclose only arms the forced mode and does not set
     * startShuttingDown, so it acts at the next SetMode call. A null command is only logged.
     */
    public synchronized void ProcessCmd(String cmd) {
        wr("client processCmd: " + cmd);
        
        if (cmd != null) {
            cmd = cmd.toLowerCase();
            
            if (cmd.indexOf("netstats") != -1) {
                wr(this.clientId + ": TotalNetworkDataIn: " + this.totalDataIn);
                wr(this.clientId + ": TotalNetworkMsgsIn: " + this.totalMsgsIn);
                wr(this.clientId + ": TotalNetworkDataOut: " + this.totalDataOut);
                wr(this.clientId + ": TotalNetworkMsgsOut: " + this.totalMsgsOut);
            }
            
            if (cmd.indexOf("safeclose") != -1) {
                this.forceNextMode = true;
                this.nextMode = Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT;
            }                
        }
    }
    
    /**
     * With consolidation on, each line gets a newline and is appended to the buffer. Example: with
     * the 128-character limit, three 50-character lines become 51 characters each, and the third
     * call reaches 153 and flushes all three together. Text below the limit waits until Stop
     * flushes it. A null line is logged as an empty one.
     */
    public synchronized void wr(String s) {
        if (s == null) s = "";
        
        if (CONSOLIDATE_LOGS_ON) {
            s += "\n";
            this.consolidatedLogs += s;
            
            if (this.consolidatedLogs.length() >= CONSOLIDATE_LOGS_LEN) {
                PrivateWr(this.consolidatedLogs);
                this.consolidatedLogs = "";
            }
            
        } else {
            PrivateWr(s);
        }
    }
    
    /**
     * Output goes nowhere when debugOn is false. Otherwise it goes to the HandleDebugOut if one is
     * set, or to standard output with a millisecond timestamp only when NOT_UNITY is true.
     */
    private synchronized void PrivateWr(String s) {
        if (s == null) s = "";
        
        if (debugOn) {
            if (this.debugOut != null) {
                this.debugOut.wr(s);
            } else {
                if (NOT_UNITY) {
                    System.out.println(System.currentTimeMillis() + ": " + s);

                    if (FORCE_FLUSH) {
                        System.out.flush();
                    }           
                }
            }
        }
    }

    /**
     * Bypasses the consolidation buffer so the text is written at once. Stop uses it to flush
     * leftover buffered lines.
     */
    public synchronized void ForceWr(String s) {
        PrivateWr(s);
    }    
    
    /**
     * Each frame goes through wr as its own line, so with consolidation on a long trace is written
     * out in 128-character batches.
     */
    public synchronized void PrintStackTrace(StackTraceElement[] st) {
        if (st != null) {
            int len = st.length;

            for (int i = 0; i < len; ++i) {
                wr(st[i].toString());
            }
        }        
    }      
    
    /**
     * Marks the client as shutting down, flushes buffered log text and closes the socket. A
     * receive blocked on the closed socket then throws, and that exception is not logged because
     * shuttingDown is already true. StartWorking's loop ends at its next flag check.
     */
    public void Stop() {
        this.shuttingDown = true;
        
        if (CONSOLIDATE_LOGS_ON) {
            ForceWr(this.consolidatedLogs);
        }
        
        try {
            // Throws when StartWorking has not yet created the socket. The exception is logged
            // here and not passed on.
            this.clientSocket.close();    
        } catch(Exception e) {
            wr(e.getMessage());
            PrintStackTrace(e.getStackTrace());                        
        }        
    }
    
    /**
     * Sets both the per-pass check and the one-shot override. The drop-client request is therefore
     * sent on the next pass even while the client is waiting in a receive step.
     */
    public void SafeStop() {
        this.startShuttingDown = true;
        this.SetForceNextMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT);
    }
    
    /**
     * Daemon thread, so it does not keep the process running on its own. Returns right away while
     * the thread enters StartWorking.
     */
    public void Start() {
        wr(this.clientId + ": Starting: " + this.title + " Version: " + this.version);        

        Thread trd = new Thread(this);
        trd.setDaemon(true);
        trd.start();
    }
    
    /**
     * Creates the endpoint and socket, then loops until the client stops or the socket closes.
     * Each pass sleeps, then processes the current mode unless paused.
     */
    public void StartWorking() {
        try {
            wr(this.clientId + ": StartWorking");        
            
            // The host is resolved once here. Every later packet goes to this address, paired with
            // the current port field.
            this.endPoint = new InetSocketAddress(this.host, this.port);
            
            // The socket is not connected to the server. Each packet carries its own address, and
            // receive accepts the next datagram from any sender.
            this.clientSocket = new DatagramSocket();
            // Without this timeout a lost reply would block the receive step forever. With it, the
            // receive throws and the chain's request is sent again.
            this.clientSocket.setSoTimeout(SO_TIMEOUT_MS);


            wr(this.clientId + ": Working on port: " + this.port + " Local IP: " + endPoint.getAddress());

            // Clears flags left over from an earlier run, such as a previous Stop or SafeStop,
            // before the loop starts.
            this.shuttingDown = false;
            this.startShuttingDown = false;
            this.paused = false;

            while(true) {
                try {
                    if (TIMING_MS_ON) {
                        Thread.sleep(TIMING_MS);
                    }

                    if (this.paused) {
                        Thread.sleep(TIMING_MS);
                    } else {                    
                        if (!ASYNC_ON) {
                            ProcessCurrentMode(this.clientSocket, this.endPoint);              
                        } else {
                            AsyncProcessCurrentModeCallBack(this.clientSocket, this.endPoint);
                        }                    
                    }
                } catch(Exception e) {
                    // Recovery for exceptions escaping a pass, such as an interrupted sleep or a
                    // failure to start the async thread. The error is logged unless the client is
                    // stopping, and the mode is forced back to the current chain's send step.
                    if (this.shuttingDown == false) {
                        wr(e.getMessage());
                        PrintStackTrace(e.getStackTrace());                        
                    }
                    
                    this.forceNextMode = true;
                    this.nextMode = this.rootMode;
                    this.SetMode(this.rootMode);                     
                }
    
                // Stop sets shuttingDown and closes the socket. The closed-socket check also ends
                // the loop if the socket was closed some other way.
                if (this.shuttingDown) {                
                    break;
                }

                if (this.clientSocket.isClosed()) {
                    break;
                }
            }            
        } catch(Exception e) {
            // Reached when resolving the endpoint or creating the socket fails. The thread then
            // ends without entering the loop.
            if (this.shuttingDown == false) {
                wr(e.getMessage());
                PrintStackTrace(e.getStackTrace());                        
            }
        }        
    }

    @Override
    public void run() {
        StartWorking();
    }
    
    /**
     * Handles one pass under the client's lock. Send steps build a request, pass it to
     * NetworkWriteCallBack and move straight to their receive step. Receive steps block for one
     * datagram, act first on a server set-mode command, then check the id and either parse the
     * reply or go back to the send step. When a comm handler is set, the proposed next mode goes
     * to HandleCurrentModeResult instead of SetMode.
     */
    public synchronized void ProcessCurrentMode(DatagramSocket clientSocket, InetSocketAddress endPoint) {
        try {
            if (MOCK_MODE_ON) {
                // Math.random times 3000, cast to long, is 0 to 2999, so the mock pause lasts 1 to
                // 3000 ms.
                long st = (long)(Math.random() * 3000.0d) + 1L;
                wr("Sleep for " + st + " ms.");
                Thread.sleep(st);
            }        
            
            // Returns before touching the socket or the mode, so a paused client keeps its place
            // in the chain.
            if (this.paused) {
                Thread.sleep(TIMING_MS);
                return;
            }

            if (this.shuttingDown) {
                return;
            }

            // Once SafeStop has run, whatever mode was current is replaced by the drop request on
            // this pass. The forced flag makes SetMode honour that target even if another override
            // was pending.
            if (this.startShuttingDown) {
                if (this.GetMode() != Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT) {
                    this.forceNextMode = true;
                    this.nextMode = Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT;
                    this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT);
                }
            }           

            // A fresh zeroed buffer every pass. Bytes past the received packet length therefore
            // read as zero.
            byte[] receiveData = new byte[this.inBufferSize];
            
            
            // ip is used only in log lines.
            InetAddress ipAddress = endPoint.getAddress();
            String ip = ipAddress.toString();            

            // The mode is read once, so this pass handles the state that was current at entry.
            Eds3ClientMode lmode = this.GetMode();

            // Request layout: one id byte, four version bytes, then the send-time stamp. The
            // timestamp is the raw clock, not shifted by syncFinalDiff, because this exchange is
            // one of the two that measure the offset.
            if (lmode == Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED) {
                this.rootMode = lmode;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_SEND_REQUEST_DUNGEN_SEED");
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sending SERVER_RECEIVE_REQUEST_DUNGEN_SEED msg.");
        
                // Only element 3 of the converted ordinal is placed in the request, so the message
                // id takes a single byte.
                byte[] msgId = new byte[] { Converter.toByte(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_DUNGEN_SEED.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] sentOn = Converter.toByte(System.currentTimeMillis());
                int totalLen = msgId.length + msgVer.length + sentOn.length;            
                
                // Marks the start of the round trip used for the first offset estimate.
                this.sync1Sent = System.currentTimeMillis();
                
                byte[] dataOut = new byte[totalLen];                
                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length, sentOn.length);                                                                
                
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, endPoint.getAddress(), this.port);                
                NetworkWriteCallBack(sendPacket);

                // Moves to the receive step directly, bypassing SetMode, so a pending forced mode
                // stays pending.
                this.prevMode = this.mode;
                this.mode = Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_DUNGEN_SEED;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_RECEIVE_REQUESTED_DUNGEN_SEED");
            } else if (lmode == Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_DUNGEN_SEED) {
                // Reply layout read below: byte 0 is the id, bytes 1 to 4 the server version, 5 to
                // 8 the seed and 9 to 16 the server's send time.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_RECEIVE_REQUESTED_DUNGEN_SEED");
                
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);            
                // Blocks up to SO_TIMEOUT_MS. A timeout throws to the catch at the end of this
                // method, which sends the seed request again on a later pass.
                clientSocket.receive(receivePacket);
                
                this.totalDataIn += receivePacket.getLength();
                ++this.totalMsgsIn;
                
                byte[] dataIn = receivePacket.getData();

                final int msgId = Eds3Server.Eds3ServerMode.SERVER_SEND_REQUESTED_DUNGEN_SEED.ordinal();                
                // Java bytes are signed, so ids compare equal to ordinals only while those
                // ordinals stay below 128.
                final int msgIdIn = dataIn[0];
                
                //Check for and handle general commands from the server.--Start
                if (msgIdIn == Eds3Server.Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal()) {
                    // A server set-mode command replaces the mode with the constant whose ordinal
                    // equals byte 1, without updating prevMode or consulting SetMode. A value
                    // matching no constant leaves the mode unchanged. Returning here also skips
                    // the globalErrorCount reset at the end of the method. Every receive step
                    // handles this command the same way.
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_SET_MODE_CMD");
                    
                    final int modeIdIn = dataIn[1];  
                    final Eds3ClientMode[] vals = Eds3ClientMode.values();
                    
                    int len = vals.length;
                    
                    for (int i = 0; i < len; ++i) {
                        if (vals[i].ordinal() == modeIdIn) {
                            this.mode = vals[i];
                            
                            wr(this.clientId + ": " + ip + ":" + this.port + ": Setting Mode: " + this.mode);
                            
                            break;
                        }
                    }
                    
                    return;
                }
                //Check for and handle general commands from the server.--End

                if (msgId != msgIdIn) {
                    // Below MAX_ERRORS the chain restarts at its send step, through SetMode or the
                    // handler, with the first argument true to flag the error. At the limit the
                    // client stops instead. Either way the pass ended without an exception, so
                    // globalErrorCount is cleared.
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Unexpected msg id for this mode. Exiting back to start mode for this msg chain.");
                    
                    ++this.errorCount;
                    
                    if (this.errorCount < MAX_ERRORS) {
                        if (this.commH == null) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_DUNGEN_SEED");
                        } else {
                            this.commH.HandleCurrentModeResult(true, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_DUNGEN_SEED);
                        }
                    } else {
                        Stop();
                    }
                    
                    this.globalErrorCount = 0;
                    return;
                }                
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_REQUESTED_DUNGEN_SEED msg.");
                
                // The fixed offsets require the reply to follow the layout above. The server's
                // version string replaces any earlier one.
                final String version = new String(new byte[] {dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                final int dunGenSeed = Converter.toInt(new byte[] {dataIn[5], dataIn[6], dataIn[7], dataIn[8]});                
                final long iSentOn = Converter.toLong(new byte[] {dataIn[9], dataIn[10], dataIn[11], dataIn[12], dataIn[13], dataIn[14], dataIn[15], dataIn[16]});
                final long recvOn = System.currentTimeMillis();
                
                this.serverVersion = version;
                this.dunGenSeed = dunGenSeed;
                                
                this.sync1Recv = System.currentTimeMillis();
                
                // Example: sent at 1000, server stamp 900, received at 1050. sync1Tmp is 150 and
                // the round trip 50, so the offset is 100. With a stamp of 1030, sync1Tmp of 20 is
                // below the round trip and the offset is 0. With a stamp of 1200, sync1Tmp is -150
                // and the offset becomes 50 + 150 = 200.
                this.sync1Tmp = recvOn - iSentOn;
                this.sync1Diff = this.sync1Recv - this.sync1Sent;

                if (this.sync1Tmp > 0L) {
                    if (this.sync1Tmp > this.sync1Diff) {
                        this.sync1Diff = this.sync1Tmp - this.sync1Diff;            
                    } else {
                        this.sync1Diff = 0L;
                    }
                } else if (this.sync1Tmp < 0L) {
                    if (this.sync1Diff > this.sync1Tmp) {
                        this.sync1Diff = this.sync1Diff - this.sync1Tmp;
                    } else {
                        this.sync1Diff = 0L;
                    }
                } else {
                    this.sync1Diff = 0L;
                }
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ServerVersion: " + version);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ClientVersion: " + this.version);
                wr(this.clientId + ": " + ip + ":" + this.port + ": DunGenSeed: " + dunGenSeed);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SentOn: " + iSentOn);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ReceivedOn: " + recvOn);
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sync1Diff: " + this.sync1Diff);
                
                
                // Without a handler the chain moves on to the spawn-id request. A handler receives
                // the same proposal, with false meaning no error, and decides the next mode
                // itself.
                if (this.commH == null) {
                    this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_SPAWN_ID);
                    wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_SPAWN_ID");
                } else {
                    this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_SPAWN_ID);           
                }
                
                // Only a correctly parsed reply clears the count of consecutive unexpected ids.
                this.errorCount = 0;
            } else if (lmode == Eds3ClientMode.CLIENT_SEND_REQUEST_SPAWN_ID) {
                // Same layout as the seed request, with the raw clock as timestamp. The round trip
                // is timed through sync2Sent for the second offset estimate.
                this.rootMode = lmode;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_SEND_REQUEST_SPAWN_ID");
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sending SERVER_RECEIVE_REQUEST_SPAWN_ID msg.");
        
                byte[] msgId = new byte[] { Converter.toByte(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_SPAWN_ID.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] sentOn = Converter.toByte(System.currentTimeMillis());
                int totalLen = msgId.length + msgVer.length + sentOn.length;            
             
                this.sync2Sent = System.currentTimeMillis();
                
                byte[] dataOut = new byte[totalLen];                
                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length, sentOn.length);                                                                
                
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, endPoint.getAddress(), this.port);                                
                NetworkWriteCallBack(sendPacket);

                this.prevMode = this.mode;
                this.mode = Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_SPAWN_ID;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_RECEIVE_REQUESTED_SPAWN_ID");
            } else if (lmode == Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_SPAWN_ID) {
                // Reply layout: byte 0 is the id, bytes 1 to 4 the server version, 5 to 8 the
                // spawn id and 9 to 16 the server's send time.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_RECEIVE_REQUESTED_SPAWN_ID");
                
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);            
                clientSocket.receive(receivePacket);

                this.totalDataIn += receivePacket.getLength();
                ++this.totalMsgsIn;                                
                
                byte[] dataIn = receivePacket.getData();

                final int msgId = Eds3Server.Eds3ServerMode.SERVER_SEND_REQUESTED_SPAWN_ID.ordinal();                
                final int msgIdIn = dataIn[0];
                
                //Check for and handle general commands from the server.--Start
                if (msgIdIn == Eds3Server.Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal()) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_SET_MODE_CMD");
                    
                    final int modeIdIn = dataIn[1];  
                    final Eds3ClientMode[] vals = Eds3ClientMode.values();
                    
                    int len = vals.length;
                    
                    for (int i = 0; i < len; ++i) {
                        if (vals[i].ordinal() == modeIdIn) {
                            this.mode = vals[i];
                            
                            wr(this.clientId + ": " + ip + ":" + this.port + ": Setting Mode: " + this.mode);
                            
                            break;
                        }
                    }
                    
                    return;
                }
                //Check for and handle general commands from the server.--End                

                if (msgId != msgIdIn) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Unexpected msg id for this mode. Exiting back to start mode for this msg chain.");
                    
                    ++this.errorCount;
                    
                    if (this.errorCount < MAX_ERRORS) {
                        if (this.commH == null) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_SPAWN_ID);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_SPAWN_ID");
                        } else {
                            this.commH.HandleCurrentModeResult(true, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_SPAWN_ID);
                        }
                    } else {
                        Stop();
                    }
                    
                    this.globalErrorCount = 0;
                    return;
                }                
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_REQUESTED_SPAWN_ID msg.");
                
                final String version = new String(new byte[] {dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                final int spawnId = Converter.toInt(new byte[] {dataIn[5], dataIn[6], dataIn[7], dataIn[8]});                
                final long iSentOn = Converter.toLong(new byte[] {dataIn[9], dataIn[10], dataIn[11], dataIn[12], dataIn[13], dataIn[14], dataIn[15], dataIn[16]});
                final long recvOn = System.currentTimeMillis();
                
                this.serverVersion = version;
                this.spawnId = spawnId;
                
                // The mock dungeon needs both the seed and the spawn id, so this is the earliest
                // point it can be built. Without a HandleGameObjectManager it becomes the object
                // source for the publish steps. A new one replaces any earlier one each time this
                // reply arrives.
                if (MOCK_MODE_ON) {
                    this.mgd = new MockGenDungeon(this.dunGenSeed, this.spawnId);
                    MockGenDungeon.SLEEP = true;
                    this.mgd.GenerateObjects();
                    this.mgd.GenerateSpawnObjects();                    
                }
                
                this.sync2Recv = System.currentTimeMillis();
                
                // Same rules as the first estimate: a positive gap larger than the round trip, or
                // any negative gap, yields a positive offset, and everything else yields 0.
                this.sync2Tmp = recvOn - iSentOn;
                this.sync2Diff = this.sync2Recv - this.sync2Sent;

                if (this.sync2Tmp > 0L) {
                    if (this.sync2Tmp > this.sync2Diff) {
                        this.sync2Diff = this.sync2Tmp - this.sync2Diff;            
                    } else {
                        this.sync2Diff = 0L;
                    }
                } else if (this.sync2Tmp < 0L) {
                    if (this.sync2Diff > this.sync2Tmp) {
                        this.sync2Diff = this.sync2Diff - this.sync2Tmp;
                    } else {
                        this.sync2Diff = 0L;
                    }
                } else {
                    this.sync2Diff = 0L;
                }
                
                // Example: offsets of 100 and 200 average to 150, which exceeds 100 and is
                // replaced by 15. Offsets of 40 and 0 give 20, which is kept. Integer division
                // drops any half, so 41 and 0 also give 20.
                this.syncFinalDiff = (this.sync1Diff + this.sync2Diff) / 2L;
                
                if (this.syncFinalDiff < 0L) {
                    this.syncFinalDiff *= -1L;
                }
                
                if (this.syncFinalDiff > 100L) {
                    this.syncFinalDiff = 15L;
                }
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ServerVersion: " + version);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ClientVersion: " + this.version);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SpawnId/PlayerId: " + spawnId);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SentOn: " + iSentOn);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ReceivedOn: " + recvOn);
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sync1Diff: " + this.sync1Diff);
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sync2Diff: " + this.sync2Diff);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SyncFinalDiff: " + this.syncFinalDiff);
                
                // Without a handler, OBJ_SER_MODE chooses the first publish step directly. With a
                // handler, the same choice is proposed to HandleCurrentModeResult.
                if (this.commH == null) {
                    if (OBJ_SER_MODE == Eds3ClientObjSerMode.L2) {
                        this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                        wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                    } else {
                        this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                        wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                    }
                } else {
                    if (OBJ_SER_MODE == Eds3ClientObjSerMode.L2) {
                        this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);           
                    } else {
                        this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);           
                    }
                }
                
                this.errorCount = 0;
            } else if (lmode == Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT) {
                // The request carries the usual id, version and timestamp, with the timestamp
                // shifted back by syncFinalDiff like the publish requests.
                this.rootMode = lmode;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_SEND_REQUEST_DROP_CLIENT");
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sending SERVER_RECEIVE_REQUEST_DROP_CLIENT msg.");
        
                byte[] msgId = new byte[] { Converter.toByte(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_DROP_CLIENT.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] sentOn = Converter.toByte(System.currentTimeMillis() - this.syncFinalDiff);
                int totalLen = msgId.length + msgVer.length + sentOn.length;            
                
                byte[] dataOut = new byte[totalLen];                
                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length, sentOn.length);                                                                
                
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, endPoint.getAddress(), this.port);                
                NetworkWriteCallBack(sendPacket);

                this.prevMode = this.mode;
                this.mode = Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_DROP_CLIENT;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_DROP_CLIENT");
                
                // With the default of not waiting, Stop runs right after the send, so the reply
                // step below is not reached. A handler is notified through HandleSafeStopComplete
                // only after Stop has closed the socket.
                if (!WAIT_FOR_DROP_CLIENT_RESPONSE) {
                    if (this.commH == null) {
                        Stop();
                    } else {
                        Stop();
                        this.commH.HandleSafeStopComplete();
                    }                    
                }                
            } else if (lmode == Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_DROP_CLIENT) {
                // Reply layout matches the other replies, except that bytes 5 to 8 carry a result
                // id, which is only logged.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_RECEIVE_REQUESTED_DROP_CLIENT");
                
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);            
                clientSocket.receive(receivePacket);

                this.totalDataIn += receivePacket.getLength();
                ++this.totalMsgsIn;                                
                
                byte[] dataIn = receivePacket.getData();

                final int msgId = Eds3Server.Eds3ServerMode.SERVER_SEND_REQUESTED_DROP_CLIENT.ordinal();                
                final int msgIdIn = dataIn[0];
                
                //Check for and handle general commands from the server.--Start
                if (msgIdIn == Eds3Server.Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal()) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_SET_MODE_CMD");
                    
                    final int modeIdIn = dataIn[1];  
                    final Eds3ClientMode[] vals = Eds3ClientMode.values();
                    
                    int len = vals.length;
                    
                    for (int i = 0; i < len; ++i) {
                        if (vals[i].ordinal() == modeIdIn) {
                            this.mode = vals[i];
                            
                            wr(this.clientId + ": " + ip + ":" + this.port + ": Setting Mode: " + this.mode);
                            
                            break;
                        }
                    }
                    
                    return;
                }
                //Check for and handle general commands from the server.--End                

                if (msgId != msgIdIn) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Unexpected msg id for this mode. Exiting back to start mode for this msg chain.");
                    
                    ++this.errorCount;
                    
                    if (this.errorCount < MAX_ERRORS) {
                        if (this.commH == null) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_DROP_CLIENT");
                        } else {
                            this.commH.HandleCurrentModeResult(true, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT);
                        }
                    } else {
                        Stop();
                    }
                    
                    this.globalErrorCount = 0;
                    return;
                }                
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_REQUESTED_DROP_CLIENT msg.");
                
                final String version = new String(new byte[] {dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                final int resId = Converter.toInt(new byte[] {dataIn[5], dataIn[6], dataIn[7], dataIn[8]});                
                final long iSentOn = Converter.toLong(new byte[] {dataIn[9], dataIn[10], dataIn[11], dataIn[12], dataIn[13], dataIn[14], dataIn[15], dataIn[16]});
                final long recvOn = System.currentTimeMillis();
                
                this.serverVersion = version;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ServerVersion: " + version);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ClientVersion: " + this.version);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SpawnId/PlayerId: " + this.spawnId);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ResultId: " + resId);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SentOn: " + iSentOn);
                wr(this.clientId + ": " + ip + ":" + this.port + ": ReceivedOn: " + recvOn);
                wr(this.clientId + ": " + ip + ":" + this.port + ": SyncFinalDiff: " + this.syncFinalDiff);
                
                // After a parsed reply the client stops whether or not a handler is set. The
                // handler, if any, learns of it after the socket is closed.
                if (this.commH == null) {
                    Stop();
                } else {
                    Stop();
                    this.commH.HandleSafeStopComplete();
                }
                
                this.errorCount = 0;                
            } else if (lmode == Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1) {
                // Request layout: id byte, version, adjusted send time, this client's spawn id,
                // object byte count, then the serialized object records.
                this.rootMode = lmode;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sending SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L1 msg.");
        
                byte[] msgId = new byte[] { Converter.toByte(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L1.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] sentOn = Converter.toByte(System.currentTimeMillis() - this.syncFinalDiff);
                byte[] pId = Converter.toByte(this.spawnId);
                byte[] objs = null;
                
                if (this.gomH != null) {
                    // The handler's manager is used when present. Otherwise the mock dungeon
                    // serializes its objects, which requires it to have been built in mock mode.
                    objs = this.gomH.GetGameObjectManager().SerializeNetworkGameObjects();
                } else {
                    objs = this.mgd.SerializeNetworkGameObjects();
                }
                
                byte[] objsLen = Converter.toByte(objs.length);
                
                // An empty object list is still sent, with a byte count of zero.
                if (objs.length == 0) {
                    wr("Receiving NO objects to serialize... clearing published list.");
                }
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Found objsLen: " + objs.length);
                
                int totalLen = msgId.length +  msgVer.length + sentOn.length + pId.length + objsLen.length + objs.length;
                
                // Example: with a 9000-byte limit, a 9250-byte request and 100-byte records, diff
                // is 250, so ceil(2.5) = 3 records are dropped. That cuts 300 bytes from the end
                // of the object data and leaves a 8950-byte request. The byte count and total
                // length are then recomputed to match.
                if (totalLen > this.inBufferSize) {
                    int diff = totalLen - this.inBufferSize;                                 
                    int diffCnt = (int)Math.ceil((float)diff / this.gowStatic.GetTotalLength());                    
                    
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Dropping " + diffCnt + " objects due to serialized object length being too long.");
                    
                    byte[] objs2 = new byte[objs.length - (diffCnt * this.gowStatic.GetTotalLength())];
                    
                    System.arraycopy(objs, 0, objs2, 0, objs2.length);
                    
                    objs = objs2;
                    objsLen = Converter.toByte(objs.length);
                    totalLen = msgId.length +  msgVer.length + sentOn.length + pId.length + objsLen.length + objs.length;
                }
                
                // Each piece is copied at the sum of the lengths before it, so the order of the
                // copies fixes the layout the reply side expects.
                byte[] dataOut = new byte[totalLen];                
                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length, sentOn.length);                                                                
                System.arraycopy(pId, 0, dataOut, msgId.length + msgVer.length + sentOn.length, pId.length);
                System.arraycopy(objsLen, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length, objsLen.length);
                System.arraycopy(objs, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length + objsLen.length, objs.length);
                
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, endPoint.getAddress(), this.port);                
                                
                NetworkWriteCallBack(sendPacket);

                // Moves to the receive step directly, leaving any forced mode pending for a later
                // SetMode call.
                this.prevMode = this.mode;
                this.mode = Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_OBJ_PUBLISH_L1;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_RECEIVE_REQUEST_OBJ_PUBLISH_L1");                
            } else if (lmode == Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_OBJ_PUBLISH_L1) {
                // Reply layout: byte 0 is the id, 1 to 4 the server version, 5 to 12 the server's
                // send time, 13 to 16 a spawn id, 17 to 20 the object byte count, then records
                // from byte 21.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_RECEIVE_REQUEST_OBJ_PUBLISH_L1");
                
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);            
                clientSocket.receive(receivePacket);

                this.totalDataIn += receivePacket.getLength();
                ++this.totalMsgsIn;                                
                
                byte[] dataIn = receivePacket.getData();
                int start = 0;

                final int msgId = Eds3Server.Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L1.ordinal();                
                
                //Check for and handle general commands from the server.--Start
                final int msgIdIn = dataIn[start++];
                
                if (msgIdIn == Eds3Server.Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal()) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_SET_MODE_CMD");
                    
                    final int modeIdIn = dataIn[1];  
                    final Eds3ClientMode[] vals = Eds3ClientMode.values();
                    
                    int len = vals.length;
                    
                    for (int i = 0; i < len; ++i) {
                        if (vals[i].ordinal() == modeIdIn) {
                            this.mode = vals[i];
                            
                            wr(this.clientId + ": " + ip + ":" + this.port + ": Setting Mode: " + this.mode);
                            
                            break;
                        }
                    }
                    
                    return;
                }
                //Check for and handle general commands from the server.--End                
                
                if (msgId != msgIdIn) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Unexpected msg id for this mode. Exiting back to start mode for this msg chain.");
                    
                    ++this.errorCount;
                    
                    if (this.errorCount < MAX_ERRORS) {
                        if (this.commH == null) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                        } else {
                            this.commH.HandleCurrentModeResult(true, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                        }
                    } else {
                        Stop();
                    }
                    
                    this.globalErrorCount = 0;
                    return;
                }                
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_REQUESTED_OBJ_PUBLISH_L1 msg.");
                
                final String version = new String(new byte[] {dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                
                // Skips past the id and the four version bytes, so start ends at byte 21, where
                // the records begin, after the three fields below.
                start = 5;
                
                final long iSentOn = Converter.toLong(new byte[] {dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++]});
                final long recvOn = System.currentTimeMillis();
                final int spawnId = Converter.toInt(new byte[] {dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++]});
                final int objsLen = Converter.toInt(new byte[] {dataIn[start++], dataIn[start++], dataIn[start++], dataIn[start++]});
                
                // A zero count switches to WAITING through SetMode whether or not a handler is
                // set. The chain then goes on to RESTING and publishes again.
                if (objsLen == 0) {
                    wr("Receiving NO objects to deserialize... exiting mode.");
                                        
                    this.SetMode(Eds3ClientMode.WAITING);
                    
                    return;
                }
                
                wr(this.clientId + ": ServerVersion: " + version);
                wr(this.clientId + ": ClientVersion: " + this.version);
                wr(this.clientId + ": SpawnId/PlayerId: " + this.spawnId);
                wr(this.clientId + ": SentOn: " + iSentOn);
                wr(this.clientId + ": ReceivedOn: " + recvOn);
                wr(this.clientId + ": In SpawnId/PlayerId: " + spawnId);
                wr(this.clientId + ": Serialized Objects Length: " + objsLen);
                wr(this.clientId + ": SyncFinalDiff: " + this.syncFinalDiff);
                
                // Integer division: a byte count of 250 with 100-byte records yields 2 records,
                // and the trailing 50 bytes are ignored.
                final int objCnt = objsLen / this.gowStatic.GetTotalLength();
                
                // Each record is copied out, deserialized into a fresh wrapper and added to the
                // manager as an incoming network object. The handler also receives the whole
                // buffer plus that record's start offset.
                for (int i = 0; i < objCnt; ++i) {                    
                    GameObjectWrapper gow = GetEmptyGameObjectWrapper();
                    byte[] dtmp = new byte[this.gowStatic.GetTotalLength()];                    
                    
                    System.arraycopy(dataIn, start, dtmp, 0, this.gowStatic.GetTotalLength());
                    start += this.gowStatic.GetTotalLength();
                    
                    gow.Deserialize(dtmp);
                    
                    if (this.gomH != null) {
                        this.gomH.GetGameObjectManager().AddInNetworkGameObject(gow);
                    } else {
                        this.mgd.GetGameObjectManager().AddInNetworkGameObject(gow);                        
                    }
                    
                    if (this.commH != null) {
                        this.commH.HandleDeserializeGameObjectWrapper(objsLen, spawnId, dataIn, start - this.gowStatic.GetTotalLength(), objCnt, this, gow);                        
                    }
                }
                
                wr(this.clientId + ": Deserialized " + objCnt + " game objects.");
                
                // With server-driven mode off, the chain goes back to publishing. With it on, the
                // mode stays here and the next pass reads the next reply.
                if (!SERVER_DRIVEN_MODE_ON) {                
                    if (this.commH == null) {
                        this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                        wr(this.clientId + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                    } else {
                        this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);           
                    }
                }
                
                this.errorCount = 0;                
            } else if (lmode == Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2) {
                // Layout: id byte, version, adjusted send time, spawn id, the player's x, y and z
                // as longs, object byte count, then object records. It is the L1 request with the
                // position inserted before the count.
                this.rootMode = lmode;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                wr(this.clientId + ": " + ip + ":" + this.port + ": Sending SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L2 msg.");
        
                byte[] msgId = new byte[] { Converter.toByte(Eds3Server.Eds3ServerMode.SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L2.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] sentOn = Converter.toByte(System.currentTimeMillis() - this.syncFinalDiff);
                byte[] pId = Converter.toByte(this.spawnId);
                byte[] objs = null;
                
                if (this.gomH != null) {
                    objs = this.gomH.GetGameObjectManager().SerializeNetworkGameObjects();
                } else {
                    objs = this.mgd.SerializeNetworkGameObjects();
                }
                
                byte[] objsLen = Converter.toByte(objs.length);
                
                if (objs.length == 0) {
                    wr("Receiving NO objects to serialize... clearing published list.");
                }
                
                long x = 0L;
                long y = 0L;
                long z = 0L;
                
                // Each coordinate is cast to long, dropping any fractional part. Without a player
                // character the request carries 0, 0, 0.
                GameObjectWrapper lgow = this.GetPlayerChar();
                
                if (lgow != null) {
                    x = (long)lgow.GetX();
                    y = (long)lgow.GetY();
                    z = (long)lgow.GetZ();
                }
                
                byte[] bX = Converter.toByte(x);
                byte[] bY = Converter.toByte(y);
                byte[] bZ = Converter.toByte(z);
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Found objsLen: " + objs.length);
                
                int totalLen = msgId.length +  msgVer.length + sentOn.length + pId.length + bX.length + bY.length + bZ.length + objsLen.length + objs.length;
                
                // Same trimming rule as in L1, except that the three position fields also count
                // toward the total length being checked.
                if (totalLen > this.inBufferSize) {
                    int diff = totalLen - this.inBufferSize;                                 
                    int diffCnt = (int)Math.ceil((float)diff / this.gowStatic.GetTotalLength());                    
                    
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Dropping " + diffCnt + " objects due to serialized object length being too long.");
                    
                    byte[] objs2 = new byte[objs.length - (diffCnt * this.gowStatic.GetTotalLength())];
                    
                    System.arraycopy(objs, 0, objs2, 0, objs2.length);
                    
                    objs = objs2;
                    objsLen = Converter.toByte(objs.length);
                    totalLen = msgId.length +  msgVer.length + sentOn.length + pId.length + bX.length + bY.length + bZ.length + objsLen.length + objs.length;
                }
                
                byte[] dataOut = new byte[totalLen];                
                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length, sentOn.length);                                                                
                System.arraycopy(pId, 0, dataOut, msgId.length + msgVer.length + sentOn.length, pId.length);
                System.arraycopy(bX, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length, bX.length);
                System.arraycopy(bY, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length + bX.length, bY.length);
                System.arraycopy(bZ, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length + bX.length + bY.length, bZ.length);
                System.arraycopy(objsLen, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length + bX.length + bY.length + bZ.length, objsLen.length);
                System.arraycopy(objs, 0, dataOut, msgId.length + msgVer.length + sentOn.length + pId.length + bX.length + bY.length + bZ.length + objsLen.length, objs.length);
                
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, endPoint.getAddress(), this.port);                
                                
                NetworkWriteCallBack(sendPacket);

                this.prevMode = this.mode;
                // Moves to the receive step directly, like the other send steps.
                this.mode = Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_OBJ_PUBLISH_L2;
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_RECEIVE_REQUEST_OBJ_PUBLISH_L2");                                
            } else if (lmode == Eds3ClientMode.CLIENT_RECEIVE_REQUESTED_OBJ_PUBLISH_L2) {
                // One datagram may hold several sets. Each set is an id byte followed by version
                // (4 bytes), send time (8), spawn id (4), sender address text (IP_SER_LENGTH
                // bytes), object byte count (4) and then the object records.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: CLIENT_RECEIVE_REQUEST_OBJ_PUBLISH_L2");

                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);            
                clientSocket.receive(receivePacket);

                this.totalDataIn += receivePacket.getLength();
                ++this.totalMsgsIn;
                
                byte[] dataIn = receivePacket.getData();
                int start = 0;

                final int msgId = Eds3Server.Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2.ordinal();                
                
                //Check for and handle general commands from the server.--Start
                int msgIdIn = dataIn[start];
                
                if (msgIdIn == Eds3Server.Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal()) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_SET_MODE_CMD");
                    
                    final int modeIdIn = dataIn[1];  
                    final Eds3ClientMode[] vals = Eds3ClientMode.values();
                    
                    int len = vals.length;
                    
                    for (int i = 0; i < len; ++i) {
                        if (vals[i].ordinal() == modeIdIn) {
                            this.mode = vals[i];
                            
                            wr(this.clientId + ": " + ip + ":" + this.port + ": Setting Mode: " + this.mode);
                            
                            break;
                        }
                    }
                    
                    return;
                }
                //Check for and handle general commands from the server.--End         

                String version = "";
                long iSentOn = 0L;
                long recvOn = 0L;
                int spawnId = 0;
                byte[] bIp = null;
                String iIp = "";
                int objsLen = 0;
                int cnt = 1;
                int objCnt = 0;
                int lstart = 0;
                
                // Only a first byte matching the expected id starts the loop. Any other id goes to
                // the error branch below, which restarts at the L2 send step.
                if (msgId == msgIdIn) {
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2 msg.");

                    boolean firstPass = true;
                    start++;
                    
                    //Msgs from the Server, which are in the form ClientReceiveRequestedOBJPublishL2, send a set of object each from each client connected to the server. Process each set in this while loop.
                    while (true) {
                        // The id test is skipped on the first set because it was checked before
                        // the loop. After that, a set with any other id, or -1 once past the
                        // packet end, stops parsing.
                        if ((msgId != msgIdIn) && (!firstPass)) {
                            break;
                        } else {
                            firstPass = false;
                        }

                        version = new String(new byte[] {dataIn[start], dataIn[start + 1], dataIn[start + 2], dataIn[start + 3]}, "ASCII");
                        start += 4;

                        iSentOn = Converter.toLong(new byte[] {dataIn[start], dataIn[start + 1], dataIn[start + 2], dataIn[start + 3],
                                                               dataIn[start + 4], dataIn[start + 5], dataIn[start + 6], dataIn[start + 7]});
                        start += 8;
                        
                        recvOn = System.currentTimeMillis();
                        
                        spawnId = Converter.toInt(new byte[] {dataIn[start], dataIn[start + 1], dataIn[start + 2], dataIn[start + 3]});
                        start += 4;
                        
                        bIp = new byte[Eds3Server.IP_SER_LENGTH];
                        System.arraycopy(dataIn, start, bIp, 0, bIp.length);
                        // The bytes are decoded with the platform's default charset and only
                        // appear in the log.
                        iIp = new String(bIp);
                        
                        start += bIp.length;
                        
                        objsLen = Converter.toInt(new byte[] {dataIn[start], dataIn[start + 1], dataIn[start + 2], dataIn[start + 3]});
                        start += 4;
                        
                        // A zero count in any set switches to WAITING and returns at once. Any
                        // later sets in the datagram are left unread, and errorCount is not reset.
                        if (objsLen == 0) {
                            wr("Receiving NO objects to deserialize... exiting mode.");

                            this.SetMode(Eds3ClientMode.WAITING);

                            return;
                        }

                        wr(this.clientId + ": ServerVersion: " + version);
                        wr(this.clientId + ": ClientVersion: " + this.version);
                        wr(this.clientId + ": SpawnId/PlayerId: " + this.spawnId);
                        wr(this.clientId + ": SentOn: " + iSentOn);
                        wr(this.clientId + ": ReceivedOn: " + recvOn);
                        wr(this.clientId + ": In SpawnId/PlayerId: " + spawnId);
                        wr(this.clientId + ": In IP Address: " + iIp);                        
                        wr(this.clientId + ": Serialized Objects Length: " + objsLen);
                        wr(this.clientId + ": Frame: " + cnt);
                        wr(this.clientId + ": LStart: " + start);                        
                        wr(this.clientId + ": SyncFinalDiff: " + this.syncFinalDiff);

                        objCnt = objsLen / this.gowStatic.GetTotalLength();

                        // Records are read through lstart so that start can later jump by the
                        // declared byte count, independently of how many whole records were read.
                        lstart = start;
                        
                        for (int i = 0; i < objCnt; ++i) {                    
                            GameObjectWrapper gow = GetEmptyGameObjectWrapper();
                            byte[] dtmp = new byte[this.gowStatic.GetTotalLength()];                    

                            System.arraycopy(dataIn, lstart, dtmp, 0, this.gowStatic.GetTotalLength());
                            lstart += this.gowStatic.GetTotalLength();

                            gow.Deserialize(dtmp);

                            if (this.gomH != null) {
                                this.gomH.GetGameObjectManager().AddInNetworkGameObject(gow);
                            } else {
                                this.mgd.GetGameObjectManager().AddInNetworkGameObject(gow);                        
                            }

                            if (this.commH != null) {
                                this.commH.HandleDeserializeGameObjectWrapper(objsLen, spawnId, dataIn, lstart - this.gowStatic.GetTotalLength(), objCnt, this, gow);                        
                            }
                        }

                        wr(this.clientId + ": Deserialized " + objCnt + " game objects.");

                        // Advances by the declared byte count, not by whole records, so leftover
                        // bytes are skipped. Example: start 40 and objsLen 250 put the next id
                        // byte at 290, and start becomes 291.
                        start += objsLen;
                        msgIdIn = start < receivePacket.getLength() ? dataIn[start] : -1;
                        start++;     
                        
                        cnt++;
                        
                        // Parsing stops at the received packet length, not the buffer size, so the
                        // zero padding in the rest of the buffer is never read as a further set.
                        if (start >= receivePacket.getLength()) {
                            break;
                        }
                    }

                    if (!SERVER_DRIVEN_MODE_ON) {                
                        if (this.commH == null) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                            wr(this.clientId + ": ExitMode: CLIENT_RECEIVE_REQUEST_OBJ_PUBLISH_L2");
                        } else {
                            this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);           
                        }
                    }

                    this.errorCount = 0;                        
                } else {
                    // Same retry and stop rules as the other receive steps. This branch leaves
                    // globalErrorCount to the reset after the branches.
                    wr(this.clientId + ": " + ip + ":" + this.port + ": Unexpected msg id for this mode. Exiting back to start mode for this msg chain.");
                    
                    ++this.errorCount;
                    
                    if (this.errorCount < MAX_ERRORS) {
                        if (this.commH == null) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                        } else {
                            this.commH.HandleCurrentModeResult(true, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                        }
                    } else {
                        Stop();
                    }
                }                
            } else if (lmode == Eds3ClientMode.WAITING) {          
                // Receives nothing despite the log text. Without a handler it moves straight to
                // RESTING, and a handler gets the same proposal.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: WAITING");
                
                wr(this.clientId + ": " + ip + ":" + this.port + ": Receiving WAITING msg.");
                
                if (MOCK_MODE_ON) {
                    Thread.sleep(10);
                }                
                
                if (this.commH == null) {
                    this.SetMode(Eds3ClientMode.RESTING);
                    wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: RESTING");
                } else {
                    this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.RESTING);
                }
            } else if (lmode == Eds3ClientMode.RESTING) {
                // Picks the next publish step by OBJ_SER_MODE. In mock mode it first waits a
                // second and moves the mock objects, then ends the run with a drop request once
                // totalMsgsOut reaches MAX_MOCK_MESSAGES_OUT.
                wr(this.clientId + ": " + ip + ":" + this.port + ": EnterMode: RESTING");
                
                if (MOCK_MODE_ON) {
                    Thread.sleep(1000);
                    
                    if (this.mgd != null) {
                        this.mgd.RandomlyAdjustObjects();
                    }
                }
                
                if (this.commH == null) {
                    if (MOCK_MODE_ON) {
                        wr("Found total messages of " + this.totalMsgsOut + " out of " + MAX_MOCK_MESSAGES_OUT);
                        
                        if (this.totalMsgsOut >= MAX_MOCK_MESSAGES_OUT) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_DROP_CLIENT");
                        } else if (OBJ_SER_MODE == Eds3ClientObjSerMode.L2) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                        } else {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                        }                        
                    } else {
                        // Outside mock mode only an exact L1 selects the L1 chain, and every other
                        // value falls to L2.
                        if (OBJ_SER_MODE == Eds3ClientObjSerMode.L1) {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                        } else {
                            this.SetMode(Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                        }
                    }
                } else {
                    if (MOCK_MODE_ON) {
                        wr("Found total messages of " + this.totalMsgsOut + " out of " + MAX_MOCK_MESSAGES_OUT);
                        
                        if (this.totalMsgsOut >= MAX_MOCK_MESSAGES_OUT) {
                            this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_DROP_CLIENT");
                        } else if (OBJ_SER_MODE == Eds3ClientObjSerMode.L2) {
                            this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                        } else {
                            this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                        }                        
                    } else {
                        if (OBJ_SER_MODE == Eds3ClientObjSerMode.L1) {
                            this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L1");
                        } else {
                            this.commH.HandleCurrentModeResult(false, this, this.mode, this.prevMode, Eds3ClientMode.CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2);
                            wr(this.clientId + ": " + ip + ":" + this.port + ": ExitMode: CLIENT_SEND_REQUEST_OBJ_PUBLISH_L2");
                        } 
                    }
                }
            } else {
                // Modes without a branch go to the comm handler, together with a fresh packet over
                // this pass's buffer and the socket, so it can run its own exchange. Without a
                // handler the pass does nothing and the mode stays as it is.
                if (MOCK_MODE_ON) {
                    Thread.sleep(10);
                }                
                
                if (this.commH != null) {
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);            
                    this.commH.HandleProcessModeUnknown(receivePacket, clientSocket, this);                                        
                }                
            }
            
            // Reached only when a pass finishes without an exception, so globalErrorCount counts
            // consecutive failing passes.
            this.globalErrorCount = 0;
        } catch(Exception e) {
            // Receive timeouts land here too. Unless the client is stopping, the handler is told,
            // the failure is counted, and the mode returns to rootMode through the forced-mode
            // path. The chain's request is then sent again on the next pass.
            if (this.shuttingDown == false) {
                if (this.commH != null) {
                    this.commH.HandleNetworkError(e);
                }                                
                
                ++this.globalErrorCount;
                
                // Example: with MAX_GLOBAL_ERRORS at 25, the 26th consecutive failing pass calls
                // Stop. The mode reset below still runs afterwards.
                if (this.globalErrorCount > MAX_GLOBAL_ERRORS) {
                    Stop();
                }
                
                this.forceNextMode = true;
                this.nextMode = this.rootMode;
                this.SetMode(this.rootMode);                
                
                if (e != null) {
                    // Errors are logged only in mock mode, and even then messages containing
                    // Receive timed out are skipped.
                    if (MOCK_MODE_ON) {
                        if (e.getMessage() == null || !e.getMessage().contains("Receive timed out")) {
                            wr(e.getMessage());
                            PrintStackTrace(e.getStackTrace());                        
                        }
                    }
                }
            }    
        }        
    }
    
    /**
     * Starts a new thread running RunClientProcessCurrentModeCallBack for this client and returns
     * without waiting. With ASYNC_ON, StartWorking therefore starts one such thread on every pass.
     */
    public synchronized void AsyncProcessCurrentModeCallBack(DatagramSocket clientSocket, InetSocketAddress endPoint) throws Exception {
        try {
            RunClientProcessCurrentModeCallBack rd = new RunClientProcessCurrentModeCallBack(clientSocket, endPoint, this);
            Thread trd = new Thread(rd);
            trd.start();
        } catch(Exception e) {
            wr(e.getMessage());
            PrintStackTrace(e.getStackTrace());  
            
            throw e;
        }
    }
    
    /**
     * Wraps the packet in a RunClientReadCallBack and starts it on its own thread. Failures to
     * start are logged and rethrown.
     */
    private synchronized void AsyncNetworkReadCallBack(DatagramPacket receivePacket) throws Exception {
        try {
            RunClientReadCallBack rd = new RunClientReadCallBack(receivePacket, this);
            Thread trd = new Thread(rd);
            trd.start();
        } catch(Exception e) {
            wr(e.getMessage());
            PrintStackTrace(e.getStackTrace());
            
            throw e;
        }
    }
     
    /**
     * Same pattern as the read variant, using RunClientWriteCallBack for an outgoing packet.
     */
    private synchronized void AsyncNetworkWriteCallBack(DatagramPacket sendPacket) throws Exception {
        try {
            RunClientWriteCallBack rd = new RunClientWriteCallBack(sendPacket, this);
            Thread trd = new Thread(rd);
            trd.start();            
        } catch(Exception e) {
            wr(e.getMessage());
            PrintStackTrace(e.getStackTrace());  
            
            throw e;
        }
    }     
        
    /**
     * Logs its entry, then returns without reading anything, whether the client is stopping,
     * paused or running.
     */
    public synchronized void NetworkReadCallBack(DatagramPacket receivePacket) throws Exception {
        wr("");
        wr("");
        wr("NetworkReadCallBack");        
        
        try {            
            if (this.shuttingDown) {
                return;
            }
            
            if (!this.paused) {
                return;                       
            }
        } catch(Exception e) {
            if (this.shuttingDown == false) {
                wr("Exception caught in NetworkReadCallBack.");
                wr(e.getMessage());
                PrintStackTrace(e.getStackTrace());
                                
                throw e;
            }
        }        
    }
    
    /**
     * Every request built in ProcessCurrentMode is sent through here. While the client is stopping
     * or paused the packet is dropped and not counted, yet the caller still moves to its receive
     * step, which then times out and re-requests. Send failures are logged and rethrown to
     * ProcessCurrentMode's catch unless the client is stopping.
     */
    public synchronized void NetworkWriteCallBack(DatagramPacket sendPacket) throws Exception {
        wr("");
        wr("");
        wr("NetworkWriteCallBack");
                
        try {
            final int tlen = sendPacket.getLength();
            
            if (this.shuttingDown) {
                return;
            }
            
            if (this.paused) {
                return;              
            }            
            
            wr("DataOutLen: " + tlen + " TLen: " + tlen);
            
            // The counters are updated before the send, so a packet whose send throws is still
            // counted. In mock mode that can bring forward the MAX_MOCK_MESSAGES_OUT limit.
            this.totalDataOut += tlen;
            ++this.totalMsgsOut;
            
            this.clientSocket.send(sendPacket);
            
        } catch(Exception e) {
            if (this.shuttingDown == false) {
                wr("Exception caught in NetworkWriteCallBack.");
                wr(e.getMessage());
                PrintStackTrace(e.getStackTrace());
                                
                throw e;
            }
        }
    }    
}
