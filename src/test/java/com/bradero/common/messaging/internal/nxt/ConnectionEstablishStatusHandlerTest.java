/*
 * Checks that ConnectionEstablishStatusHandler logs reconnect statuses as warnings only on some
 * attempts, and passes statuses on to a chained handler only after complete is called. Warnings
 * are caught by a dynamic-proxy Logger, and forwarded statuses are gathered in a list.
 */
package com.bradero.common.messaging.internal.nxt;

import static org.junit.Assert.assertEquals;

import com.bradero.common.messaging.nxt.NxtWebsocketStatus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

public class ConnectionEstablishStatusHandlerTest {

	private final List<String> warnings = new ArrayList<>();

	private final List<NxtWebsocketStatus> forwarded = new ArrayList<>();

	/**
	 * Each warning is built as key:value:code, so "3:100:5006" means entry key 3, entry value 100
	 * and reason code 5006. The expected logs show that the first field counts attempts.
	 */
	private final ConnectionEstablishStatusHandler handler = new ConnectionEstablishStatusHandler(3,
			(reason, entry) -> entry.getKey() + ":" + entry.getValue() + ":" + reason.getCode());

	{
		handler.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					if (method.getName().equals("warn")) {
						warnings.add((String) args[0]);
					}
					// The proxy returns false for boolean methods because a null result for a
					// primitive return type makes the proxy call throw NullPointerException. Every
					// other call gets null.
					return method.getReturnType() == boolean.class ? false : null;
				}));
		// The handler returned by andThen is dropped. The test still expects statuses to reach
		// forwarded through handler itself.
		handler.andThen(forwarded::add);
	}

	@Test
	public void logsFirstAndEveryNthAttemptAndForwardsOnlyAfterComplete() {
		for (int i = 0; i < 7; i++) {
			handler.accept(reconnect());
		}
		handler.accept(NxtWebsocketStatusConstants.SUCCESSFUL_CONNECT);

		// With 3 as the constructor argument, seven reconnects log attempts 1, 3 and 6: the first
		// attempt, then every multiple of 3. The connect status sent before complete is neither
		// logged nor passed on.
		assertEquals(Arrays.asList("1:100:5006", "3:100:5006", "6:100:5006"), warnings);
		assertEquals(0, forwarded.size());

		ConnectionEstablishStatusHandler.complete(handler);
		handler.accept(NxtWebsocketStatusConstants.SUCCESSFUL_CONNECT);

		assertEquals(Arrays.asList(NxtWebsocketStatusConstants.SUCCESSFUL_CONNECT), forwarded);
	}

	@Test
	public void restartCountsAttemptsFromOneAgain() {
		handler.accept(reconnect());
		handler.accept(reconnect());
		// A restart before complete keeps counting: the trace logs 1, skips 2, then logs 3. Only
		// the restart after complete starts again at 1.
		ConnectionEstablishStatusHandler.restart(handler);
		handler.accept(reconnect());
		ConnectionEstablishStatusHandler.complete(handler);
		ConnectionEstablishStatusHandler.restart(handler);
		handler.accept(reconnect());

		assertEquals(Arrays.asList("1:100:5006", "3:100:5006", "1:100:5006"), warnings);
	}

	private static NxtWebsocketStatus reconnect() {
		return ConnectionEstablishStatusHandler.createReconnectStatus(100, NxtWebsocketStatusConstants.ERROR_5006_CONNECT_FAIL);
	}
}
