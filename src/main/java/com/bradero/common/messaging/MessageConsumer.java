package com.bradero.common.messaging;

/**
 * Message consumer
 * 
 *
 */
public interface MessageConsumer {

	/**
	 * Consume a message and send back a result using the response {@code response}
	 * 
	 * @param message
	 * @param response
	 */
	void consume(Message message, MessageReponse response);

}
