package com.bradero.common.messaging;

/**
 * Message consumer
 * 
 *
 */
public interface MessageConsumer {

	/**
	 * Consume a message and send back a result using the response {@code reponse}
	 * 
	 * @param message
	 * @param reponse
	 */
	void consume(Message message, MessageReponse reponse);

}
