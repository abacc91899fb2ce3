/*
 * Runnable that hands one outgoing packet to the client's NetworkWriteCallBack. It applies the
 * same global error counting as the read callback.
 */
package com.jalbelor.Eds3;

import java.net.DatagramPacket;

public class RunClientWriteCallBack implements Runnable {
	private Eds3Client cli = null;
	private DatagramPacket sendPacket = null;
	
	public RunClientWriteCallBack(final DatagramPacket packet, Eds3Client client) {
		this.cli = client;
		this.sendPacket = packet;
	};
	
	@Override
	public void run() {
		try {
			this.cli.NetworkWriteCallBack(this.sendPacket);
		} catch (Exception e) {
			//Only report if not still trying to shut down here...
			if (this.cli != null && this.cli.IsShuttingDown() == false) {
				// The count is logged before it is incremented, and the client stops once the
				// count exceeds MAX_GLOBAL_ERRORS. Nothing is reported while the client is
				// shutting down.
				this.cli.wr("Globel exception encountered " + this.cli.GetGlobalErrorCount() + " found out of " + Eds3Client.MAX_GLOBAL_ERRORS);
				this.cli.SetGlobalErrorCount(this.cli.GetGlobalErrorCount() + 1);
				if (this.cli.GetGlobalErrorCount() > Eds3Client.MAX_GLOBAL_ERRORS) {
					this.cli.Stop();
				};
				this.cli.wr(e.getMessage());
				this.cli.PrintStackTrace(e.getStackTrace());
			};
		};
	};
};
