/*
 * Runnable that hands one outgoing packet to the server's NetworkWriteCallBack. Any exception
 * escapes run() uncaught.
 */
package com.jalbelor.Eds3;

import java.net.DatagramPacket;

public class RunServerWriteCallBack implements Runnable {
	private Eds3Server svr = null;
	private DatagramPacket sendPacket = null;
	
	public RunServerWriteCallBack(final DatagramPacket packet, Eds3Server server) {
		this.svr = server;
		this.sendPacket = packet;
	};
	
	@Override
	public void run() {
		this.svr.NetworkWriteCallBack(this.sendPacket);
	};
};
