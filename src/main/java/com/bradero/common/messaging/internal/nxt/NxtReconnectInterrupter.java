package com.bradero.common.messaging.internal.nxt;

/**
 * Reconnect interrupter to interrupt the reconnect loop.
 * 
 *
 */
public class NxtReconnectInterrupter {

	private volatile boolean isInterrupted = false;

	/**
	 * Once set, the flag stays set; this class offers no way to clear it.
	 */
	public void interrupt() {
		this.isInterrupted = true;
	}

	public boolean isInterrupted() {
		return this.isInterrupted;
	}


}
