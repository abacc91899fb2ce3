/*
 * Game loop contract: start at a time, update with time and delta, expose state bytes.
 */
package com.jalbelor.Eds3;

public interface ServerGame {
	public void Start(long t);
	public void Update(long t, long dt);
	public byte[] GetState();
};
