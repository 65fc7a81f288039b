/*
 * A checked exception with no added state, declared by MessagingFactory.create.
 */
package com.bradero.common.messaging;

public class MessagingException extends Exception {

	private static final long serialVersionUID = -693800431758788906L;

}
