/*
 * Factory whose single method builds a Messaging instance or throws MessagingException.
 */
package com.bradero.common.messaging;

public interface MessagingFactory {

	Messaging create() throws MessagingException;

}
