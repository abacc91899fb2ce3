package com.jalbelor.Eds3;

import com.jalbelor.Eds3.unity.GameObjectWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Utility class.
 * 
 */
public class Utils {
	/**
	 * Small float value used as zero.
	 */
	public static float ZERO = 0.0001f;	
	/**
	 * Logging on or off.
	 */
	public static boolean LOGGING_ON = true;
	/**
	 * Verbose mode on or off.
	 */
	public static boolean VERBOSE = false;
	/**
	 * Debug out handler.
	 */
	public static HandleDebugOut HANDLE_DEBUG_OUT = null;
	/**
	 * Write to the debug out handler if set, otherwise to the console.
	 * @param s The string to write.
	 */
	public static void wr(String s) {
		// A null message is logged as an empty line rather than throwing.
		if(s == null) { s = ""; }
		if(LOGGING_ON) { 
			if(HANDLE_DEBUG_OUT != null) {
				HANDLE_DEBUG_OUT.wr(s);
			}
			else {
				// The console is flushed on every call so each line shows up at once.
				System.out.println(s);
				System.out.flush();
			}
		}
	}
	/**
	 * Pad a string with n spaces on the right.
	 * @param s The string to pad.
	 * @param n The number of spaces to add.
	 * @return The final padded string.
	 */
	public static String PadRight(String s, int n) {
		String ret = s;
		// Exactly n spaces are added whatever the length of s, so PadRight("ab", 3) gives "ab   ".
		// An n of zero or less returns s unchanged.
		for(int i=0; i<n; i++) { ret += " "; }		
		return ret;			
	}
	/**
	 * Pad a string with n spaces on the left.
	 * @param s The string to pad.
	 * @param n The number of spaces to add.
	 * @return The final padded string.
	 */
	public static String PadLeft(String s, int n) {
		String ret = s;
		for(int i=0; i<n; i++) { ret = " "+ret; }		
		return ret;	
	}
	
	/**
	 * Get the square distance between two points.
	 * @param p1 Point one.
	 * @param p2 Point two.
	 * @return The squared distance between p1 and p2.
	 */			
	public static double SqrDist(GameObjectWrapper p1, Player p2) {
		// Skips the square root, so compare the result against a squared range, e.g. 25 for a
		// range of 5.
		double deltaX = p1.GetX() - p2.x;
		double deltaY = p1.GetY() - p2.y;
		double deltaZ = p1.GetZ() - p2.z;
		return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
	}		
	/**
	 * Get the square distance between two points.
	 * @param x The x coordinate of point one.
	 * @param y The y coordinate of point one.
	 * @param z The z coordinate of point one.
	 * @param p2 Point two.
	 * @return The squared distance between point one and p2.
	 */			
	public static double SqrDist(double x, double y, double z, Player p2) {
		double deltaX = x - p2.x;
		double deltaY = y - p2.y;
		double deltaZ = z - p2.z;
		return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
	}
	/**
	 * Get the distance between two points.
	 * @param p1 Point one.
	 * @param p2 Point two.
	 * @return The distance between p1 and p2.
	 */			
	public static double Dist(GameObjectWrapper p1, Player p2) {
		double deltaX = p1.GetX() - p2.x;
		double deltaY = p1.GetY() - p2.y;
		double deltaZ = p1.GetZ() - p2.z;
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
	}		
	/**
	 * Get the distance between two points.
	 * @param x The x coordinate of point one.
	 * @param y The y coordinate of point one.
	 * @param z The z coordinate of point one.
	 * @param p2 Point two.
	 * @return The distance between point one and p2.
	 */			
	public static double Dist(double x, double y, double z, Player p2) {
		double deltaX = x - p2.x;
		double deltaY = y - p2.y;
		double deltaZ = z - p2.z;
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
	}	
	/**
	 * Peel a sub array off from a source array.
	 * @param b The source array.
	 * @param start The starting point to copy from.
	 * @param len The length of the array to copy.
	 * @return The resulting byte array.
	 */
	public static byte[] PeelByteArray(final byte[] b, final int start, final int len) {
		byte[] nb = new byte[len];
		// start + len must lie within b, or System.arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(b, start, nb, 0, len);
		return nb;
	}	
	/**
	 * Get an offset array for an array of byte arrays. The returned array has one extra position to hold the total length of the binary object.
	 * @param p The array of byte arrays.
	 * @return The offset array.
	 */
	public static int[] GetOffsets(byte[][] p) {
		// Lengths {3, 5, 2} give {0, 3, 8, 10}. The last slot is the total. An empty input gives
		// {0}.
		int[] ret = new int[p.length + 1];
		int off = 0;
		int len = p.length;
		for(int i=0; i<len; i++) {
			ret[i] = off;				
			off += p[i].length;
		}			
		ret[ret.length - 1] = off;		
		return ret;
	}	
	/**
	 * Get a list containing the lengths of a list of byte arrays.
	 * @param p The array of byte arrays.
	 * @return The length array.
	 */
	public static int[] GetLengths(byte[][] p) {
		int[] ret = new int[p.length];
		int len = p.length;
		for(int i=0; i<len; i++) {
			ret[i] = p[i].length;
		}
		return ret;
	}
	/**
	 * Get a random position index into an arraylist.
	 * @param list An arraylist.
	 * @return A position index within the arraylist.
	 */
	public static int GetRandomIndex(ArrayList list) {
		int len = list.size();
		// Math.random() is in [0, 1), so the result runs from 0 to size - 1. An empty list returns
		// 0, so check the size first.
		return (int)(Math.random() * len);
	}
	/**
	 * Get a random key value from a hashtable.
	 * @param ht The hashtable to search for a key.
	 * @return A random key value from the hashtable.
	 */
	public static int GetRandomKey(Hashtable ht) {
		// The table must be non-empty and keyed by Integer, or the array index or the cast throws.
		return (Integer)ht.keySet().toArray()[(int)(Math.random() * ht.keySet().size())];
	}
}
