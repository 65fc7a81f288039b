/*
 * Ready-made lambdas for consumers, sender listeners and status handlers that either do nothing or
 * print their argument.
 */
package com.bradero.common.messaging.internal.nxt;

import com.bradero.common.messaging.nxt.NxtMessageConsumer;
import com.bradero.common.messaging.nxt.NxtMessageSenderListener;
import com.bradero.common.messaging.nxt.NxtWebsocketStatusHandler;

public class NxtWebsocketUtils {

	public static final NxtMessageConsumer noopConsumer = msg -> { // no operation
	};

	public static final NxtMessageConsumer printToStdoutConsumer = msg -> System.out.println(msg);

	public static final NxtMessageSenderListener noopSetter = sender -> { // no operation
	};

	public static final NxtMessageSenderListener printToStdoutSetter = msg -> System.out.println(msg);

	/**
	 * Prints each status's string form to standard error, followed by a newline character.
	 */
	public static final NxtWebsocketStatusHandler printToStderrErrorHandler = error -> System.err.printf("%s\n", error);

}
