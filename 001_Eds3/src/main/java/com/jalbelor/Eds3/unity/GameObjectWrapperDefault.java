/*
 * Holds one scene object's network-synchronised state (position, rotation, velocity, ids, mode,
 * type) and converts it to and from a fixed-size byte record. The byte layout is described by
 * static length and offset tables that all instances share; Serialize, Deserialize and Equals each
 * read the static serialization mode on every call and take the L1 branch (no velocity) or the L2
 * branch (with velocity). Serialize stamps the current time into the record, and Deserialize
 * overwrites every wire field from a received buffer. The mode travels as an int through the
 * matching Mode2Int/Int2Mode tables. When the client's mock mode is on, construction fills the
 * fields with random or zero test data.
 */
package com.jalbelor.Eds3.unity;

import com.jalbelor.Eds3.Converter;
import com.jalbelor.Eds3.Eds3Client;
import com.jalbelor.Eds3.Utils;

/**
 * The method named Equals with a capital E does not override Object.equals, and hashCode is not
 * overridden either, so hash-based collections treat two wrappers as different objects even when
 * Equals returns true.
 */
public class GameObjectWrapperDefault implements GameObjectWrapper {
    // Action a wrapper carries with its state; stored on the wire as an int.
    public static enum GameObjectWrapperMode {
        UPDATE, CREATE, DESTROY, NONE, ERROR, SPECIAL_1, SPECIAL_2, SPECIAL_3, SPECIAL_4, SPECIAL_5, SPECIAL_6, SPECIAL_7, SPECIAL_8, SPECIAL_9, SPECIAL_10, ACTIVATE, DEACTIVATE, UPDATE_POS, UPDATE_ROT, UPDATE_VEL, IGNORE, DESTROY_INACTIVE_PLAYER_CHAR
    }

    /**
     * Selects the wire layout: L1 carries position, rotation, ids, mode, type and timestamp; L2
     * also carries the three velocity components between rotation and the ids.
     */
    public static enum GameObjectWrapperSerMode {
        L1, L2
    }

    /**
     * Read at class initialization to choose the three layout tables below, and read again by
     * Serialize, Deserialize and Equals on every call.
     */
    public static GameObjectWrapperSerMode OBJ_SER_MODE = GameObjectWrapperSerMode.L2;
    /**
     * Byte width of each serialized field in wire order; every float and int takes 4 bytes and the
     * trailing timestamp long takes 8. L1 has 12 entries and L2 has 15, which covers 3 position, 4
     * rotation, 3 velocity, id, player id, mode, type and timestamp.
     */
    public static int[] BINARY_LENGTHS = (OBJ_SER_MODE == GameObjectWrapperSerMode.L1) ?
            new int[] {
                    4, 4, 4, 
                    4, 4, 4, 4, 
                    4, 
                    4, 4, 4, 
                    8
            } :
            new int[] {
                    4, 4, 4, 
                    4, 4, 4, 4, 
                    4, 4, 4, 
                    4, 
                    4, 4, 4,
                    8
            };
    /**
     * Start offset of each field. Each entry is the previous offset plus the previous length, and
     * one extra trailing entry marks the end of the record. For L2: rotation W ends at 24+4=28
     * where velocity X begins, the timestamp starts at 56, and 56+8=64 is the final entry. The
     * serializer indexes only the first 12 (L1) or 15 (L2) entries.
     */
    public static int[] BINARY_OFFSETS = (OBJ_SER_MODE == GameObjectWrapperSerMode.L1) ?
            new int[] {
                    0, 4, 8, 
                    12, 16, 20, 24, 
                    28, 
                    32, 36, 40, 
                    44, 
                    52
            } :
            new int[] {
                    0, 4, 8, 
                    12, 16, 20, 24, 
                    28, 32, 36, 
                    40, 
                    44, 48, 52, 
                    56,
                    64
            };
    /**
     * Size of the buffer Serialize allocates; it equals the last offset entry (52 for L1, 64 for
     * L2).
     */
    public static int TOTAL_LENGTH = (OBJ_SER_MODE == GameObjectWrapperSerMode.L1) ? 52 : 64;

    // Global switch to enable random data generation (dev use)
    public static boolean GEN_RANDOM_ATTRS = true;
    /**
     * Position floats, each encoded as 4 bytes at offsets 0, 4 and 8 in both layouts.
     */
    private float x = 0;
    private float y = 0;
    private float z = 0;
    /**
     * Four rotation components, written in X, Y, Z, W order at offsets 12 through 24.
     */
    private float rotX = 0;
    private float rotY = 0;
    private float rotZ = 0;
    private float rotW = 0;
    /**
     * Velocity is written, read and compared only under L2; under L1 it stays local and keeps
     * whatever value it already had.
     */
    private float velX = 0;
    private float velY = 0;
    private float velZ = 0;
    /**
     * Held as the enum but exposed through GetMode/SetMode as its int code, so every value that
     * crosses the interface passes through Mode2Int or Int2Mode.
     */
    private GameObjectWrapperMode mode = GameObjectWrapperMode.NONE;
    private int id;
    /**
     * Set to -1 by the constructors that take no player id.
     */
    private int playerId;
    /**
     * This flag and isPlayerCharacter are neither serialized nor compared in Equals; only the copy
     * constructor carries them over to another wrapper.
     */
    private boolean isNetworkObject;
    private boolean isPlayerCharacter;
    /**
     * Milliseconds value written by Serialize just before encoding, and replaced by the sender's
     * value on Deserialize.
     */
    private long lastSerTimeStamp;
    /**
     * Left at the int default 0 by the constructors unless mock mode fills it.
     */
    private int typeId;

    /**
     * Produces a local, non-network wrapper with no player (-1) and mode NONE, whose id is its own
     * hash code.
     */
    public GameObjectWrapperDefault() {
        // A wrapper around objects inside scenes of Unity verses. Meant to mirror actual
        // game objects' states throughout the network. And used to ensure changes to
        // objects of a scene are consistent across all devices.

        // Use the object's hash code as its ID on creation.
        this.id = this.hashCode();
        this.playerId = -1;
        this.isNetworkObject = false;
        this.isPlayerCharacter = false;
        // Mode is already NONE from the field initializer. PopulateAttrs runs after it and may
        // replace it with a random code in mock mode.
        this.mode = GameObjectWrapperMode.NONE;

        // If in mock mode, gives the wrapped object some
        // initialized data.
        this.PopulateAttrs();
    }

    /**
     * Same defaults as the no-argument constructor, except that the caller decides whether the
     * object is networked.
     */
    public GameObjectWrapperDefault(boolean isNetObj) {
        // A wrapper around objects inside scenes of Unity verses. Meant to mirror actual
        // game objects' states throughout the network. And used to ensure changes to
        // objects of a scene are consistent across all devices.

        // Use the object's hash code as its ID on creation.
        this.isNetworkObject = isNetObj;
        this.isPlayerCharacter = false;
        this.id = this.hashCode();
        this.playerId = -1;
        this.mode = GameObjectWrapperMode.NONE;

        // If in mock mode, gives the wrapped object some
        // initialized data.
        this.PopulateAttrs();
    }

    /**
     * Adds an owning player id to the networked flag; the object is still not marked as a player
     * character.
     */
    public GameObjectWrapperDefault(boolean isNetObj, int pId) {
        // A wrapper around objects inside scenes of Unity verses. Meant to mirror actual
        // game objects' states throughout the network. And used to ensure changes to
        // objects of a scene are consistent across all devices.

        // Use the object's hash code as its ID on creation.
        this.isNetworkObject = isNetObj;
        this.isPlayerCharacter = false;
        this.id = this.hashCode();
        this.playerId = pId;
        this.mode = GameObjectWrapperMode.NONE;

        // If in mock mode, gives the wrapped object some
        // initialized data.
        this.PopulateAttrs();
    }

    /**
     * Sets all three identity flags at once: networked, owning player and player character.
     */
    public GameObjectWrapperDefault(boolean isNetObj, int pId, boolean isPcObj) {
        // A wrapper around objects inside scenes of Unity verses. Meant to mirror actual
        // game objects' states throughout the network. And used to ensure changes to
        // objects of a scene are consistent across all devices.

        // Use the object's hash code as its ID on creation.
        this.isNetworkObject = isNetObj;
        this.isPlayerCharacter = isPcObj;
        this.id = this.hashCode();
        this.playerId = pId;
        this.mode = GameObjectWrapperMode.NONE;

        // If in mock mode, gives the wrapped object some
        // initialized data.
        this.PopulateAttrs();
    }

    /**
     * Copies every field that the interface exposes, including the id and the last serialization
     * time, so the copy keeps the source's identity rather than taking a new hash code.
     * PopulateAttrs is not called, so mock mode never randomizes a copy.
     */
    public GameObjectWrapperDefault(GameObjectWrapper gow) {
        // A constructor used when cloning another object. Assigning values from
        // that object.

        this.SetX(gow.GetX());
        this.SetY(gow.GetY());
        this.SetZ(gow.GetZ());
        this.SetId(gow.GetId());
        // Mode travels as its int code and is mapped back through Int2Mode, so a source reporting
        // an unknown code becomes ERROR here.
        this.SetMode(gow.GetMode());
        this.SetRotW(gow.GetRotW());
        this.SetRotX(gow.GetRotX());
        this.SetRotY(gow.GetRotY());
        this.SetRotZ(gow.GetRotZ());
        this.SetTypeId(gow.GetTypeId());
        this.SetVelX(gow.GetVelX());
        this.SetVelY(gow.GetVelY());
        this.SetVelZ(gow.GetVelZ());
        this.SetPlayerId(gow.GetPlayerId());
        this.SetIsNetworkObject(gow.GetIsNetworkObject());
        this.SetIsPlayerCharacter(gow.GetIsPlayerCharacter());
        // The timestamp is copied as is; Serialize on the copy will replace it with the current
        // time.
        this.SetLastSerTimeStamp(gow.GetLastSerTimeStamp());
    }

    /**
     * The six accessors from here to SetTotalLength read and write static fields, so a change made
     * through any one instance applies to every wrapper.
     */
    @Override
    public GameObjectWrapperSerMode GetObjSerMode() {
        return GameObjectWrapperDefault.OBJ_SER_MODE;
    }

    @Override
    public void SetObjSerMode(GameObjectWrapperSerMode osm) {
        // Changing the mode here does not rebuild the lengths, offsets or total length that were
        // chosen at class initialization. Those must be set to the matching layout through their
        // own setters, or Serialize will index tables built for the other layout.
        GameObjectWrapperDefault.OBJ_SER_MODE = osm;
    }

    @Override
    public int[] GetBinaryLengths() {
        return GameObjectWrapperDefault.BINARY_LENGTHS;
    }

    @Override
    public void SetBinaryLengths(int[] bl) {
        // Serialize and Deserialize index this array by fixed positions up to 11 (L1) or 14 (L2),
        // so a replacement array needs at least that many entries in the same field order.
        GameObjectWrapperDefault.BINARY_LENGTHS = bl;
    }

    @Override
    public int[] GetBinaryOffsets() {
        return GameObjectWrapperDefault.BINARY_OFFSETS;
    }

    @Override
    public void SetBinaryOffsets(int[] bo) {
        // Offsets must keep the same field order as the lengths array and fit inside the total
        // length, because Serialize copies each field into a buffer of exactly that size.
        GameObjectWrapperDefault.BINARY_OFFSETS = bo;
    }

    @Override
    public int GetTotalLength() {
        return GameObjectWrapperDefault.TOTAL_LENGTH;
    }

    @Override
    public void SetTotalLength(int len) {
        // Sets the size of every buffer that Serialize allocates afterwards.
        GameObjectWrapperDefault.TOTAL_LENGTH = len;
    }

    @Override
    public long GetLastSerTimeStamp() {
        return this.lastSerTimeStamp;
    }

    @Override
    public void SetLastSerTimeStamp(long l) {
        // Set by Serialize and Deserialize; setting it directly only matters for the copy
        // constructor or until the next serialization.
        this.lastSerTimeStamp = l;
    }

    @Override
    public boolean GetIsNetworkObject() {
        return this.isNetworkObject;
    }

    @Override
    public void SetIsNetworkObject(boolean isNo) {
        this.isNetworkObject = isNo;
    }

    @Override
    public int GetMode() {
        // Returns the wire code, for example UPDATE_POS gives 17.
        return Mode2Int(this.mode);
    }

    @Override
    public void SetMode(int m) {
        // Any code outside 0 to 21 is stored as ERROR, so GetMode then returns 4 rather than the
        // value that was passed.
        this.mode = Int2Mode(m);
    }

    @Override
    public int GetPlayerId() {
        return this.playerId;
    }

    @Override
    public void SetPlayerId(int p) {
        this.playerId = p;
    }

    @Override
    public float GetX() {
        return x;
    }

    @Override
    public void SetX(float inX) {
        this.x = inX;
    }

    @Override
    public float GetY() {
        return y;
    }

    @Override
    public void SetY(float inY) {
        this.y = inY;
    }

    @Override
    public float GetZ() {
        return z;
    }

    @Override
    public void SetZ(float inZ) {
        this.z = inZ;
    }

    @Override
    public float GetRotX() {
        return this.rotX;
    }

    @Override
    public void SetRotX(float inX) {
        this.rotX = inX;
    }

    @Override
    public float GetRotY() {
        return this.rotY;
    }

    @Override
    public void SetRotY(float inY) {
        this.rotY = inY;
    }

    @Override
    public float GetRotZ() {
        return this.rotZ;
    }

    @Override
    public void SetRotZ(float inZ) {
        this.rotZ = inZ;
    }

    @Override
    public float GetRotW() {
        return this.rotW;
    }

    @Override
    public void SetRotW(float inW) {
        this.rotW = inW;
    }

    @Override
    public float GetVelX() {
        return velX;
    }

    @Override
    public void SetVelX(float velX) {
        this.velX = velX;
    }

    @Override
    public float GetVelY() {
        return velY;
    }

    @Override
    public void SetVelY(float velY) {
        this.velY = velY;
    }

    @Override
    public float GetVelZ() {
        return velZ;
    }

    @Override
    public void SetVelZ(float velZ) {
        this.velZ = velZ;
    }

    @Override
    public boolean GetIsPlayerCharacter() {
        return this.isPlayerCharacter;
    }

    @Override
    public void SetIsPlayerCharacter(boolean ipc) {
        this.isPlayerCharacter = ipc;
    }

    @Override
    public int GetId() {
        return id;
    }

    @Override
    public void SetId(int inId) {
        this.id = inId;
    }

    @Override
    public int GetTypeId() {
        return typeId;
    }

    @Override
    public void SetTypeId(int inTypeId) {
        this.typeId = inTypeId;
    }

    /**
     * Has no effect unless the client's mock mode is on. It is public, so a caller can rerun it to
     * refill an existing wrapper.
     */
    public void PopulateAttrs() {
        // In mock mode, fills the wrapped variables with random
        // values, or with zeroes when random generation is off.
        if (Eds3Client.MOCK_MODE_ON) {
            if (GameObjectWrapperDefault.GEN_RANDOM_ATTRS == true) {
                // Math.random() is in [0, 1), so each position coordinate falls in [0, 32767).
                this.SetX((float) (Math.random() * Short.MAX_VALUE));
                this.SetY((float) (Math.random() * Short.MAX_VALUE));
                this.SetZ((float) (Math.random() * Short.MAX_VALUE));
                // Rotation and velocity components are each drawn from [0, 360).
                this.SetRotX((float) (Math.random() * 360));
                this.SetRotY((float) (Math.random() * 360));
                this.SetRotZ((float) (Math.random() * 360));
                this.SetRotW((float) (Math.random() * 360));
                this.SetVelX((float) (Math.random() * 360));
                this.SetVelY((float) (Math.random() * 360));
                this.SetVelZ((float) (Math.random() * 360));
                // Truncating random()*3 gives 0, 1 or 2, so random mock objects only start as
                // UPDATE, CREATE or DESTROY.
                this.SetMode((int) (Math.random() * 3));
                // Random type ids fall in 0 to 9.
                this.SetTypeId((int) (Math.random() * 10));
            }
            else {
                this.SetX(0);
                this.SetY(0);
                this.SetZ(0);
                this.SetRotX(0);
                this.SetRotY(0);
                this.SetRotZ(0);
                this.SetRotW(0);
                this.SetVelX(0);
                this.SetVelY(0);
                this.SetVelZ(0);
                // Zeroed objects get mode NONE (code 3), not the code 0 that would mean UPDATE.
                this.SetMode(GameObjectWrapperDefault.Mode2Int(GameObjectWrapperMode.NONE));
                this.SetTypeId(0);
            }
        }
    }

    @Override
    public byte[] Serialize() {
        // The buffer size comes from the static total length, not from the branch chosen below, so
        // the tables and the mode must agree.
        byte[] ret = new byte[GameObjectWrapperDefault.TOTAL_LENGTH];
        // Taken before any field is encoded, so the timestamp written into the record is this
        // call's time, and the wrapper keeps it afterwards.
        this.lastSerTimeStamp = System.currentTimeMillis();

        // Each branch converts every field with Converter.toByte and then copies it into its slot
        // using the matching entry of the offset and length tables.
        if (OBJ_SER_MODE == GameObjectWrapperDefault.GameObjectWrapperSerMode.L1) {
            byte[] bX = Converter.toByte(this.GetX());
            byte[] bY = Converter.toByte(this.GetY());
            byte[] bZ = Converter.toByte(this.GetZ());
            byte[] bRotX = Converter.toByte(this.GetRotX());
            byte[] bRotY = Converter.toByte(this.GetRotY());
            byte[] bRotZ = Converter.toByte(this.GetRotZ());
            byte[] bRotW = Converter.toByte(this.GetRotW());
            byte[] bNid = Converter.toByte(this.GetId());
            byte[] bPid = Converter.toByte(this.GetPlayerId());
            byte[] bMode = Converter.toByte(this.GetMode());
            byte[] bType = Converter.toByte(this.GetTypeId());
            byte[] bLser = Converter.toByte(this.GetLastSerTimeStamp());

            // Table index 0 is x; indexes run in the same order as the byte variables above, so
            // reordering these copies without reordering the tables would misplace fields.
            System.arraycopy(bX, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[0], GameObjectWrapperDefault.BINARY_LENGTHS[0]);
            System.arraycopy(bY, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[1], GameObjectWrapperDefault.BINARY_LENGTHS[1]);
            System.arraycopy(bZ, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[2], GameObjectWrapperDefault.BINARY_LENGTHS[2]);
            System.arraycopy(bRotX, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[3], GameObjectWrapperDefault.BINARY_LENGTHS[3]);
            System.arraycopy(bRotY, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[4], GameObjectWrapperDefault.BINARY_LENGTHS[4]);
            System.arraycopy(bRotZ, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[5], GameObjectWrapperDefault.BINARY_LENGTHS[5]);
            System.arraycopy(bRotW, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[6], GameObjectWrapperDefault.BINARY_LENGTHS[6]);
            // Under L1 the id sits at table index 7 (offset 28), directly after the rotation.
            System.arraycopy(bNid, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[7], GameObjectWrapperDefault.BINARY_LENGTHS[7]);
            System.arraycopy(bPid, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[8], GameObjectWrapperDefault.BINARY_LENGTHS[8]);
            System.arraycopy(bMode, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[9], GameObjectWrapperDefault.BINARY_LENGTHS[9]);
            System.arraycopy(bType, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[10], GameObjectWrapperDefault.BINARY_LENGTHS[10]);
            System.arraycopy(bLser, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[11], GameObjectWrapperDefault.BINARY_LENGTHS[11]);
        }
        else {
            byte[] bX = Converter.toByte(this.GetX());
            byte[] bY = Converter.toByte(this.GetY());
            byte[] bZ = Converter.toByte(this.GetZ());
            byte[] bRotX = Converter.toByte(this.GetRotX());
            byte[] bRotY = Converter.toByte(this.GetRotY());
            byte[] bRotZ = Converter.toByte(this.GetRotZ());
            byte[] bRotW = Converter.toByte(this.GetRotW());
            byte[] bVelX = Converter.toByte(this.GetVelX());
            byte[] bVelY = Converter.toByte(this.GetVelY());
            byte[] bVelZ = Converter.toByte(this.GetVelZ());
            byte[] bNid = Converter.toByte(this.GetId());
            byte[] bPid = Converter.toByte(this.GetPlayerId());
            byte[] bMode = Converter.toByte(this.GetMode());
            byte[] bType = Converter.toByte(this.GetTypeId());
            byte[] bLser = Converter.toByte(this.GetLastSerTimeStamp());

            System.arraycopy(bX, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[0], GameObjectWrapperDefault.BINARY_LENGTHS[0]);
            System.arraycopy(bY, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[1], GameObjectWrapperDefault.BINARY_LENGTHS[1]);
            System.arraycopy(bZ, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[2], GameObjectWrapperDefault.BINARY_LENGTHS[2]);
            System.arraycopy(bRotX, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[3], GameObjectWrapperDefault.BINARY_LENGTHS[3]);
            System.arraycopy(bRotY, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[4], GameObjectWrapperDefault.BINARY_LENGTHS[4]);
            System.arraycopy(bRotZ, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[5], GameObjectWrapperDefault.BINARY_LENGTHS[5]);
            System.arraycopy(bRotW, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[6], GameObjectWrapperDefault.BINARY_LENGTHS[6]);
            // Under L2 the three velocity fields take indexes 7 to 9 (offsets 28 to 36), which
            // moves the id to index 10 (offset 40) and the timestamp to index 14 (offset 56).
            System.arraycopy(bVelX, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[7], GameObjectWrapperDefault.BINARY_LENGTHS[7]);
            System.arraycopy(bVelY, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[8], GameObjectWrapperDefault.BINARY_LENGTHS[8]);
            System.arraycopy(bVelZ, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[9], GameObjectWrapperDefault.BINARY_LENGTHS[9]);
            System.arraycopy(bNid, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[10], GameObjectWrapperDefault.BINARY_LENGTHS[10]);
            System.arraycopy(bPid, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[11], GameObjectWrapperDefault.BINARY_LENGTHS[11]);
            System.arraycopy(bMode, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[12], GameObjectWrapperDefault.BINARY_LENGTHS[12]);
            System.arraycopy(bType, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[13], GameObjectWrapperDefault.BINARY_LENGTHS[13]);
            // The timestamp is the only 8-byte field, and it ends at byte 64, the full buffer.
            System.arraycopy(bLser, 0, ret, GameObjectWrapperDefault.BINARY_OFFSETS[14], GameObjectWrapperDefault.BINARY_LENGTHS[14]);

        }
        return ret;
    }

    @Override
    public void Deserialize(byte[] dIn) {
        if (OBJ_SER_MODE == GameObjectWrapperDefault.GameObjectWrapperSerMode.L1) {
            // For each field, the slice at that table index's offset and length is extracted and
            // then decoded below.
            byte[] bX = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[0], GameObjectWrapperDefault.BINARY_LENGTHS[0]);
            byte[] bY = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[1], GameObjectWrapperDefault.BINARY_LENGTHS[1]);
            byte[] bZ = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[2], GameObjectWrapperDefault.BINARY_LENGTHS[2]);
            byte[] bRotX = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[3], GameObjectWrapperDefault.BINARY_LENGTHS[3]);
            byte[] bRotY = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[4], GameObjectWrapperDefault.BINARY_LENGTHS[4]);
            byte[] bRotZ = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[5], GameObjectWrapperDefault.BINARY_LENGTHS[5]);
            byte[] bRotW = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[6], GameObjectWrapperDefault.BINARY_LENGTHS[6]);
            byte[] bNid = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[7], GameObjectWrapperDefault.BINARY_LENGTHS[7]);
            byte[] bPid = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[8], GameObjectWrapperDefault.BINARY_LENGTHS[8]);
            byte[] bMode = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[9], GameObjectWrapperDefault.BINARY_LENGTHS[9]);
            byte[] bType = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[10], GameObjectWrapperDefault.BINARY_LENGTHS[10]);
            byte[] bLser = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[11], GameObjectWrapperDefault.BINARY_LENGTHS[11]);

            this.SetX(Converter.toFloat(bX));
            this.SetY(Converter.toFloat(bY));
            this.SetZ(Converter.toFloat(bZ));
            this.SetRotX(Converter.toFloat(bRotX));
            this.SetRotY(Converter.toFloat(bRotY));
            this.SetRotZ(Converter.toFloat(bRotZ));
            this.SetRotW(Converter.toFloat(bRotW));
            // The id comes from the record, so after this the wrapper takes the sender's identity
            // in place of its own hash code.
            this.SetId(Converter.toInt(bNid));
            this.SetPlayerId(Converter.toInt(bPid));
            // Decoded through SetMode, so an unknown code arriving from the wire becomes ERROR.
            this.SetMode(Converter.toInt(bMode));
            this.SetTypeId(Converter.toInt(bType));
            // Replaces the local timestamp with the time at which the sender serialized the
            // record.
            this.SetLastSerTimeStamp(Converter.toLong(bLser));
        }
        else {
            byte[] bX = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[0], GameObjectWrapperDefault.BINARY_LENGTHS[0]);
            byte[] bY = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[1], GameObjectWrapperDefault.BINARY_LENGTHS[1]);
            byte[] bZ = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[2], GameObjectWrapperDefault.BINARY_LENGTHS[2]);
            byte[] bRotX = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[3], GameObjectWrapperDefault.BINARY_LENGTHS[3]);
            byte[] bRotY = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[4], GameObjectWrapperDefault.BINARY_LENGTHS[4]);
            byte[] bRotZ = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[5], GameObjectWrapperDefault.BINARY_LENGTHS[5]);
            byte[] bRotW = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[6], GameObjectWrapperDefault.BINARY_LENGTHS[6]);
            byte[] bVelX = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[7], GameObjectWrapperDefault.BINARY_LENGTHS[7]);
            byte[] bVelY = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[8], GameObjectWrapperDefault.BINARY_LENGTHS[8]);
            byte[] bVelZ = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[9], GameObjectWrapperDefault.BINARY_LENGTHS[9]);
            byte[] bNid = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[10], GameObjectWrapperDefault.BINARY_LENGTHS[10]);
            byte[] bPid = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[11], GameObjectWrapperDefault.BINARY_LENGTHS[11]);
            byte[] bMode = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[12], GameObjectWrapperDefault.BINARY_LENGTHS[12]);
            byte[] bType = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[13], GameObjectWrapperDefault.BINARY_LENGTHS[13]);
            byte[] bLser = Utils.PeelByteArray(dIn, GameObjectWrapperDefault.BINARY_OFFSETS[14], GameObjectWrapperDefault.BINARY_LENGTHS[14]);

            this.SetX(Converter.toFloat(bX));
            this.SetY(Converter.toFloat(bY));
            this.SetZ(Converter.toFloat(bZ));
            this.SetRotX(Converter.toFloat(bRotX));
            this.SetRotY(Converter.toFloat(bRotY));
            this.SetRotZ(Converter.toFloat(bRotZ));
            this.SetRotW(Converter.toFloat(bRotW));
            // Velocity is restored only in this L2 branch.
            this.SetVelX(Converter.toFloat(bVelX));
            this.SetVelY(Converter.toFloat(bVelY));
            this.SetVelZ(Converter.toFloat(bVelZ));
            this.SetId(Converter.toInt(bNid));
            this.SetPlayerId(Converter.toInt(bPid));
            this.SetMode(Converter.toInt(bMode));
            this.SetTypeId(Converter.toInt(bType));
            this.SetLastSerTimeStamp(Converter.toLong(bLser));
        }
    }

    @Override
    public boolean Equals(GameObjectWrapper gow) {
        // A null argument skips every check and returns false.
        if (gow != null) {
            if (Utils.VERBOSE) {
                Utils.wr("Comparing key " + gow.GetId() + " to " + this.GetId());
            }
            if (OBJ_SER_MODE == GameObjectWrapperDefault.GameObjectWrapperSerMode.L1) {
                // Under L1, velocity is left out of the comparison, so two wrappers that differ
                // only in velocity compare equal. Floats match when their difference is below
                // Utils.ZERO; a NaN difference fails that test, so a NaN field never matches.
                if (
                        gow.GetId() == this.GetId() &&
                                Math.abs(gow.GetX() - this.GetX()) < Utils.ZERO &&
                                Math.abs(gow.GetY() - this.GetY()) < Utils.ZERO &&
                                Math.abs(gow.GetZ() - this.GetZ()) < Utils.ZERO &&
                                Math.abs(gow.GetRotX() - this.GetRotX()) < Utils.ZERO &&
                                Math.abs(gow.GetRotY() - this.GetRotY()) < Utils.ZERO &&
                                Math.abs(gow.GetRotZ() - this.GetRotZ()) < Utils.ZERO &&
                                Math.abs(gow.GetRotW() - this.GetRotW()) < Utils.ZERO &&
                                gow.GetPlayerId() == this.GetPlayerId() &&
                                gow.GetMode() == this.GetMode() &&
                                gow.GetTypeId() == this.GetTypeId()
                ) {
                    return true;
                }
            }
            else {
                // Same as the L1 check plus the three velocity components. The timestamp and the
                // two identity flags are never compared, so a freshly serialized wrapper still
                // equals its earlier copy.
                if (
                        gow.GetId() == this.GetId() &&
                                Math.abs(gow.GetX() - this.GetX()) < Utils.ZERO &&
                                Math.abs(gow.GetY() - this.GetY()) < Utils.ZERO &&
                                Math.abs(gow.GetZ() - this.GetZ()) < Utils.ZERO &&
                                Math.abs(gow.GetRotX() - this.GetRotX()) < Utils.ZERO &&
                                Math.abs(gow.GetRotY() - this.GetRotY()) < Utils.ZERO &&
                                Math.abs(gow.GetRotZ() - this.GetRotZ()) < Utils.ZERO &&
                                Math.abs(gow.GetRotW() - this.GetRotW()) < Utils.ZERO &&
                                Math.abs(gow.GetVelX() - this.GetVelX()) < Utils.ZERO &&
                                Math.abs(gow.GetVelY() - this.GetVelY()) < Utils.ZERO &&
                                Math.abs(gow.GetVelZ() - this.GetVelZ()) < Utils.ZERO &&
                                gow.GetPlayerId() == this.GetPlayerId() &&
                                gow.GetMode() == this.GetMode() &&
                                gow.GetTypeId() == this.GetTypeId()
                ) {
                    return true;
                }
            }
        }
        // Reached on a null argument or on any mismatched field.
        return false;
    }

    /**
     * Codes follow the enum's declaration order from UPDATE = 0 to DESTROY_INACTIVE_PLAYER_CHAR =
     * 21. Any constant added to the enum needs a new line here and in Int2Mode, or it would be
     * sent as 4.
     */
    public static int Mode2Int(GameObjectWrapperMode m) {
        if (m == GameObjectWrapperMode.UPDATE)
            return 0;

        if (m == GameObjectWrapperMode.CREATE)
            return 1;

        if (m == GameObjectWrapperMode.DESTROY)
            return 2;

        if (m == GameObjectWrapperMode.NONE)
            return 3;

        if (m == GameObjectWrapperMode.ERROR)
            return 4;

        if (m == GameObjectWrapperMode.SPECIAL_1)
            return 5;

        if (m == GameObjectWrapperMode.SPECIAL_2)
            return 6;

        if (m == GameObjectWrapperMode.SPECIAL_3)
            return 7;

        if (m == GameObjectWrapperMode.SPECIAL_4)
            return 8;

        if (m == GameObjectWrapperMode.SPECIAL_5)
            return 9;

        if (m == GameObjectWrapperMode.SPECIAL_6)
            return 10;

        if (m == GameObjectWrapperMode.SPECIAL_7)
            return 11;

        if (m == GameObjectWrapperMode.SPECIAL_8)
            return 12;

        if (m == GameObjectWrapperMode.SPECIAL_9)
            return 13;

        if (m == GameObjectWrapperMode.SPECIAL_10)
            return 14;

        if (m == GameObjectWrapperMode.ACTIVATE)
            return 15;

        if (m == GameObjectWrapperMode.DEACTIVATE)
            return 16;

        if (m == GameObjectWrapperMode.UPDATE_POS)
            return 17;

        if (m == GameObjectWrapperMode.UPDATE_ROT)
            return 18;

        if (m == GameObjectWrapperMode.UPDATE_VEL)
            return 19;

        if (m == GameObjectWrapperMode.IGNORE)
            return 20;

        if (m == GameObjectWrapperMode.DESTROY_INACTIVE_PLAYER_CHAR)
            return 21;

        // Only a null argument reaches this line, since every constant is matched above, and it
        // maps to 4, the code for ERROR.
        return 4;
    }

    /**
     * Inverse of Mode2Int for codes 0 to 21: Int2Mode(Mode2Int(m)) == m for every non-null
     * constant.
     */
    public static GameObjectWrapperMode Int2Mode(int m) {
        if (m == 0)
            return GameObjectWrapperMode.UPDATE;

        if (m == 1)
            return GameObjectWrapperMode.CREATE;

        if (m == 2)
            return GameObjectWrapperMode.DESTROY;

        if (m == 3)
            return GameObjectWrapperMode.NONE;

        if (m == 4)
            return GameObjectWrapperMode.ERROR;

        if (m == 5)
            return GameObjectWrapperMode.SPECIAL_1;

        if (m == 6)
            return GameObjectWrapperMode.SPECIAL_2;

        if (m == 7)
            return GameObjectWrapperMode.SPECIAL_3;

        if (m == 8)
            return GameObjectWrapperMode.SPECIAL_4;

        if (m == 9)
            return GameObjectWrapperMode.SPECIAL_5;

        if (m == 10)
            return GameObjectWrapperMode.SPECIAL_6;

        if (m == 11)
            return GameObjectWrapperMode.SPECIAL_7;

        if (m == 12)
            return GameObjectWrapperMode.SPECIAL_8;

        if (m == 13)
            return GameObjectWrapperMode.SPECIAL_9;

        if (m == 14)
            return GameObjectWrapperMode.SPECIAL_10;

        if (m == 15)
            return GameObjectWrapperMode.ACTIVATE;

        if (m == 16)
            return GameObjectWrapperMode.DEACTIVATE;

        if (m == 17)
            return GameObjectWrapperMode.UPDATE_POS;

        if (m == 18)
            return GameObjectWrapperMode.UPDATE_ROT;

        if (m == 19)
            return GameObjectWrapperMode.UPDATE_VEL;

        if (m == 20)
            return GameObjectWrapperMode.IGNORE;

        if (m == 21)
            return GameObjectWrapperMode.DESTROY_INACTIVE_PLAYER_CHAR;

        // Negative or too-large codes, for example 25, become ERROR, which Mode2Int then sends as
        // 4, so the original number is not preserved.
        return GameObjectWrapperMode.ERROR;
    }

}
