/*
 * Checks that the ping runnable, given a session whose remote throws on every call, stops after
 * the configured number of missed pings and reports one status with code 5000. Also holds the
 * proxy helper that other tests in this package use.
 */
package com.bradero.common.messaging.internal.nxt.jetty;

import static org.junit.Assert.assertEquals;

import com.bradero.common.messaging.nxt.NxtWebsocketStatus;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.Test;

public class NxtWebsocketPingRunnableTest {

	@Test
	public void consecutiveFailedPingsUpToTheLimitReportMissingPingAndEnd() {
		AtomicInteger pings = new AtomicInteger();
		RemoteEndpoint failingRemote = proxy(RemoteEndpoint.class, method -> {
			pings.incrementAndGet();
			throw new IOException("no pong");
		});
		Session session = proxy(Session.class, method -> failingRemote);
		List<NxtWebsocketStatus> statuses = new ArrayList<>();

		// The status handler is held in an AtomicReference and adds each status to the list.
		NxtWebsocketPingRunnable pinger = new NxtWebsocketPingRunnable(new AtomicReference<>(statuses::add));
		pinger.setPingIntervalInMs(1);
		pinger.setMissingPingLimitBeforeThrowException(3);
		pinger.setSession(session);
		// run executes on the test thread and must return by itself. The 1 ms interval keeps the
		// three tries short.
		pinger.run();

		// Each call to the remote proxy counts, so exactly three calls match the limit of 3 and
		// only one status is reported.
		assertEquals(3, pings.get());
		assertEquals(1, statuses.size());
		assertEquals(5000, statuses.get(0).getCode());
	}

	interface Answer {
		Object answer(String method) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer.answer(method.getName()));
	}
}
