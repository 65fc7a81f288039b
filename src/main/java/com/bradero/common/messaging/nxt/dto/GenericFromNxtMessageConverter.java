/*
 * Defines a converter that turns an NxtMessage into a value of type TO.
 */
package com.bradero.common.messaging.nxt.dto;

import java.io.IOException;

public interface GenericFromNxtMessageConverter<TO> {
	public TO convert(NxtMessage nxtMessage) throws IOException;
}
