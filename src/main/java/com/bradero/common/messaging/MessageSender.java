/*
 * Declares a sender whose send call returns a Future of the resulting Message.
 */
package com.bradero.common.messaging;

import java.util.concurrent.Future;

/**
 * Message sender
 * 
 *
 */
public interface MessageSender {

	Future<Message> send(Message message);

}
