/*
 * Checks the byte-level layer: Converter round trips for each primitive type in both byte orders,
 * wrapper equality in both directions, and a manager's serializing and deserializing of its player
 * and network objects. The manager test also shows that only objects added with true become
 * records, and that the player record is counted among them.
 */
package com.jalbelor.Eds3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbelor.Eds3.unity.GameObjectManagerDefault;
import com.jalbelor.Eds3.unity.GameObjectWrapper;
import com.jalbelor.Eds3.unity.GameObjectWrapperDefault;

import org.junit.jupiter.api.Test;

public class SerializationTest {

    @Test
    public void ConverterRoundTripsEachTypeInBothByteOrders() {
        for (boolean reverse : new boolean[] { false, true }) {
            // Zero, sign changes, mixed bytes and both extremes, for each type and each byte
            // order.
            for (int v : new int[] { 0, 1, -1, 255, 0x12345678, Integer.MIN_VALUE, Integer.MAX_VALUE }) {
                assertEquals(v, Converter.toInt(Converter.toByte(v, reverse), reverse));
            }
            for (short v : new short[] { 0, -1, 255, -32768, 32767 }) {
                assertEquals(v, Converter.toShort(Converter.toByte(v, reverse), reverse));
            }
            for (long v : new long[] { 0L, -1L, 1L << 40, -123456789012L, Long.MIN_VALUE, Long.MAX_VALUE }) {
                assertEquals(v, Converter.toLong(Converter.toByte(v, reverse), reverse));
            }
            for (char v : new char[] { 'a', '\u00ff', '\uffff', '\u1234' }) {
                assertEquals(v, Converter.toChar(Converter.toByte(v, reverse), reverse));
            }
            for (float v : new float[] { 0f, -1.5f, 3.25e10f, -Float.MAX_VALUE }) {
                assertEquals(v, Converter.toFloat(Converter.toByte(v, reverse), reverse));
            }
            for (double v : new double[] { 0d, -2.75d, 1e300d, -Double.MIN_VALUE }) {
                assertEquals(v, Converter.toDouble(Converter.toByte(v, reverse), reverse));
            }
        }
        // The default order puts the most significant byte first. Reverse puts it last.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, Converter.toByte(0x12345678));
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Converter.toByte(0x12345678, true));

        // Reading leaves the caller's bytes as they were, so each read of the same buffer sees them.
        byte[] buf = Converter.toByte(-2L);
        assertEquals(-2L, Converter.toLong(buf));
        // toInt and toShort read the leading bytes of the longer buffer. -2L's leading bytes are
        // all 0xFF, so they read as -1.
        assertEquals(-1, Converter.toInt(buf));
        assertEquals((short) -1, Converter.toShort(buf));
        assertArrayEquals(Converter.toByte(-2L), buf);
    }

    private static GameObjectWrapperDefault Wrapper(int id) {
        GameObjectWrapperDefault g = new GameObjectWrapperDefault(true, 4);
        g.SetId(id);
        g.SetX(5f);
        g.SetRotW(-0.5f);
        g.SetVelY(12.25f);
        g.SetMode(GameObjectWrapperDefault.Mode2Int(GameObjectWrapperDefault.GameObjectWrapperMode.UPDATE_POS));
        g.SetTypeId(9);
        return g;
    }

    @Test
    public void WrapperEqualsComparesEachFloatBothWays() {
        GameObjectWrapperDefault a = Wrapper(42);
        // The copy constructor gives a wrapper that must compare equal in both directions.
        GameObjectWrapperDefault same = new GameObjectWrapperDefault(a);
        assertTrue(a.Equals(same));
        assertTrue(same.Equals(a));

        GameObjectWrapperDefault b = new GameObjectWrapperDefault(a);
        b.SetX(100f);
        assertFalse(a.Equals(b));
        assertFalse(b.Equals(a));

        GameObjectWrapperDefault c = new GameObjectWrapperDefault(a);
        // A change of 1 in one velocity component makes the two wrappers unequal both ways.
        c.SetVelY(a.GetVelY() - 1f);
        assertFalse(a.Equals(c));
        assertFalse(c.Equals(a));
    }

    @Test
    public void ManagerRoundTripsThePlayerAndTheNetworkObjects() {
        GameObjectManagerDefault sent = new GameObjectManagerDefault();
        GameObjectWrapperDefault player = Wrapper(1);
        player.SetIsPlayerCharacter(true);
        sent.SetPlayerChar(player);
        for (int i = 2; i < 6; i++) {
            GameObjectWrapperDefault g = Wrapper(i);
            g.SetZ(i * 1.5f);
            sent.AddGameObject(g, true);
        }
        // Added with false, so it is not a network object and yields no record.
        sent.AddGameObject(Wrapper(99), false);

        byte[] records = sent.SerializeNetworkGameObjects();
        // Four network objects plus the player record give 5 records.
        assertEquals(5 * GameObjectWrapperDefault.TOTAL_LENGTH, records.length);

        GameObjectManagerDefault got = new GameObjectManagerDefault();
        got.DeserializeNetworkGameObjects(records);
        assertTrue(player.Equals(got.GetPlayerChar()));
        assertEquals(sent.GetNetworkGameObjects().keySet(), got.GetNetworkGameObjects().keySet());
        assertTrue(got.NetworkGameObjectsEquals(sent));
        for (GameObjectWrapper g : sent.GetNetworkGameObjects().values()) {
            assertEquals(g.GetZ(), got.GetNetworkGameObjects().get(g.GetId()).GetZ());
        }
        // Deserialized records fill only the network objects, never the plain game objects.
        assertTrue(got.GetGameObjects().isEmpty());

        // A manager holding more objects than the one it is compared with is not equal to it.
        assertFalse(sent.GameObjectsEquals(got));
        // With id 7 added, sent holds one network object more than got, so the two no longer
        // compare equal.
        sent.AddGameObject(Wrapper(7), true);
        assertFalse(sent.NetworkGameObjectsEquals(got));
    }
}
