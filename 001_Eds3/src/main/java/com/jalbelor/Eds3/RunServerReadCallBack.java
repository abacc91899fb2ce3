/*
 * Runnable that hands one received packet to the server's NetworkReadCallBack. Any exception
 * escapes run() uncaught.
 */
package com.jalbelor.Eds3;

import java.net.DatagramPacket;

public class RunServerReadCallBack implements Runnable {
	private Eds3Server svr = null;
	private DatagramPacket receivePacket = null;
	
	public RunServerReadCallBack(final DatagramPacket packet, Eds3Server server) {
		this.svr = server;
		this.receivePacket = packet;
	};
	
	@Override
	public void run() {
		this.svr.NetworkReadCallBack(this.receivePacket);
	};
};
