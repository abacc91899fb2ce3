/*
 * Runnable that captures a socket, endpoint and client so the client's ProcessCurrentMode can run
 * on another thread. Exceptions are not caught here.
 */
package com.jalbelor.Eds3;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class RunClientProcessCurrentModeCallBack implements Runnable {
	private DatagramSocket clientSocket = null;
	private InetSocketAddress endPoint = null;
	private Eds3Client cli = null;
	
	public RunClientProcessCurrentModeCallBack(DatagramSocket csocket, InetSocketAddress addr, Eds3Client client) {
		this.clientSocket = csocket;
		this.endPoint = addr;
		this.cli = client;
	};
	
	@Override
	public void run() {
		this.cli.ProcessCurrentMode(this.clientSocket, this.endPoint);
	};
};
