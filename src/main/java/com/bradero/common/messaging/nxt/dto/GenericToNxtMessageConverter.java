/*
 * Defines a converter that turns a value of type FROM into an NxtMessage.
 */
package com.bradero.common.messaging.nxt.dto;

import java.io.IOException;

public interface GenericToNxtMessageConverter<FROM> {
	public NxtMessage convert(FROM from) throws IOException;
}
