package com.bradero.common.messaging;

/**
 * Message to transfer
 * 
 *
 */
public interface Message {

	/**
	 * Returns the message payload as raw bytes; no encoding is fixed here.
	 */
	byte[] body();

}
