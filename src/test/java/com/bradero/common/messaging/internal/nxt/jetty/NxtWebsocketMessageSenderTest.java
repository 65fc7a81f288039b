/*
 * Checks that NxtWebsocketMessageSender reports a failed frame send through the future it returns,
 * both when the remote endpoint's future fails and when the call itself throws. Session and
 * RemoteEndpoint are dynamic proxies from NxtWebsocketPingRunnableTest.proxy, and each answers
 * every method with one fixed result.
 */
package com.bradero.common.messaging.internal.nxt.jetty;

import static com.bradero.common.messaging.internal.nxt.jetty.NxtWebsocketPingRunnableTest.proxy;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.common.messaging.internal.nxt.dto.json.MessageToJsonConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.Test;

public class NxtWebsocketMessageSenderTest {

	@Test
	public void failedOrThrowingFrameSendFailsTheReturnedFuture() throws Exception {
		CompletableFuture<Void> failedSend = new CompletableFuture<>();
		failedSend.completeExceptionally(new IOException("connection reset"));
		// Every method of the remote proxy returns the already failed future, so whichever send
		// method the sender uses, the cause is an IOException.
		assertSendFails(proxy(RemoteEndpoint.class, method -> failedSend), IOException.class);
		// Here the send call throws at once, and the test expects the exception to be turned into
		// an exceptional completion instead of escaping from send.
		assertSendFails(proxy(RemoteEndpoint.class, method -> {
			throw new IllegalStateException("blocking message pending");
		}), IllegalStateException.class);
	}

	private static void assertSendFails(RemoteEndpoint remote, Class<? extends Throwable> expectedCause) throws Exception {
		// Every Session method, getRemote among them, returns the given remote.
		Session session = proxy(Session.class, method -> remote);
		try {
			new NxtWebsocketMessageSender<>(session, new MessageToJsonConverter()).send(new NxtMessage(new byte[] { 1 }))
					.get(5, TimeUnit.SECONDS);
			fail("send must fail");
		} catch (ExecutionException expected) {
			// The ExecutionException wraps the failure, and its cause must have the expected type.
			assertTrue(expected.getCause().toString(), expectedCause.isInstance(expected.getCause()));
		}
	}
}
