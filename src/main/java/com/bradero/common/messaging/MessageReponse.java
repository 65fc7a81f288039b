package com.bradero.common.messaging;

/**
 * For each message that is sent, there exists exactly one {@code MessageResponse}. The message provider that executed
 * the previous sending command has to ensure that it passes the {@code MessageReponse} on to the consumer that is
 * responsible for the message reception. The consumer uses this {@code MessageReponse} to give feedback to the
 * originator of this message.
 * 
 *
 */
public interface MessageReponse extends MessageSender {

	/**
	 * Send a reply to the sender of this message
	 * 
	 * @param message
	 */
	void reply(Message message);

	/**
	 * Inform the sender that this message could not be consumed because of the given {@code exception}.
	 * 
	 * @param exception
	 */
	void fail(Exception exception);

	/**
	 * Acknowledge the reception for this message to the originator of the message.
	 */
	void ack();

}
