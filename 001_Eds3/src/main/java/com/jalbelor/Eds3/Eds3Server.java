/*
 * Runs a UDP game server that puts clients into a bounded list of game rooms and relays each
 * client's published game objects to the others in its room. Clients are keyed by their
 * address-and-port text. Construction reads key=value settings from a config file under the app
 * directory, opens an optional debug log and builds the shared tables. Start then runs
 * StartListening on its own thread, which loops on receive and passes each datagram to
 * NetworkReadCallBack, either directly or on a new thread. NetworkReadCallBack switches on the
 * first byte, an Eds3ServerMode ordinal, updates the player and room tables, and answers through
 * NetworkWriteCallBack on the same socket; both are synchronized on the server, so tables and
 * counters change one packet at a time. An optional HandleEds3ServerComm hook can supply wrappers,
 * rewrite publications and add game packets, and Stop tells clients to drop before closing the
 * socket.
 */
package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * Server is the GameNetwork server based on UDP.
 */
public class Eds3Server implements Runnable {

    /**
     * Sent in place of a seed when the requester has no room; GetNewDunGenSeed yields at most
     * Integer.MAX_VALUE - 2, so a real seed never equals this marker.
     */
    public static final int DUN_GEN_SEED_ERROR = Integer.MAX_VALUE;
    /**
     * Sent as the spawn id when the requester has no room or player entry, so a failed lookup
     * differs from any id a room hands out through the normal path.
     */
    public static final int SPAWN_ID_ERROR = Integer.MAX_VALUE;
    /**
     * Fetched by GetIsNetworkAvailable at startup; only an HTTP 200 reply from it counts as a
     * working network.
     */
    public static final String TEST_URL = "http://www.google.com";
    public static final int MIB_INT = 1024 * 1024;
    /**
     * KIB_INT sets the 1024-byte lower bound for both configurable buffer sizes.
     */
    public static final int KIB_INT = 1024;
    /**
     * Every this many file writes, wr checks the log size, so the check runs on writes 25, 50, 75
     * and so on after each open.
     */
    public static final int CHECK_LOG_SIZE_TICKS = 25;
    /**
     * Size in bytes at or above which wr reopens the debug log without append, discarding its
     * contents.
     */
    public static final int CHECK_LOG_SIZE = 5000000;
    /**
     * Caps used by AssignGameRoom: at most 10 rooms of at most 10 players each, so joins stop
     * succeeding at 100 players.
     */
    public static final int DEFAULT_MAX_GAME_ROOMS = 10;
    public static final int DEFAULT_MAX_GAME_ROOM_PLAYERS = 10;
    public static final boolean DEFAULT_DEBUG_ON = false;
    /**
     * Used when the config has no valid port entry.
     */
    public static final int DEFAULT_PORT = 49986;
    /**
     * Receive timeout in milliseconds (15 seconds); each expiry lets the listen loop wake and
     * recheck the shutdown flag.
     */
    public static final int DEFAULT_TIMEOUT = 1000 * 15;
    /**
     * Only shown as the documented default in the LoadSettings help text; the value applied to the
     * socket is the timeout field.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 1000 * 15;
    public static final String DEFAULT_TITLE = "Eds3Server";
    public static String DEFAULT_LOCAL_IP_ADDRESS = GetLocalIPAddressStat();
    /**
     * Bytes allocated for each receive; DatagramSocket.receive discards whatever part of a longer
     * datagram does not fit.
     */
    public static final int DEFAULT_IN_BUFFER = 9000;
    public static final int DEFAULT_OUT_BUFFER = 9000;
    /**
     * Inclusive bounds for the config port; 65534 is the highest accepted value.
     */
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65534;
    /**
     * Inclusive bounds for connection_timeout_ms; 0 passes through to setSoTimeout, where zero
     * means receive waits with no timeout, so the loop then only wakes on packets or socket close.
     */
    private static final int MIN_TIMEOUT = 0;
    private static final int MAX_TIMEOUT = 65534;
    /**
     * Inclusive bounds of 1024 to 9000 bytes for both buffer settings; MAX_OUT_BUFFER_LENGTH also
     * sizes the packing buffer for level 2 relays.
     */
    private static final int MAX_IN_BUFFER_LENGTH = 9000;
    private static final int MIN_IN_BUFFER_LENGTH = KIB_INT * 1;
    private static final int MAX_OUT_BUFFER_LENGTH = 9000;
    private static final int MIN_OUT_BUFFER_LENGTH = KIB_INT * 1;
    private static final boolean FORCE_PORT_USE = true;
    //Configurables.
    public static boolean ASYNC_ON = true;
    /**
     * Turns on the squared-distance filter applied to level 2 relays.
     */
    public static boolean OBJ_PUBLISH_L2_DIST_LIMIT_ON = false;
    /**
     * Squared limit (1,000,000, meaning 1000 units) compared with Utils.SqrDist, so no square root
     * is needed per target.
     */
    public static double OBJ_PUBLISH_L2_DIST_MAX_SQR = 1000.0 * 1000.0;

    /**
     * Unused
     */
    public static double OBJ_PUBLISH_L2_DIST_MAX = 1000.0;

    /**
     * Minimum byte width of the padded target address field in each level 2 block.
     */
    public static int IP_SER_LENGTH = 32;
    /**
     * When true, wr flushes the writer after every line; otherwise lines sit in the BufferedWriter
     * and the on-disk length that wr checks lags behind.
     */
    public static boolean FORCE_FLUSH = false;
    /**
     * Decides whether every publish reply ends with a set-mode command (WAITING or drop) or only
     * when closeAllClients is set.
     */
    public static boolean SERVER_DRIVEN_MODE_ON = true;
    /**
     * Traffic counters changed only inside the synchronized callbacks and reported by the netstats
     * command.
     */
    private int totalDataIn = 0;
    private int totalMsgsIn = 0;
    private int totalDataOut = 0;
    private int totalMsgsOut = 0;
    /**
     * Allocation size of each receive buffer, taken from in_buffer_size.
     */
    private int inBufferSize = DEFAULT_IN_BUFFER;
    private int outBufferSize = DEFAULT_OUT_BUFFER;
    /**
     * Sent as ASCII in every reply right after the id byte; its length sets the offsets of the
     * fields that follow it.
     */
    private String version = "0101";
    private String appName = "Eds3Server";
    private String title = DEFAULT_TITLE;
    private int port = DEFAULT_PORT;
    private int timeout = DEFAULT_TIMEOUT;
    /**
     * Maps a client key, the InetAddress text plus ":" and port, to that client's room; it lets
     * handlers find a room without scanning, and must be kept in step with each room's own players
     * table.
     */
    private Hashtable<String, GameRoom> players = null;
    /**
     * Rooms in creation order; a room's list index is stored as its id and as each member's
     * roomId, and this class only appends to the list.
     */
    private ArrayList<GameRoom> gameRooms = null;
    /**
     * Set by Stop just before the socket closes; the listen loop and both callbacks check it to
     * stop work and to silence errors the close causes.
     */
    private boolean shuttingDown = false;
    private int maxGameRooms = DEFAULT_MAX_GAME_ROOMS;
    private int maxGameRoomPlayers = DEFAULT_MAX_GAME_ROOM_PLAYERS;
    /**
     * The constructors build ./Eds3Server/config.txt and ./Eds3Server/debug.txt from these names,
     * relative to the working directory, with the platform separator.
     */
    private String rootDir = ".";
    private String appDir = "";
    private String configFileName = "config.txt";
    private String configFilePath = "";
    private String debugFileName = "debug.txt";
    private String debugFilePath = "";
    /**
     * Read from the config before the debug file is opened; while false, wr neither prints nor
     * logs.
     */
    private boolean debugOn = DEFAULT_DEBUG_ON;
    private BufferedWriter debug = null;
    private FileWriter fw = null;
    /**
     * Lines written since the debug file was last opened; CreateDebugFile resets it, restarting
     * the size-check cadence.
     */
    private int wrCount = 0;
    /**
     * Address the socket binds to; a valid local_ip_address entry overrides the class-load
     * default.
     */
    private String localIpAddress = DEFAULT_LOCAL_IP_ADDRESS;
    private InetSocketAddress endPoint;
    private DatagramSocket serverSocket;
    /**
     * Set by CloseAllClients and Stop; while true, publish replies tell clients to switch to their
     * drop request mode.
     */
    private boolean closeAllClients = false;
    /**
     * Optional hook; when null, wrappers are GameObjectWrapperDefault and no extra processing or
     * unknown-mode handling happens.
     */
    private HandleEds3ServerComm commH = null;
    /**
     * Template wrapper whose GetTotalLength, the serialized size of one object, is used to count
     * objects and to trim oversized level 2 blocks.
     */
    private GameObjectWrapper gowStatic = null;

    /**
     * The Server mode id's for various Server side interactions.
     */
    public enum Eds3ServerMode {

        /**
         * The wire ids are these ordinals, sent as the first byte of each datagram, so inserting
         * or reordering constants changes the protocol; RECEIVE values are matched on incoming
         * byte 0 and SEND values open replies.
         */
        SERVER_RECEIVE_REQUEST_DUNGEN_SEED,
        SERVER_SEND_REQUESTED_DUNGEN_SEED,
        SERVER_RECEIVE_REQUEST_SPAWN_ID,
        SERVER_SEND_REQUESTED_SPAWN_ID,
        SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L1,
        SERVER_SEND_REQUESTED_OBJ_PUBLISH_L1,
        SERVER_SEND_SET_MODE_CMD,
        SERVER_RECEIVE_REQUEST_DROP_CLIENT,
        SERVER_SEND_REQUESTED_DROP_CLIENT,
        SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L2,
        SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2
    };

    /**
     * Order matters: paths must exist before LoadSettings reads the config, LoadSettings must set
     * debugOn before CreateDebugFile decides whether to open the log, and the tables come after
     * both.
     */
    public Eds3Server() {
        appDir = rootDir + File.separator + appName;
        configFilePath = appDir + File.separator + configFileName;
        debugFilePath = appDir + File.separator + debugFileName;

        System.out.println("");
        System.out.println("App Dir: " + appDir);
        System.out.println("Config Path: " + configFilePath);
        System.out.println("Debug Path: " + debugFilePath);
        System.out.println("Version: " + version);
        this.LoadSettings();
        this.CreateDebugFile();
        this.PrintEds3ModeValues();

        this.players = new Hashtable<String, GameRoom>();
        this.gameRooms = new ArrayList<GameRoom>();
        // commH is null on this path, so the template is always a GameObjectWrapperDefault.
        gowStatic = this.GetEmptyGameObjectWrapper();
    }

    /**
     * Same setup as the no-argument constructor, but the hook is stored first so it supplies the
     * template wrapper, and it is told about the server only once the tables exist.
     */
    public Eds3Server(HandleEds3ServerComm CommH) {
        appDir = rootDir + File.separator + appName;
        configFilePath = appDir + File.separator + configFileName;
        debugFilePath = appDir + File.separator + debugFileName;
        commH = CommH;

        System.out.println("");
        System.out.println("App Dir: " + appDir);
        System.out.println("Config Path: " + configFilePath);
        System.out.println("Debug Path: " + debugFilePath);
        System.out.println("Version: " + version);
        this.LoadSettings();
        this.CreateDebugFile();
        this.PrintEds3ModeValues();

        this.players = new Hashtable<String, GameRoom>();
        this.gameRooms = new ArrayList<GameRoom>();
        gowStatic = this.GetEmptyGameObjectWrapper();

        if (commH != null) {
            // Called last so the hook sees loaded settings and empty player and room tables.
            commH.HandleEds3ServerInit(this);
        }
    }

    /**
     * Logs each mode's index and ordinal, which for an enum are the same numbers, giving a table
     * of byte 0 ids; it goes through wr, so it shows only when debug is on.
     */
    public void PrintEds3ModeValues() {
        Eds3ServerMode[] vals = Eds3ServerMode.values();
        int len = vals.length;

        for (int i = 0; i < len; i++) {
            this.wr("Idx: " + i + " Eds3Mode Value: " + vals[i].ordinal());
        }
    }

    //=============Basic settings. Also Handles loading config file if it exists.===================//
    private void LoadSettings() {

        // Settings come from key=value lines; keys match case-insensitively, values are used
        // untrimmed, and lines that do not split into exactly two parts or carry unknown keys are
        // skipped.
        try {
            System.out.println("");
            System.out.println("Loading settings...");
            System.out.println("Looking for data directory: " + appDir);
            File f = new File(appDir);
            if (!f.exists()) {
                System.out.println("Creating the app directory, this is where the config file should go, config.txt.");
                // Creates the directory tree so a config file can be placed there for the next
                // start.
                f.mkdirs();
            }
            System.out.println("");
            System.out.println("Looking for config file: " + configFilePath);
            System.out.println("Entries in the config file are as follows.");
            System.out.println("port=[" + DEFAULT_PORT + ": The desired port number.]");
            System.out.println("debug=[0: Set to 1/true for true, 0/false for false.]");
            System.out.println("connection_timeout_ms=[" + DEFAULT_CONNECTION_TIMEOUT + ": The number of miliseconds to wait for socket timeout.]");
            System.out.println("in_buffer_size=[" + DEFAULT_IN_BUFFER + ": The number of bytes for the input connection buffer.]");
            System.out.println("out_buffer_size=[" + DEFAULT_OUT_BUFFER + ": The number of bytes for the output connection buffer.]");
            System.out.println("local_ip_address=[" + DEFAULT_LOCAL_IP_ADDRESS + ": The local IP address to bind to.]");
            System.out.println("");
            f = new File(configFilePath);

            if (f.exists()) {
                System.out.println("Found a config file.");
                System.out.println("Loading config file values...");
                // An exception while reading goes to the outer catch, which prints the trace;
                // values applied by earlier lines stay in effect.
                BufferedReader sr = new BufferedReader(new FileReader(configFilePath));
                for (String line = sr.readLine();
                        line != null;
                        line = sr.readLine()) {
                    boolean success = false;
                    int v = 0;
                    String tmp = "";

                    // split drops trailing empty strings, so "port=" yields one part and is
                    // skipped, and "a=b=c" yields three and is skipped as well.
                    String[] pair = line.split("=");

                    if (pair.length == 2) {
                        String key = pair[0];
                        String val = pair[1];

                        // Example: "Port=50000" parses, lies inside 0..65534 and is used;
                        // "port=70000" parses but is out of bounds, so the default 49986 is used
                        // instead.
                        if ("PORT".equals(key.toUpperCase())) {
                            success = false;
                            try {
                                v = Integer.parseInt(val);
                                success = true;
                            } catch (Exception ee) {
                            }
                            if (success) {
                                if ((v >= MIN_PORT) && (v <= MAX_PORT)) {
                                    //Set it.
                                    port = v;
                                    System.out.println("Found port: " + port);
                                } else {
                                    port = DEFAULT_PORT;
                                    System.out.println("Port outside bounds, using default timeout: " + port);
                                }
                            } else {
                                port = DEFAULT_PORT;
                                System.out.println("Could not parse port, using default port: " + port);
                            }

                        } else if ("DEBUG".equals(key.toUpperCase())) {

                            // Only "1" or "true", in any case, turns debug on; any other value,
                            // such as "yes", turns it off.
                            tmp = val.toUpperCase();
                            if (("1".equals(tmp)) || ("TRUE".equals(tmp))) {
                                debugOn = true;
                            } else {
                                debugOn = false;
                            }
                            System.out.println("Found debug: " + debugOn);
                        } else if ("CONNECTION_TIMEOUT_MS".equals(key.toUpperCase())) {

                            // Same parse-then-range pattern as the port:
                            // "connection_timeout_ms=90000" exceeds 65534 and falls back to 15000.
                            success = false;
                            try {
                                v = Integer.parseInt(val);
                                success = true;
                            } catch (Exception ee) {
                            }
                            if (success) {
                                if ((v >= MIN_TIMEOUT) && (v <= MAX_TIMEOUT)) {
                                    //Set it.
                                    this.timeout = v;
                                    System.out.println("Found timeout: " + timeout);
                                } else {
                                    this.timeout = DEFAULT_TIMEOUT;
                                    System.out.println("Timeout outside bounds, using default timeout: " + timeout);
                                }
                            } else {
                                this.timeout = DEFAULT_TIMEOUT;
                                System.out.println("Could not parse timeout, using default timeout: " + timeout);
                            }
                        } else if ("OUT_BUFFER_SIZE".equals(key.toUpperCase())) {

                            // Values below 1024 or above 9000, or text that does not parse, fall
                            // back to 9000.
                            success = false;
                            try {
                                v = Integer.parseInt(val);
                                success = true;
                            } catch (Exception ee) {
                            }
                            if (success) {
                                if ((v >= MIN_OUT_BUFFER_LENGTH) && (v <= MAX_OUT_BUFFER_LENGTH)) {
                                    //Set it.
                                    this.outBufferSize = v;
                                    System.out.println("Found out buffer size: " + outBufferSize);
                                } else {
                                    this.outBufferSize = DEFAULT_OUT_BUFFER;
                                    System.out.println("Out buffer size outside bounds, using default out buffer size: " + outBufferSize);
                                }
                            } else {
                                this.outBufferSize = DEFAULT_OUT_BUFFER;
                                System.out.println("Could not parse out buffer size, using default out buffer size: " + outBufferSize);
                            }
                        } else if ("IN_BUFFER_SIZE".equals(key.toUpperCase())) {

                            // Decides how many bytes each receive can hold; "in_buffer_size=512"
                            // is below 1024 and falls back to 9000.
                            success = false;
                            try {
                                v = Integer.parseInt(val);
                                success = true;
                            } catch (Exception ee) {
                            }
                            if (success) {
                                if ((v >= MIN_IN_BUFFER_LENGTH) && (v <= MAX_IN_BUFFER_LENGTH)) {
                                    //Set it.
                                    this.inBufferSize = v;
                                    System.out.println("Found in buffer size: " + inBufferSize);
                                } else {
                                    this.inBufferSize = DEFAULT_IN_BUFFER;
                                    System.out.println("In buffer size outside bounds, using default in buffer size: " + inBufferSize);
                                }
                            } else {
                                this.inBufferSize = DEFAULT_IN_BUFFER;
                                System.out.println("Could not parse in buffer size, using default in buffer size: " + inBufferSize);
                            }
                        } else if ("LOCAL_IP_ADDRESS".equals(key.toUpperCase())) {

                            success = false;
                            try {
                                Long.parseLong(val.replace(".", ""));
                                InetAddress.getByName(val);
                                success = true;
                            } catch (Exception ee) {
                            }
                            if (success) {
                                //Set it.
                                this.localIpAddress = val;
                                System.out.println("Found local ip address: " + localIpAddress);
                            } else {
                                this.localIpAddress = DEFAULT_LOCAL_IP_ADDRESS;
                                System.out.println("Could not parse local ip address, using default local ip address: " + localIpAddress);
                            }
                        }
                    }
                }
                sr.close();
            } else {
                System.out.println("Could not find a config file.");
                System.out.println("Loading default values...");

                // Without a config file the fields are reset to their defaults; localIpAddress
                // keeps its class-load default.
                port = DEFAULT_PORT;
                debugOn = DEFAULT_DEBUG_ON;
                timeout = DEFAULT_TIMEOUT;
                outBufferSize = DEFAULT_OUT_BUFFER;
                inBufferSize = DEFAULT_IN_BUFFER;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether or not loading failed, so the console shows the values actually in effect,
        // and it also performs the network check.
        this.PrintConfig();
    }

    /**
     * Prints the active settings and returns the result of GetIsNetworkAvailable; the local
     * address lookup runs only when that check passes, and its result is not printed.
     */
    public boolean PrintConfig() {
        System.out.println("==========CURRENT CONFIG===========");
        System.out.println("Version: " + version);
        System.out.println("Found port: " + port);
        System.out.println("Found debug: " + debugOn);
        System.out.println("Found connection_timeout_ms: " + timeout + " ms");
        System.out.println("Found in_buffer_size: " + inBufferSize + " bytes");
        System.out.println("Found out_buffer_size: " + outBufferSize + " bytes");

        if (GetIsNetworkAvailable()) {
            this.GetLocalIPAddress();
            return true;
        } else {
            System.out.println("Network connection not found.");
            return false;
        }
    }

    /**
     *
     * @return boolean
     */
    public boolean GetIsNetworkAvailable() {
        // Makes a real HTTP request, so startup waits for it; any exception, such as no route or a
        // failed name lookup, prints a trace and yields false.
        try {
            URL url = new URL(TEST_URL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.connect();

            int code = con.getResponseCode();
            // Any status other than 200 counts as no network.
            if (code != 200) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     *
     * @return String
     */
    public static String GetLocalIPAddressStat() {
        String ip = "0.0.0.0";

        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     *
     * @return String
     */
    public String GetLocalIPAddress() {
        String ip = "0.0.0.0";
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface n = e.nextElement();
                for (Enumeration<InetAddress> ee = n.getInetAddresses(); ee.hasMoreElements();) {
                    InetAddress i = ee.nextElement();
                    ip = i.toString();
                    return ip;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * Prints to the console regardless of the debug flag.
     */
    public void PrintState() {
        System.out.println("==========CURRENT STATE===========");
        System.out.println("GameRooms: " + this.gameRooms.size());
        System.out.println("TotalPlayers: " + this.CountTotalPlayers());
    }

    /**
     * Counts entries in each room's players table, so the total is the sum of room sizes.
     */
    private int CountTotalPlayers() {
        int total = 0;
        int len = this.gameRooms.size();

        for (int i = 0; i < len; i++) {
            total += this.gameRooms.get(i).players.size();
        }

        return total;
    }

    /**
     * Writes each frame through wr, so traces appear only while debug is on; a null array is
     * ignored.
     */
    public void PrintStackTrace(StackTraceElement[] st) {
        if (st != null) {
            int len = st.length;
            for (int i = 0; i < len; i++) {
                this.wr(st[i].toString());
            }
        }
    }

    //=============Utility methods and fields==============//
    public synchronized void wr(String s) {
        // Everything here depends on debugOn; with it off, nothing reaches the console either.
        // synchronized keeps lines from concurrent read threads apart and keeps wrCount
        // consistent.
        if (this.debugOn) {
            System.out.println(System.currentTimeMillis() + ": " + s);
            // A null message shows as "null" on the console above but is written as an empty line
            // to the file.
            if (s == null) {
                s = "";
            }
            if (debug != null) {
                try {
                    debug.write(s);
                    debug.newLine();
                    if (FORCE_FLUSH) {
                        debug.flush();
                    }

                } catch (Exception e) {
                    // A write failure turns debug output off entirely rather than retrying on each
                    // call.
                    e.printStackTrace();
                    this.debugOn = false;
                    debug = null;
                }

                // Counted only when a file writer exists, so the size check below follows lines
                // actually written.
                wrCount++;
            }
            //Check the size and trim as needed.
            if (wrCount > 0 && wrCount % CHECK_LOG_SIZE_TICKS == 0) {
                //Check log size every CHECK_LOG_SIZE_TICKS writes.
                File fInf = new File(this.debugFilePath);

                // Example: on the 50th write, if the file on disk is 5,000,000 bytes or more, the
                // writer is closed and the file reopened empty, and wrCount restarts at 0;
                // buffered lines are not in this length unless FORCE_FLUSH is on.
                if (fInf.length() >= CHECK_LOG_SIZE) {
                    //Truncate the log file.
                    try {
                        // Flushing before close puts the buffered tail into the file just before
                        // truncation; a failure here turns debug off, and CreateDebugFile then
                        // does nothing because debugOn is false.
                        debug.flush();
                        debug.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        this.debugOn = false;
                        debug = null;
                    }
                    //Create the file but don't append.
                    this.CreateDebugFile(false);
                }
            }
        }
    }

    /**
     * The default open appends to an existing log, so restarts keep earlier lines.
     */
    private void CreateDebugFile() {
        this.CreateDebugFile(true);
    }

    /**
     * Does nothing unless debugOn is true, so turning debug on later through SetDebugOn gives
     * console output only, with no file, until a file is opened here.
     */
    private void CreateDebugFile(boolean append) {
        if (this.debugOn) {
            //Create the debug file.
            try {
                File f = new File(this.debugFilePath);

                // A missing file is created and opened for overwrite; an existing one is appended
                // to only when append is true, which is how the size check empties it.
                if (!f.exists()) {
                    //Create the file but don't append.
                    f.createNewFile();
                    debug = new BufferedWriter(new FileWriter(this.debugFilePath, false));

                } else {
                    //Create the file, but append.
                    debug = new BufferedWriter(new FileWriter(this.debugFilePath, append));

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure to open turns debug off, so wr stops writing instead of failing on
                // every line.
                this.debugOn = false;
                debug = null;
            }
            // Reset after every open attempt, restarting the count toward the next size check.
            wrCount = 0;
        }
    }

    /**
     * Each flush and close has its own try, so a null writer or a failed step does not skip the
     * others; errors are ignored because this is the last step of Stop.
     */
    private void CloseDebugFile() {
        try {
            debug.flush();
        } catch (Exception e1) {
        }

        try {
            debug.close();
        } catch (Exception e2) {
        }

        try {
            fw.flush();
        } catch (Exception e3) {
        }

        try {
            fw.close();
        } catch (Exception e4) {
        }
    }

    /**
     *
     * @return GameObjectWrapper
     */
    public GameObjectWrapper GetEmptyGameObjectWrapper() {
        // The hook, when present, decides the wrapper type and therefore the per-object size used
        // in publish counts and trimming.
        if (commH != null) {
            return commH.GetEmptyGameObjectWrapper();
        } else {
            return new GameObjectWrapperDefault();
        }
    }

    /**
     *
     * @return HandleEds3ServerComm
     */
    public HandleEds3ServerComm GetCommH() {
        return commH;
    }

    /**
     * Setting the hook after construction leaves gowStatic as the constructor chose it.
     */
    public void SetCommH(HandleEds3ServerComm commH) {
        this.commH = commH;
    }

    /**
     * Takes effect only if called before Start, since StartListening binds the socket once; no
     * range check is applied.
     */
    public void SetPort(int p) {
        this.port = p;
    }

    /**
     * A non-numeric string leaves the port unchanged and logs the trace through wr.
     */
    public void SetPort(String p) {
        try {
            this.port = Integer.parseInt(p);
        } catch (Exception e) {
            this.PrintStackTrace(e.getStackTrace());
        }
    }

    //================Getters==================//
    public boolean IsShuttingDown() {
        return shuttingDown;
    }

    public String GetTitle() {
        return this.title;
    }

    /**
     * Returns the live table rather than a copy; changes made through it are seen by the callbacks
     * at once.
     */
    public Hashtable<String, GameRoom> GetPlayers() {
        return this.players;
    }

    public boolean GetDebugOn() {
        return this.debugOn;
    }

    public String GetDebugFilePath() {
        return this.debugFilePath;
    }

    public String GetDebugFileName() {
        return this.debugFileName;
    }

    public String GetAppName() {
        return this.appName;
    }

    public int GetPort() {
        return this.port;
    }

    public String GetRootDir() {
        return this.rootDir;
    }

    public String GetAppDir() {
        return this.appDir;
    }

    public String GetConfigFileName() {
        return this.configFileName;
    }

    public String GetConfigFilePath() {
        return this.configFilePath;
    }

    public boolean GetShuttingDown() {
        return shuttingDown;
    }

    /**
     *
     * @return String
     */
    public String GetLocalIpAddress() {
        return this.localIpAddress;
    }

    /**
     * Affects the bind only if called before Start.
     */
    public void SetLocalIpAddress(String ip) {
        this.localIpAddress = ip;
    }

    //=============Logic======================//
    private synchronized int GetNewDunGenSeed() {
        // Example: Math.random() of 0.5 gives 1073741823 after the cast and 1073741822 after
        // subtracting 1; results span -1 to Integer.MAX_VALUE - 2.
        return (int)(Math.random() * Integer.MAX_VALUE) - 1;
    }

    /**
     * Places a player in a room and fills its roomId, id and spawnId; returns true when the key is
     * already in some room or was just placed, and false for null input or when no room has space
     * and the room cap is reached.
     */
    private synchronized boolean AssignGameRoom(Player p) {
        if (p == null) {
            return false;
        }
        int len = this.gameRooms.size();
        GameRoom r = null;
        boolean found = false;
        int id = 0;
        String ip = p.ip;
        int port = p.port;

        // One pass does two jobs: it returns at once if any room already holds this key, otherwise
        // it remembers the first room with space; the full scan is needed because the key could
        // sit in a later room.
        for (int i = 0; i < len; i++) {
            r = this.gameRooms.get(i);

            if (r != null && r.players.containsKey(p.ip)) {
                //This player already exists, use it.
                this.wr(ip + ":" + port + ": Player already exists.");
                return true;
            } else if (r != null && r.players.size() < this.maxGameRoomPlayers && !found) {
                //This player doesn't already exists.
                this.wr(ip + ":" + port + ": Player doesn't already exist, but room does.");
                found = true;
                id = i;
            }
        }

        if (!found) {
            if (this.gameRooms.size() < this.maxGameRooms) {
                //Make a new game room so that we can assign a single player to it.
                this.wr(ip + ":" + port + ": Register a new game room.");
                // A new room's id is set to the list size just before the add, so the id, the list
                // index and the player's roomId all match.
                r = new GameRoom();
                r.serverVersion = this.version;
                r.dunGenSeed = this.GetNewDunGenSeed();
                r.id = this.gameRooms.size();
                r.eds3server = this;
                this.gameRooms.add(r);
                p.roomId = gameRooms.indexOf(r);
                r.players.put(p.ip, p);
                // The id is the hashCode of the Player just stored, read back through the table.
                p.id = r.players.get(p.ip).hashCode();
                // The spawn id is taken from the room after the player is already in its table.
                p.spawnId = r.GetSpawnId();

                // The global index is written last, after the room holds the player, so a lookup
                // through it finds a populated room.
                this.players.put(p.ip, r);
            } else {
                //The max room count has been reached.
                this.wr(ip + ":" + port + ": Max rooms reached.");
                // With the room cap reached the player gets -1 ids and no table entry, so the seed
                // handler replies with DUN_GEN_SEED_ERROR.
                r = null;
                p.roomId = -1;
                p.id = -1;
                p.spawnId = -1;
            }
        } else {
            //Assign to an existing.
            this.wr(ip + ":" + port + ": Get existing game room.");
            r = this.gameRooms.get(id);
            p.roomId = gameRooms.indexOf(r);
            r.players.put(p.ip, p);
            p.id = r.players.get(p.ip).hashCode();
            p.spawnId = r.GetSpawnId();

            this.players.put(p.ip, r);
        }

        if (r != null) {
            this.wr(ip + ":" + port + ": Assigning player to room: " + p.roomId + " player id: " + p.id);
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param ip
     * @return boolean
     */
    private synchronized boolean IsNewPlayer(String ip) {
        // Also rebuilds a null table, in which case every key counts as new.
        if (this.players != null) {
            if (this.players.containsKey(ip)) {
                return false;
            } else {
                return true;
            }
        } else {
            this.players = new Hashtable<String, GameRoom>();
            return true;
        }
    }

    /**
     *
     * @param ip
     * @return boolean
     */
    private synchronized boolean IsExistingPlayer(String ip) {
        return (!this.IsNewPlayer(ip));
    }

    //=============WORK=========================//
    public synchronized void ProcessCmd(String cmd) {
        // Host-side console commands; output goes through wr, so nothing shows unless debug is on,
        // and synchronized keeps a command from running during packet handling.
        this.wr("server processCmd: " + cmd);

        if (cmd != null) {

            // Lower-cased and trimmed, so "Q" and " netstats " both match.
            cmd = cmd.toLowerCase().trim();

            if (cmd.equals("help")) {
                this.wr("q: Quit server.");
                this.wr("netstats: Print general network stats.");
                this.wr("listrooms: Lists current game rooms.");
                this.wr("listplayers-[game room index]: List players in the given game room index.");
                this.wr("listlagplayers-[game room index]: List network lag players in the given game room index.");
            } //==========QUIT SERVER=================//
            else if (cmd.equals("q")) {
                this.wr("Stopping server...");
                this.Stop();
            } //==========NETWORK STATS=================//
            else if (cmd.equals("netstats")) {
                this.wr("TotalNetworkDataIn: " + this.totalDataIn);
                this.wr("TotalNetworkMsgsIn: " + this.totalMsgsIn);
                this.wr("TotalNetworkDataOut: " + this.totalDataOut);
                this.wr("TotalNetworkMsgsOut: " + this.totalMsgsOut);
            } //=========LIST ROOMS===================//
            else if (cmd.equals("listrooms")) {
                int len = this.gameRooms.size();
                this.wr("Scanning " + len + " rooms...");
                for (int i = 0; i < len; i++) {
                    this.wr("RoomIdx: " + i);
                    this.wr(this.gameRooms.get(i).toString());
                }
            } //========LIST PLAYERS BY ROOM=================//
            else if (cmd.indexOf("listplayers") != -1) {
                // Format is "listplayers-N", with the index after the hyphen; text that is not a
                // number throws NumberFormatException out of this method.
                String[] s = null;
                if (cmd.indexOf("-") != -1) {
                    s = cmd.split("-");
                    int idx = Integer.parseInt(s[1]);
                    // Example: with three rooms, "listplayers-2" lists room 2 and "listplayers-3"
                    // lists nothing.
                    GameRoom r = idx < this.gameRooms.size() ? this.gameRooms.get(idx) : null;
                    Player p = null;

                    int cnt = 0;
                    if (r != null) {
                        // Players come out in Hashtable key order, not join order, numbered from
                        // 1.
                        for (String key : r.players.keySet()) {
                            p = r.players.get(key);
                            this.wr("PlayerIdx: " + (cnt + 1));
                            this.wr(p.toString());
                            cnt++;
                        }
                    }

                } else {
                    this.wr("No room specified...");
                }

            } //=====================LIST LAGGED PLAYERS BY ROOM==================//
            else if (cmd.indexOf("listlagplayers") != -1) {
                // Same "-N" index format as listplayers, walking the room's lagPlayers list in
                // list order.
                String[] s = null;
                if (cmd.indexOf("-") != -1) {
                    s = cmd.split("-");
                    int idx = Integer.parseInt(s[1]);
                    GameRoom r = idx < this.gameRooms.size() ? this.gameRooms.get(idx) : null;

                    int cnt = 0;
                    if (r != null) {
                        for (Player p : r.lagPlayers) {
                            this.wr("LagPlayerIdx: " + (cnt + 1));
                            this.wr(p.toString());
                            cnt++;
                        }
                    }
                } else {
                    this.wr("No room specified...");
                }
            } //=======NOT FOUND============//
            else {
                this.wr("Nothing to do...");
            }
        }
    }

    /**
     * Runs on the thread Start creates and returns only when the listen loop ends.
     */
    @Override
    public void run() {
        this.StartListening();
    }

    /*================CONNECTION IO==================*/
    private void StartListening() {
        // Binds once, then loops until shutdown; the timeout makes receive return now and then, so
        // the flag is rechecked even without traffic.
        try {
            this.wr("StartListening on: " + this.localIpAddress + ":" + this.port);

            // InetSocketAddress resolves the configured text, so an address that cannot be
            // resolved or bound ends this method in the catch below.
            endPoint = new InetSocketAddress(this.localIpAddress, this.port);
            serverSocket = new DatagramSocket(this.port, endPoint.getAddress());
            serverSocket.setSoTimeout(this.timeout);

            this.wr("Listening on port: " + this.port + " Local IP: " + endPoint.getAddress());

            while (!this.shuttingDown ) {
                try {
                    // A new buffer per packet is required because async handling keeps the packet
                    // after the loop moves on; reusing one array would let the next receive
                    // overwrite it.
                    byte[] receiveData = new byte[this.inBufferSize];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    serverSocket.receive(receivePacket);

                    if (ASYNC_ON) {
                        //Receive a packet and send it to the asnyc call back for processsing.
                        this.AsyncNetworkReadCallBack(receivePacket);
                    } else {
                        //Receive a packet and call back the read method for processing.
                        this.NetworkReadCallBack(receivePacket);
                    }

                } catch (SocketTimeoutException e) {
                    //Do nothing.
                }
                // Closing the socket from Stop makes receive throw a SocketException, which the
                // inner catch does not handle, so it lands in the outer catch; this check covers a
                // receive that returned after shutdown began.
                if (this.shuttingDown || serverSocket.isClosed()) {
                    break;
                }
            }
        } catch (Exception e) {
            // Errors after Stop come from the closed socket and are not logged.
            if (!this.shuttingDown) {
                this.wr(e.getMessage());
                this.PrintStackTrace(e.getStackTrace());
            }
        }
    }

    /**
     * Stop and clean up server.
     */
    public void Stop() {

        // Shutdown order: mark clients for dropping, wait three seconds so clients publishing in
        // that window get the drop command, set shuttingDown, close the socket to break the
        // blocking receive, and finally close the log.
        this.CloseAllClients(true);

        try {
            Thread.sleep(1000 * 3);
        } catch (Exception e) {
        }

        shuttingDown = true;

        try {
            serverSocket.close();//this should trigger the shutdown.
        } catch (Exception e) {
            this.wr(e.getMessage());
            this.PrintStackTrace(e.getStackTrace());
        }

        this.CloseDebugFile();
    }

    /**
     * Start the server in its own thread.
     */
    public void Start() {
        // The listener thread is non-daemon, so the JVM stays alive until the loop ends.
        this.wr("Starting: " + this.title + " Version: " + this.version);
        Thread trd = new Thread(this);
        trd.setDaemon(false);
        trd.start();
    }

    /**
     * Only sets the flag; clients learn of it from their next publish reply.
     */
    public void CloseAllClients(boolean b) {
        closeAllClients = b;
    }

    /**
     * Hands the packet and this server to a RunServerReadCallBack on a new thread for each packet.
     */
    public void AsyncNetworkReadCallBack(DatagramPacket receivePacket) {
        try {
            RunServerReadCallBack rd = new RunServerReadCallBack(receivePacket, this);
            Thread trd = new Thread(rd);
            trd.start();
        } catch (Exception e) {
            this.wr(e.getMessage());
            this.PrintStackTrace(e.getStackTrace());
        }
    }

    /**
     * Write counterpart of the async read; the handlers in this class send through
     * NetworkWriteCallBack directly instead.
     */
    public void AsyncNetworkWriteCallBack(DatagramPacket sendPacket) {
        try {
            RunServerWriteCallBack rd = new RunServerWriteCallBack(sendPacket, this);
            Thread trd = new Thread(rd);
            trd.start();
        } catch (Exception e) {
            this.wr(e.getMessage());
            this.PrintStackTrace(e.getStackTrace());
        }
    }

    /**
     * Dispatches on byte 0. Each request carries a four-byte ASCII version at bytes 1-4 and an
     * eight-byte client send time at 5-12; handlers look the sender up by its address-and-port
     * key, refresh it and the room's lag and inactivity state, and reply to the sender.
     */
    public synchronized void NetworkReadCallBack(DatagramPacket receivePacket) {
        // Fixed offsets are read whatever the packet length, so fields past the received length
        // read as zeros from the fresh buffer.
        this.wr("");
        this.wr("");
        this.wr("NetworkReadCallBack called ");
        try {

            if (this.shuttingDown || serverSocket.isClosed()) {
                return;
            }

            // Counts the received length, not the buffer size.
            this.totalDataIn += receivePacket.getLength();
            this.totalMsgsIn++;
            byte[] dataIn = receivePacket.getData();
            InetAddress ipAddress = receivePacket.getAddress();
            String ip = ipAddress.toString();
            int port = receivePacket.getPort();
            ip += ":" + port;
            Player p = null;
            GameRoom r = null;
            this.wr("Found request id: " + dataIn[0]);

            // Join request: an unknown key is placed in a room, then the room's seed is sent back,
            // or DUN_GEN_SEED_ERROR when no room holds the player.
            if (dataIn[0] == Eds3ServerMode.SERVER_RECEIVE_REQUEST_DUNGEN_SEED.ordinal()) {
                //Server receiving connection and waiting for DunGenSeed request message.
                //Init the DunGenSeed for this client and their team.
                this.wr(ip + ":" + port + ": Receiving SERVER_RECEIVE_REQUEST_DUNGEN_SEED msg.");

                int dunGenSeed = -1;
                // This local version shadows the field; the field is what goes into the reply.
                String version = new String(new byte[]{dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                long iSentOn = Converter.toLong(new byte[]{dataIn[5], dataIn[6], dataIn[7], dataIn[8], dataIn[9], dataIn[10], dataIn[11], dataIn[12]});

                //Build the stats object for this request msg.
                long recvOn = System.currentTimeMillis();
                // Pairs the client send time with the local receive time; its diff is logged as
                // transport time and stored with the player's stats.
                MsgStats msgStats = new MsgStats(iSentOn, recvOn);
                this.wr(ip + ":" + port + ": XportTime: " + msgStats.diff + " ms");

                // Only keys not yet in the index are assigned; a repeat request from a known
                // client just reads its room again.
                if (IsNewPlayer(ip)) {
                    //Create the game player object.
                    p = new Player(ip);
                    p.ip = ip;
                    p.port = port;
                    p.ipAddress = ipAddress;
                    p.clientVersion = version;

                    AssignGameRoom(p);
                }

                try {
                    // A failed lookup is treated the same as a missing room.
                    r = this.players.get(ip);
                } catch (Exception e) {
                    this.PrintStackTrace(e.getStackTrace());
                    r = null;
                }

                if (r != null) {
                    p = r.players.get(ip);
                    if (p != null) {
                        //The player could have been removed, so check it's existence again.
                        p.port = port;
                        p.ipAddress = ipAddress;
                        p.clientVersion = version;
                        dunGenSeed = r.dunGenSeed;

                        // Maintenance runs on every accepted request, so room-wide updates happen
                        // at the rate messages arrive; its duration is logged.
                        long start = System.currentTimeMillis();
                        //Update the player client send on time. This has latency added.
                        p.lastCommTimeMs = iSentOn;
                        //Log the message stats.
                        p.LogMsgStats(msgStats);
                        //Now update all players in the game room.
                        r.UpdateGameRoomStats();
                        //Update lag and dead players.
                        r.UpdateLaggedInactivePlayers();

                        long stop = System.currentTimeMillis();
                        long diff = stop - start;
                        this.wr(ip + ":" + port + ": Player maintenance took: " + diff + " ms");
                    } else {
                        p = null;
                        dunGenSeed = DUN_GEN_SEED_ERROR;
                        //The player could have been removed, so check it's existence again. The message chain dies out.
                        this.wr(ip + ":" + port + ": Message chain dying...");
                    }
                } else {
                    p = null;
                    dunGenSeed = DUN_GEN_SEED_ERROR;
                    //The player could have been removed, so check it's existence again. The message chain dies out.
                    this.wr(ip + ":" + port + ": Message chain dying...");
                }

                this.wr(ip + ":" + port + ": ServerVersion: " + this.version);
                this.wr(ip + ":" + port + ": ClientVersion: " + version);
                this.wr(ip + ":" + port + ": DunGenSeed: " + dunGenSeed);
                this.wr(ip + ":" + port + ": SentOn: " + iSentOn);
                this.wr(ip + ":" + port + ": ReceivedOn: " + recvOn);

                //Send response.
                byte[] msgId = new byte[]{Converter.toByte(Eds3ServerMode.SERVER_SEND_REQUESTED_DUNGEN_SEED.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] data = Converter.toByte(dunGenSeed);
                byte[] sentOn = Converter.toByte(System.currentTimeMillis());
                int totalLen = msgId.length + msgVer.length + data.length + sentOn.length;
                byte[] dataOut = new byte[totalLen];

                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(data, 0, dataOut, msgId.length + msgVer.length, data.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length + data.length, sentOn.length);

                this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_DUNGEN_SEED msg");

                // Sent synchronously on this thread; the write callback takes the same lock, which
                // this thread already holds.
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                //Send write
                this.NetworkWriteCallBack(sendPacket);

            } else if (dataIn[0] == Eds3ServerMode.SERVER_RECEIVE_REQUEST_SPAWN_ID.ordinal()) {
                //Waiting for client request on get SpawnID.
                this.wr(ip + ":" + port + ": Found SERVER_RECEIVE_REQUEST_SPAWN_ID msg.");

                // Spawn id query: unlike the join request this never creates a player, so an
                // unknown key gets SPAWN_ID_ERROR.
                int spawnId = -1;
                String version = new String(new byte[]{dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                long iSentOn = Converter.toLong(new byte[]{dataIn[5], dataIn[6], dataIn[7], dataIn[8], dataIn[9], dataIn[10], dataIn[11], dataIn[12]});

                //Build the stats object for this request msg.
                long recvOn = System.currentTimeMillis();
                MsgStats msgStats = new MsgStats(iSentOn, recvOn);
                this.wr(ip + ":" + port + ": XportTime: " + msgStats.diff + " ms");

                try {
                    r = this.players.get(ip);
                } catch (Exception e) {
                    this.PrintStackTrace(e.getStackTrace());
                    r = null;
                }

                if (r != null) {
                    p = r.players.get(ip);
                    if (p != null) {
                        //The player could have been removed, so check it's existence again.
                        p.port = port;
                        p.ipAddress = ipAddress;
                        spawnId = p.spawnId;

                        long start = System.currentTimeMillis();
                        //Update the player client send on time. This has latency added.
                        p.lastCommTimeMs = iSentOn;
                        //Log the message stats.
                        p.LogMsgStats(msgStats);
                        //Now update all players in the game room.
                        r.UpdateGameRoomStats();
                        //Update lag and dead players.
                        r.UpdateLaggedInactivePlayers();

                        long stop = System.currentTimeMillis();
                        long diff = stop - start;
                        this.wr(ip + ":" + port + ": Player maintenance took: " + diff + " ms");
                    } else {
                        p = null;
                        spawnId = SPAWN_ID_ERROR;
                        //The player could have been removed, so check it's existence again. The message chain dies out.
                        this.wr(ip + ":" + port + ": Message chain dying...");
                    }
                } else {
                    p = null;
                    spawnId = SPAWN_ID_ERROR;
                    //The player could have been removed, so check it's existence again. The message chain dies out.
                    this.wr(ip + ":" + port + ": Message chain dying...");
                }

                this.wr(ip + ":" + port + ": ServerVersion: " + this.version);
                this.wr(ip + ":" + port + ": ClientVersion: " + version);
                this.wr(ip + ":" + port + ": SpawnId/PlayerId: " + spawnId);
                this.wr(ip + ":" + port + ": SentOn: " + iSentOn);
                this.wr(ip + ":" + port + ": ReceivedOn: " + recvOn);

                //Send response.
                byte[] msgId = new byte[]{Converter.toByte(Eds3ServerMode.SERVER_SEND_REQUESTED_SPAWN_ID.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] data = Converter.toByte(spawnId);
                byte[] sentOn = Converter.toByte(System.currentTimeMillis());
                int totalLen = msgId.length + msgVer.length + data.length + sentOn.length;
                byte[] dataOut = new byte[totalLen];

                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(data, 0, dataOut, msgId.length + msgVer.length, data.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length + data.length, sentOn.length);

                this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_SPAWN_ID msg");

                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                //Send write
                this.NetworkWriteCallBack(sendPacket);

            } else if (dataIn[0] == Eds3ServerMode.SERVER_RECEIVE_REQUEST_DROP_CLIENT.ordinal()) {
                //Client disconnecting.
                this.wr(ip + ":" + port + ": Found SERVER_RECEIVE_REQUEST_DROP_CLIENT msg.");

                // Result codes in the reply: 2 when the player was removed, 1 when the index named
                // a room that no longer held the player and the index entry was removed, 0 when
                // the key was unknown.
                int resId = -1;
                String version = new String(new byte[]{dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                long iSentOn = Converter.toLong(new byte[]{dataIn[5], dataIn[6], dataIn[7], dataIn[8], dataIn[9], dataIn[10], dataIn[11], dataIn[12]});

                //Build the stats object for this request msg.
                long recvOn = System.currentTimeMillis();
                MsgStats msgStats = new MsgStats(iSentOn, recvOn);
                this.wr(ip + ":" + port + ": XportTime: " + msgStats.diff + " ms");

                try {
                    r = this.players.get(ip);
                } catch (Exception e) {
                    r = null;
                }
                if (r != null) {
                    p = r.players.get(ip);

                    if (p != null) {
                        //The player could have been removed, so check it's existence again.
                        p.port = port;
                        p.ipAddress = ipAddress;
                        // Removal covers every place that holds the player: the room table, its
                        // lag and inactive lists and the global index; the spawn id is added to
                        // freeSpawns at most once.
                        r.players.remove(ip);

                        //Remove from other lists too.
                        if (r.lagPlayers.contains(p)) {
                            r.lagPlayers.remove(p);
                        }

                        if (r.inactivePlayers.contains(p)) {
                            r.inactivePlayers.remove(p);
                        }
                        this.players.remove(ip);

                        if (!r.freeSpawns.contains(p.spawnId)) {
                            r.freeSpawns.add(p.spawnId);
                        }

                        resId = 2;

                        // The departing player's stats are still logged and room maintenance still
                        // runs, so room stats reflect the departure at once.
                        long start = System.currentTimeMillis();
                        //Update the player client send on time.
                        p.lastCommTimeMs = 0;
                        //Log the message stats.
                        p.LogMsgStats(msgStats);
                        //Update all players in the game room.
                        r.UpdateGameRoomStats();
                        //Update all lagged and inactive players in the game room.
                        r.UpdateLaggedInactivePlayers();

                        long stop = System.currentTimeMillis();
                        long diff = stop - start;
                        this.wr(ip + ":" + port + ": Player maintenance took: " + diff + " ms");
                    } else {
                        p = null;
                        this.players.remove(ip);
                        resId = 1;
                        //The player could have been removed, so check it's existence again. The message chain dies out.
                        this.wr(ip + ":" + port + ": Message chain dying...");
                    }
                } else {
                    p = null;
                    resId = 0;
                    //The player could have been removed, so check it's existence again. The message chain dies out.
                    this.wr(ip + ":" + port + ": Message chain dying...");
                }

                this.wr(ip + ":" + port + ": ServerVersion: " + this.version);
                this.wr(ip + ":" + port + ": ClientVersion: " + version);
                this.wr(ip + ":" + port + ": ResultId: " + resId);
                this.wr(ip + ":" + port + ": SentOn: " + iSentOn);
                this.wr(ip + ":" + port + ": ReceivedOn: " + recvOn);

                //Send response.
                byte[] msgId = new byte[]{Converter.toByte(Eds3ServerMode.SERVER_SEND_REQUESTED_DROP_CLIENT.ordinal())[3]};
                byte[] msgVer = this.version.getBytes("ASCII");
                byte[] data = Converter.toByte(resId);
                byte[] sentOn = Converter.toByte(System.currentTimeMillis());
                int totalLen = msgId.length + msgVer.length + data.length + sentOn.length;
                byte[] dataOut = new byte[totalLen];

                System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                System.arraycopy(data, 0, dataOut, msgId.length + msgVer.length, data.length);
                System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length + data.length, sentOn.length);

                this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_DROP_CLIENT msg");
                DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                //Send write
                this.NetworkWriteCallBack(sendPacket);

            } else if (dataIn[0] == Eds3ServerMode.SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L1.ordinal()) {
                //Server Level 1 receiving object publications from a client.
                this.wr(ip + ":" + port + ": Found SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L1 msg.");

                // Level 1 publish: bytes 13-16 hold the sender's claimed player id, which is only
                // logged, 17-20 the byte length of its objects, and the objects start at 21; the
                // server stores them and returns every other member's stored objects to the
                // sender, one packet per member.
                String version = new String(new byte[]{dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                long iSentOn = Converter.toLong(new byte[]{dataIn[5], dataIn[6], dataIn[7], dataIn[8], dataIn[9], dataIn[10], dataIn[11], dataIn[12]});

                //Build the stats object for this request msg.
                long recvOn = System.currentTimeMillis();
                MsgStats msgStats = new MsgStats(iSentOn, recvOn);
                this.wr(ip + ":" + port + ": XportTime: " + msgStats.diff + " ms");

                int playerId = Converter.toInt(new byte[]{dataIn[13], dataIn[14], dataIn[15], dataIn[16]});
                int objsLen = Converter.toInt(new byte[]{dataIn[17], dataIn[18], dataIn[19], dataIn[20]});
                //Read the game obj array.
                byte[] objs = new byte[objsLen > receivePacket.getLength() - 21 ? 0 : objsLen];
                try {
                    System.arraycopy(dataIn, 21, objs, 0, objsLen);
                } catch (Exception sae) {
                    //The data is not valid.
                    byte[] dataOut;
                    byte cmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                    byte opt1;

                    // The answer to bad data is a two-byte set-mode command: drop while closing
                    // all clients, otherwise WAITING.
                    if (closeAllClients) {
                        this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                        opt1 = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];
                    } else {
                        this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to WAITING");
                        opt1 = Converter.toByte(Eds3Client.Eds3ClientMode.WAITING.ordinal())[3];
                    }

                    dataOut = new byte[]{cmd, opt1};

                    DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                    //Send write
                    this.NetworkWriteCallBack(sendPacket);

                }

                try {
                    r = this.players.get(ip);
                } catch (Exception e) {
                    this.PrintStackTrace(e.getStackTrace());
                    r = null;
                }
                if (r != null) {
                    p = r.players.get(ip);

                    if (p != null) {
                        //This player could have been removed. So, check existence.
                        p.port = port;
                        p.ipAddress = ipAddress;
                        //Save object array.
                        p.objPublish = objs;

                        long start = System.currentTimeMillis();
                        //Update the player client send on time. This has latency added.
                        p.lastCommTimeMs = iSentOn;

                        //Log the message stats.
                        p.LogMsgStats(msgStats);

                        //Now update all players in the game room.
                        r.UpdateGameRoomStats();

                        //Now update laged and inactive players.
                        r.UpdateLaggedInactivePlayers();

                        long stop = System.currentTimeMillis();
                        long diff = stop - start;
                        this.wr(ip + ":" + port + ": Player maintenance took: " + diff + " ms");
                    } else {
                        p = null;
                        //The player could have been removed, so check it's existence again. The message chain dies out.
                        this.wr(ip + ":" + port + ": Message chain dying...");
                    }
                } else {
                    p = null;
                    //The player could have been removed, so check it's existence again. The message chain dies out.
                    this.wr(ip + ":" + port + ": Message chain dying...");
                }

                // Runs only for a known sender; otherwise the final else orders the client to
                // drop.
                if (r != null && p != null) {

                    // Only the first inactive player is announced per message; its destroy notice
                    // is appended to every member's stored publication, the sender's included, so
                    // it travels with that member's next relay.
                    if (r.inactivePlayers.size() > 0) {
                        //Announce the first inactive player's removal to every player.
                        Player iap = r.inactivePlayers.get(0);
                        GameObjectWrapperDefault iapGow = new GameObjectWrapperDefault();
                        iapGow.SetPlayerId(iap.spawnId);
                        iapGow.SetMode(GameObjectWrapperDefault.GameObjectWrapperMode.DESTROY_INACTIVE_PLAYER_CHAR.ordinal());
                        iapGow.SetId(iap.id);
                        byte[] iapB = iapGow.Serialize();
                        byte[] newObjPublish = null;

                        //Just add it to the back.
                        Set<String> pks = r.players.keySet();
                        for (String pk : pks) {
                            Player roomPlayer = r.players.get(pk);

                            // A null publication becomes the notice itself; otherwise a new array
                            // of old length plus notice length puts the notice after the existing
                            // objects.
                            if (roomPlayer.objPublish == null) {
                                //The array is empty so just add it.
                                roomPlayer.objPublish = iapB;
                            } else {
                                //The array already has data so add it.
                                newObjPublish = new byte[roomPlayer.objPublish.length + iapB.length];
                                System.arraycopy(roomPlayer.objPublish, 0, newObjPublish, 0, roomPlayer.objPublish.length);
                                System.arraycopy(iapB, 0, newObjPublish, roomPlayer.objPublish.length, iapB.length);
                                roomPlayer.objPublish = newObjPublish;
                            }
                        }
                    }

                    this.wr(ip + ":" + port + ": ServerVersion: " + this.version);
                    this.wr(ip + ":" + port + ": ClientVersion: " + version);
                    this.wr(ip + ":" + port + ": SpawnId/PlayerId: " + p.spawnId);
                    this.wr(ip + ":" + port + ": Object Id: " + p.id);
                    this.wr(ip + ":" + port + ": SentOn: " + iSentOn);
                    this.wr(ip + ":" + port + ": ReceivedOn: " + recvOn);
                    this.wr(ip + ":" + port + ": In SpawnId/PlayerId: " + playerId);
                    this.wr(ip + ":" + port + ": Serialized Objects Length: " + objs.length);
                    // The count divides by one wrapper's serialized size, so it assumes
                    // publications are whole multiples of that size.
                    this.wr(ip + ":" + port + ": Serialized Object Count: " + (objs.length / this.gowStatic.GetTotalLength()));

                    Player tp;
                    byte[] msgId;
                    byte[] msgVer;
                    byte[] data;
                    byte[] sentOn;
                    byte[] gameObjArr;
                    int totalLen;
                    byte[] dataOut;
                    DatagramPacket sendPacket;

                    // Each eligible member's stored objects go back to the requesting client, not
                    // to the member.
                    for (String key : r.players.keySet()) {
                        tp = r.players.get(key);

                        // Skips the sender itself, matched by spawn id, and members that have
                        // published nothing yet.
                        if (tp != null && tp.spawnId != p.spawnId && tp.objPublish != null) {

                            //Add only if the sending player does not match the current client, and the target player has game objects to SendTo.
                            msgId = new byte[]{Converter.toByte(Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L1.ordinal())[3]};
                            msgVer = this.version.getBytes("ASCII");
                            sentOn = Converter.toByte(System.currentTimeMillis());
                            data = Converter.toByte(tp.spawnId);
                            // Stored arrays are sent as they are, so the same objects are relayed
                            // again until the member publishes anew.
                            gameObjArr = tp.objPublish; 
                            byte[] tlen = Converter.toByte(gameObjArr.length);
                            totalLen = msgId.length + msgVer.length + sentOn.length + data.length + gameObjArr.length + tlen.length;
                            dataOut = new byte[totalLen];

                            System.arraycopy(msgId, 0, dataOut, 0, msgId.length);
                            System.arraycopy(msgVer, 0, dataOut, msgId.length, msgVer.length);
                            System.arraycopy(sentOn, 0, dataOut, msgId.length + msgVer.length, sentOn.length);
                            System.arraycopy(data, 0, dataOut, msgId.length + msgVer.length + sentOn.length, data.length);
                            System.arraycopy(tlen, 0, dataOut, msgId.length + msgVer.length + sentOn.length + data.length, tlen.length);
                            System.arraycopy(gameObjArr, 0, dataOut, msgId.length + msgVer.length + sentOn.length + data.length + tlen.length, gameObjArr.length);

                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_OBJ_PUBLISH_L1 msg for SpawnId/PlayerId: " + tp.spawnId + " to " + p.spawnId);

                            if (this.commH != null) {
                                // The hook may replace the whole block; the packet then uses the
                                // returned array's full length.
                                dataOut = this.commH.HandleObjPublication(dataOut, dataOut.length, this);
                            }
                            
                            //Do diconnect here if the client is ready.
                            if (tp != null && tp.isInactive) {
                                this.wr(ip + ":" + port + ": Dropping player " + tp.spawnId + " with IP: " + tp.ip + " and ID: " + tp.id + ".");
                                r.players.remove(tp.ip);
                                this.players.remove(tp.ip);
                                if (r.inactivePlayers.contains(tp)) {
                                    r.inactivePlayers.remove(tp);
                                }
                                if (r.lagPlayers.contains(tp)) {
                                    r.lagPlayers.remove(tp);
                                }

                                if (!r.freeSpawns.contains(tp.spawnId)) {
                                    r.freeSpawns.add(tp.spawnId);
                                }
                            }

                            //Send write
                            sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                            this.NetworkWriteCallBack(sendPacket);
                            sendPacket = null;
                            
                        } else if (tp == null) {
                            this.wr(ip + ":" + port + ": Skipping msg to player no player entry found.");
                        } else if (tp.spawnId == p.spawnId) {
                            this.wr(ip + ":" + port + ": Skipping msg to source player: " + tp.spawnId + ", " + p.spawnId);
                        } else if (tp.objPublish == null) {
                            this.wr(ip + ":" + port + ": Skipping msg to player no objects array to publish.");
                        }
                    }


                    // The hook may add one extra packet of game data per publish, sent to the same
                    // client after the relays.
                    if(this.commH!=null){
                        byte[] lb = this.commH.HandleProcessServerGame(System.currentTimeMillis(), this);
                        
                        if(lb!=null && lb.length > 0){
                            this.wr(ip + ":" + port + ": Sending HandleProcessServerGame msg");
                         
                            sendPacket = new DatagramPacket(lb, lb.length, ipAddress, port);
                            this.NetworkWriteCallBack(sendPacket);
                            sendPacket = null;
                        }
                    }
                    

                    //======================================================================//
                    //The server controls if a player should be switching modes.
                    //===================================================================//
                    if (SERVER_DRIVEN_MODE_ON) {
                        // In server-driven mode every publish reply ends with a two-byte command,
                        // the set-mode id then the client mode, WAITING normally or drop while
                        // closing; otherwise the command goes out only while closing.
                        byte bSetModeCmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                        byte bSendToMode;           
                            
                        if (closeAllClients) {
                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                            bSendToMode = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];
                        } else {
                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to WAITING");
                            bSendToMode = Converter.toByte(Eds3Client.Eds3ClientMode.WAITING.ordinal())[3];
                        }

                        dataOut = new byte[]{bSetModeCmd, bSendToMode};
                        sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);

                        //Send write
                        this.NetworkWriteCallBack(sendPacket);
                    }
                    //The client controls if it should be switching modes.
                    else if (closeAllClients) {
                        byte bSetModeCmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                        byte bSendToMode;
                        
                        //==================CLOSE ALL CLIENTS======================//
                        //check if we should stop all clients.
                        bSendToMode = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];

                        dataOut = new byte[]{bSetModeCmd, bSendToMode};
                        this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                        sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                        //Send write
                        this.NetworkWriteCallBack(sendPacket);
                    }
                    //==============END CLOSE ALL CLIENTS================//
                } else {
                    // Unknown sender, or an index entry whose room lacks the player: the client is
                    // told to switch to its drop request mode.
                    byte[] dataOut;
                    byte cmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                    byte opt1 = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];

                    dataOut = new byte[]{cmd, opt1};//To drop.
                    this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                    DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                    //Send write
                    this.NetworkWriteCallBack(sendPacket);
                }

            } else if (dataIn[0] == Eds3ServerMode.SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L2.ordinal()) {
                //Server Level 2 receiving object publications from a client.
                this.wr(ip + ":" + port + ": Found SERVER_RECEIVE_REQUEST_OBJ_PUBLISH_L2 msg.");

                // Level 2 publish adds a position: bytes 17-24, 25-32 and 33-40 are x, y and z as
                // longs, 41-44 the object length, and objects start at 45; relays are packed into
                // as few datagrams as MAX_OUT_BUFFER_LENGTH allows.
                String version = new String(new byte[]{dataIn[1], dataIn[2], dataIn[3], dataIn[4]}, "ASCII");
                long iSentOn = Converter.toLong(new byte[]{dataIn[5], dataIn[6], dataIn[7], dataIn[8], dataIn[9], dataIn[10], dataIn[11], dataIn[12]});

                //Build the stats object for this request msg.
                long recvOn = System.currentTimeMillis();
                MsgStats msgStats = new MsgStats(iSentOn, recvOn);
                this.wr(ip + ":" + port + ": XportTime: " + msgStats.diff + " ms");

                int playerId = Converter.toInt(new byte[]{dataIn[13], dataIn[14], dataIn[15], dataIn[16]});
                long iX = Converter.toLong(new byte[]{dataIn[17], dataIn[18], dataIn[19], dataIn[20], dataIn[21], dataIn[22], dataIn[23], dataIn[24]});
                long iY = Converter.toLong(new byte[]{dataIn[25], dataIn[26], dataIn[27], dataIn[28], dataIn[29], dataIn[30], dataIn[31], dataIn[32]});
                long iZ = Converter.toLong(new byte[]{dataIn[33], dataIn[34], dataIn[35], dataIn[36], dataIn[37], dataIn[38], dataIn[39], dataIn[40]});
                int objsLen = Converter.toInt(new byte[]{dataIn[41], dataIn[42], dataIn[43], dataIn[44]});
                //Read the game obj array.
                byte[] objs = new byte[objsLen > receivePacket.getLength() - 45 ? 0 : objsLen];
                try {
                    System.arraycopy(dataIn, 45, objs, 0, objsLen);
                } catch (Exception sae) {
                    //The data is not valid.
                    byte[] dataOut;
                    byte cmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                    byte opt1;

                    if (closeAllClients) {
                        this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                        opt1 = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];
                    } else {
                        this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to WAITING");
                        opt1 = Converter.toByte(Eds3Client.Eds3ClientMode.WAITING.ordinal())[3];
                    }

                    dataOut = new byte[]{cmd, opt1};

                    DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                    //Send write
                    this.NetworkWriteCallBack(sendPacket);

                }

                try {
                    r = this.players.get(ip);
                } catch (Exception e) {
                    this.PrintStackTrace(e.getStackTrace());
                    r = null;
                }
                if (r != null) {
                    p = r.players.get(ip);

                    if (p != null) {
                        //This player could have been removed. So, check existence.
                        p.port = port;
                        p.ipAddress = ipAddress;
                        //Save object array.
                        p.objPublish = objs;
                        // The stored position is what other senders' distance filter passes with
                        // this player to Utils.SqrDist.
                        p.x = iX;
                        p.y = iY;
                        p.z = iZ;

                        long start = System.currentTimeMillis();
                        //Update the player client send on time. This has latency added.
                        p.lastCommTimeMs = iSentOn;

                        //Log the message stats.
                        p.LogMsgStats(msgStats);

                        //Now update all players in the game room.
                        r.UpdateGameRoomStats();

                        //Now update laged and inactive players.
                        r.UpdateLaggedInactivePlayers();

                        long stop = System.currentTimeMillis();
                        long diff = stop - start;
                        this.wr(ip + ":" + port + ": Player maintenance took: " + diff + " ms");
                    } else {
                        p = null;
                        //The player could have been removed, so check it's existence again. The message chain dies out.
                        this.wr(ip + ":" + port + ": Message chain dying...");
                    }
                } else {
                    p = null;
                    //The player could have been removed, so check it's existence again. The message chain dies out.
                    this.wr(ip + ":" + port + ": Message chain dying...");
                }

                if (r != null && p != null) {

                    if (r.inactivePlayers.size() > 0) {
                        //Announce the first inactive player's removal to every player.
                        Player iap = r.inactivePlayers.get(0);
                        GameObjectWrapperDefault iapGow = new GameObjectWrapperDefault();
                        iapGow.SetPlayerId(iap.spawnId);
                        iapGow.SetMode(GameObjectWrapperDefault.GameObjectWrapperMode.DESTROY_INACTIVE_PLAYER_CHAR.ordinal());
                        iapGow.SetId(iap.id);
                        byte[] iapB = iapGow.Serialize();
                        byte[] newObjPublish = null;

                        //Just add it to the back.
                        Set<String> pks = r.players.keySet();
                        for (String pk : pks) {
                            Player roomPlayer = r.players.get(pk);

                            if (roomPlayer.objPublish == null) {
                                //The array is empty so just add it.
                                roomPlayer.objPublish = iapB;
                            } else {
                                //The array already has data so add it.
                                newObjPublish = new byte[roomPlayer.objPublish.length + iapB.length];
                                System.arraycopy(roomPlayer.objPublish, 0, newObjPublish, 0, roomPlayer.objPublish.length);
                                System.arraycopy(iapB, 0, newObjPublish, roomPlayer.objPublish.length, iapB.length);
                                roomPlayer.objPublish = newObjPublish;
                            }
                        }
                    }

                    this.wr(ip + ":" + port + ": ServerVersion: " + this.version);
                    this.wr(ip + ":" + port + ": ClientVersion: " + version);
                    this.wr(ip + ":" + port + ": SpawnId/PlayerId: " + p.spawnId);
                    this.wr(ip + ":" + port + ": Object Id: " + p.id);
                    this.wr(ip + ":" + port + ": SentOn: " + iSentOn);
                    this.wr(ip + ":" + port + ": ReceivedOn: " + recvOn);
                    this.wr(ip + ":" + port + ": In SpawnId/PlayerId: " + playerId);
                    this.wr(ip + ":" + port + ": In X,Y,Z: " + iX + ", " + iY + ", " + iZ);
                    this.wr(ip + ":" + port + ": Serialized Objects Length: " + objs.length);
                    this.wr(ip + ":" + port + ": Serialized Object Count: " + (objs.length / this.gowStatic.GetTotalLength()));

                    Player tp;
                    byte[] msgId;
                    byte[] msgVer;
                    byte[] data;
                    byte[] tpIp;
                    byte[] sentOn;
                    byte[] gameObjArr;
                    int totalLen;
                    // Packing buffer: blocks for several targets are appended here and sent
                    // together; dataOutUsed is the fill level and dataOutStart the offset of the
                    // block being written.
                    byte[] dataOut = new byte[MAX_OUT_BUFFER_LENGTH];
                    int dataOutUsed = 0; //Amount of data available in the out buffer.
                    int dataOutStart = 0; //The start offset for the current block.
                    DatagramPacket sendPacket;
                    // cnt counts blocks in the current buffer for logging; prevTp remembers the
                    // last eligible target for the final flush.
                    int cnt = 0;
                    Player prevTp = null;

                    for (String key : r.players.keySet()) {
                        tp = r.players.get(key);

                        if (tp != null && tp.spawnId != p.spawnId && tp.objPublish != null) {
                            //Add only if the sending player does not match the current client, and the target player has game objects to SendTo.
                            prevTp = tp;

                            // With the limit on, a target whose squared distance from the reported
                            // position exceeds 1,000,000 is skipped; a target 1200 units away
                            // gives 1,440,000.
                            if (OBJ_PUBLISH_L2_DIST_LIMIT_ON && Utils.SqrDist(iX, iY, iZ, tp) > OBJ_PUBLISH_L2_DIST_MAX_SQR) {
                                this.wr(ip + ":" + port + ": Skipping msg to source player: " + tp.spawnId
                                        + " from " + p.spawnId + " too distant.");
                                continue;
                            }

                            msgId = new byte[]{Converter.toByte(Eds3ServerMode.SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2.ordinal())[3]};
                            msgVer = this.version.getBytes("ASCII");
                            sentOn = Converter.toByte(System.currentTimeMillis());
                            data = Converter.toByte(tp.spawnId);
                            //Pad the IP to a fixed serialized length.
                            String tpIpText = tp.ip;
                            tpIp = tpIpText.getBytes("ASCII");

                            // Padding runs only when the address bytes are fewer than
                            // IP_SER_LENGTH and passes the shortfall as the count; an address of
                            // 32 bytes or more is sent as it is.
                            if (tpIp.length < IP_SER_LENGTH) {
                                tpIpText = Utils.PadRight(tpIpText, (IP_SER_LENGTH - tpIpText.length()));
                                tpIp = tpIpText.getBytes("ASCII");
                            }
                            gameObjArr = tp.objPublish;
                            byte[] tlen = Converter.toByte(gameObjArr.length);

                            this.wr("===================tpIpLen: " + tpIp.length + " tobjsLen: " + gameObjArr.length + " SpawnId/PlayerId: " + tp.spawnId);

                            // Block layout: id byte, version, send time, target spawn id, padded
                            // address, object length, objects.
                            totalLen = msgId.length + msgVer.length + sentOn.length + data.length + tpIp.length + gameObjArr.length + tlen.length;

                            // Example: with 100-byte objects and a block of 9,350 bytes, the
                            // overflow is 350, ceil(350/100) = 4 objects are cut, and the block
                            // shrinks by 400 to 8,950, which fits an empty buffer.
                            if (totalLen > dataOut.length) {
                                //A publication too long for one packet keeps only the objects that fit.
                                int diffCnt = (int)Math.ceil((float)(totalLen - dataOut.length) / this.gowStatic.GetTotalLength());
                                gameObjArr = Arrays.copyOf(gameObjArr, gameObjArr.length - (diffCnt * this.gowStatic.GetTotalLength()));
                                tlen = Converter.toByte(gameObjArr.length);
                                totalLen = msgId.length + msgVer.length + sentOn.length + data.length + tpIp.length + gameObjArr.length + tlen.length;
                            }

                            // When the block would overflow the current buffer, the filled part is
                            // sent first and a fresh buffer starts, so this block is then written
                            // at offset 0.
                            if (dataOutUsed + totalLen > dataOut.length) {
                                //Send the old publication.
                                this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2 msg for SpawnId/PlayerId: " + tp.spawnId
                                        + " FrameCount: " + cnt + " to " + p.spawnId);

                                if (this.commH != null) {
                                    // Only the first dataOutUsed bytes are sent, so a replacement
                                    // array from the hook must be at least that long.
                                    dataOut = this.commH.HandleObjPublication(dataOut, dataOutUsed, this);
                                }

                                //Do diconnect here if the client is ready.
                                if (tp != null && tp.isInactive) {
                                    this.wr(ip + ":" + port + ": Dropping player " + tp.spawnId + " with IP: " + tp.ip + " and ID: " + tp.id + ".");
                                    r.players.remove(tp.ip);
                                    this.players.remove(tp.ip);
                                    if (r.inactivePlayers.contains(tp)) {
                                        r.inactivePlayers.remove(tp);
                                    }
                                    if (r.lagPlayers.contains(tp)) {
                                        r.lagPlayers.remove(tp);
                                    }

                                    if (!r.freeSpawns.contains(tp.spawnId)) {
                                        r.freeSpawns.add(tp.spawnId);
                                    }
                                }

                                //Send write
                                sendPacket = new DatagramPacket(dataOut, dataOutUsed, ipAddress, port);
                                this.NetworkWriteCallBack(sendPacket);
                                sendPacket = null;

                                //Reset values and data if there is more data to send.
                                dataOut = new byte[MAX_OUT_BUFFER_LENGTH];
                                dataOutStart = 0;
                                dataOutUsed = 0;
                                cnt = 0;
                            }

                            //Keep adding it to the current block.
                            dataOutStart = dataOutUsed;
                            dataOutUsed += totalLen;

                            System.arraycopy(msgId, 0, dataOut, dataOutStart, msgId.length);
                            System.arraycopy(msgVer, 0, dataOut, dataOutStart + msgId.length, msgVer.length);
                            System.arraycopy(sentOn, 0, dataOut, dataOutStart + msgId.length + msgVer.length, sentOn.length);
                            System.arraycopy(data, 0, dataOut, dataOutStart + msgId.length + msgVer.length + sentOn.length, data.length);
                            System.arraycopy(tpIp, 0, dataOut, dataOutStart + msgId.length + msgVer.length + sentOn.length + data.length, tpIp.length);
                            System.arraycopy(tlen, 0, dataOut, dataOutStart + msgId.length + msgVer.length + sentOn.length + data.length + tpIp.length, tlen.length);
                            System.arraycopy(gameObjArr, 0, dataOut, dataOutStart + msgId.length + msgVer.length + sentOn.length + data.length + tpIp.length + tlen.length, gameObjArr.length);
                            cnt++;

                        } else if (tp == null) {
                            this.wr(ip + ":" + port + ": Skipping msg to player no player entry found.");
                        } else if (tp.spawnId == p.spawnId) {
                            this.wr(ip + ":" + port + ": Skipping msg to source player: " + tp.spawnId + ", " + p.spawnId);
                        } else if (tp.objPublish == null) {
                            this.wr(ip + ":" + port + ": Skipping msg to player no objects array to publish.");
                        }
                    }

                    // Anything left in the buffer goes out as the last packet; when no target
                    // qualified, dataOutUsed is 0 and nothing is sent.
                    if (dataOutUsed > 0) {
                        //Send the remaining data.
                        if (prevTp != null) {
                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2 msg for SpawnId/PlayerId: " + prevTp.spawnId + " to " + p.spawnId);
                        } else {
                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_REQUESTED_OBJ_PUBLISH_L2 msg");
                        }

                        if (this.commH != null) {
                            dataOut = this.commH.HandleObjPublication(dataOut, dataOutUsed, this);
                        }

                        //Do diconnect here if the client is ready.
                        if (prevTp != null && prevTp.isInactive) {
                            this.wr(ip + ":" + port + ": Dropping player " + prevTp.spawnId + " with IP: " + prevTp.ip + " and ID: " + prevTp.id + ".");
                            r.players.remove(prevTp.ip);
                            this.players.remove(prevTp.ip);
                            if (r.inactivePlayers.contains(prevTp)) {
                                r.inactivePlayers.remove(prevTp);
                            }
                            if (r.lagPlayers.contains(prevTp)) {
                                r.lagPlayers.remove(prevTp);
                            }

                            if (!r.freeSpawns.contains(prevTp.spawnId)) {
                                r.freeSpawns.add(prevTp.spawnId);
                            }
                        }

                        //Send write
                        sendPacket = new DatagramPacket(dataOut, dataOutUsed, ipAddress, port);
                        this.NetworkWriteCallBack(sendPacket);

                        //Reset values and data.
                        dataOut = new byte[MAX_OUT_BUFFER_LENGTH];
                        dataOutStart = 0;
                        dataOutUsed = 0;
                    }

                    // As in level 1, the hook's extra game packet follows the relays.
                    if (this.commH != null) {
                        byte[] lb = this.commH.HandleProcessServerGame(System.currentTimeMillis(), this);

                        if (lb != null && lb.length > 0) {
                            this.wr(ip + ":" + port + ": Sending HandleProcessServerGame msg");

                            sendPacket = new DatagramPacket(lb, lb.length, ipAddress, port);
                            this.NetworkWriteCallBack(sendPacket);
                            sendPacket = null;
                        }
                    }

                    //======================================================================//
                    //The server controls if a player should be switching modes.
                    //===================================================================//
                    if (SERVER_DRIVEN_MODE_ON) {
                        // Same closing set-mode command as in the level 1 handler.
                        byte bSetModeCmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                        byte bSendToMode;

                        if (closeAllClients) {
                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                            bSendToMode = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];
                        } else {
                            this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to WAITING");
                            bSendToMode = Converter.toByte(Eds3Client.Eds3ClientMode.WAITING.ordinal())[3];
                        }

                        dataOut = new byte[]{bSetModeCmd, bSendToMode};
                        sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);

                        //Send write
                        this.NetworkWriteCallBack(sendPacket);
                    }
                    //The client controls if it should be switching modes.
                    else if (closeAllClients) {
                        byte bSetModeCmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                        byte bSendToMode;

                        //==================CLOSE ALL CLIENTS======================//
                        //check if we should stop all clients.
                        bSendToMode = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];

                        dataOut = new byte[]{bSetModeCmd, bSendToMode};
                        this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                        sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                        //Send write
                        this.NetworkWriteCallBack(sendPacket);
                    }
                    //==============END CLOSE ALL CLIENTS================//
                } else {
                    // Unknown sender: the client is told to drop.
                    byte[] dataOut;
                    byte cmd = Converter.toByte(Eds3ServerMode.SERVER_SEND_SET_MODE_CMD.ordinal())[3];
                    byte opt1 = Converter.toByte(Eds3Client.Eds3ClientMode.CLIENT_SEND_REQUEST_DROP_CLIENT.ordinal())[3];

                    dataOut = new byte[]{cmd, opt1};//To drop.
                    this.wr(ip + ":" + port + ": Sending SERVER_SEND_SET_MODE_CMD msg to CLIENT_SEND_REQUEST_DROP_CLIENT");
                    DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, ipAddress, port);
                    //Send write
                    this.NetworkWriteCallBack(sendPacket);
                }

            } else {
                //Pass the situation back to the server if there is one.
                if (this.commH != null) {
                    // Unrecognized ids go to the hook with the whole receive buffer, whose bytes
                    // past the received length are zeros.
                    this.commH.HandleProcessModeUnknown(dataIn, this);
                }
            }
        } catch (Exception e) {
            // Any exception ends handling of this packet; it is logged unless shutdown has begun,
            // when socket errors are expected.
            if (!this.shuttingDown) {
                this.wr(e.getMessage());
                this.PrintStackTrace(e.getStackTrace());
            }
        }
    }

    /**
     * Counts and sends one datagram on the listening socket, or returns without sending once
     * shutdown begins; NetworkReadCallBack already holds this lock when it calls here, and Java
     * monitors are reentrant.
     */
    public synchronized void NetworkWriteCallBack(DatagramPacket sendPacket) {
        this.wr("");
        this.wr("");
        this.wr("NetworkWriteCallBack");
        try {
            int tlen = sendPacket.getLength();
            this.wr("DataOutLen: " + tlen + " TLen: " + tlen);

            if (this.shuttingDown || serverSocket.isClosed()) {
                return;
            }

            this.totalDataOut += tlen;
            this.totalMsgsOut++;
            // Send errors are logged and swallowed, so one failed reply does not stop a handler's
            // later replies.
            serverSocket.send(sendPacket);
        } catch (Exception e) {
            this.wr(e.getMessage());
            this.PrintStackTrace(e.getStackTrace());
        }
    }

    /**
     * Turning debug on here enables console output from wr, but a log file exists only if debug
     * was on at construction.
     */
    public void SetDebugOn(boolean b) {
        this.debugOn = b;
    }
}
