/*
 * Runs NxtWebsocketJettyClient against a local echo server whose printed output goes to
 * serverOutput, where the tests check the request headers and the lengths received. Statuses,
 * received messages and senders are gathered in thread-safe collections, because client threads
 * fill them while the test thread reads them. The tests cover opening, sending and echo, large
 * messages, an invalid URI, a server that is down, unparsable text, ping failure, and reconnect
 * after the server returns.
 */
package com.bradero.common.messaging.nxt.jetty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.common.messaging.Messaging;
import com.bradero.common.messaging.internal.nxt.dto.json.MessageToJsonConverter;
import com.bradero.common.messaging.nxt.NxtBackoffStrategy;
import com.bradero.common.messaging.nxt.NxtMessageSender;
import com.bradero.common.messaging.nxt.NxtWebsocketConfiguration;
import com.bradero.common.messaging.nxt.NxtWebsocketStatus;
import com.bradero.common.messaging.nxt.dto.NxtMessage;
import com.bradero.common.messaging.stubs.StandInMessagingServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NxtWebsocketJettyClientTest {

    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    /**
     * Port 0 takes a free port on the first start, and the server keeps it, so the restart in the
     * reconnect test listens on the same URL. A null keystore gives plain ws, and the PrintStream
     * flushes on each println.
     */
    private final StandInMessagingServer server = new StandInMessagingServer(0, null, null, new PrintStream(serverOutput, true));
    private final NxtWebsocketJettyClient client = new NxtWebsocketJettyClient();
    /**
     * CopyOnWriteArrayList lets streams over statuses run while client threads add to it.
     */
    private final List<NxtWebsocketStatus> statuses = new CopyOnWriteArrayList<>();
    private final BlockingQueue<NxtMessage> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<NxtMessageSender> senders = new LinkedBlockingQueue<>();
    private String url;

    @Before
    public void setUp() throws Exception {
        url = server.start().toString();
        client.setMessageConsumer(received::add);
        client.setMessageSenderListener(senders::add);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests already call close, so this second close must be tolerated.
        client.close();
        server.stop();
    }

    private NxtWebsocketConfiguration config(String url) {
        // Each call builds a fresh configuration with the same credentials, and all statuses go to
        // the shared list.
        return new NxtWebsocketConfiguration(url).setUser("user-1").setPassword("secret").setClientId("client-1")
                .setWebsocketStatusHandler(statuses::add);
    }

    @Test
    public void connectsSendsReceivesAndCloses() throws Exception {
        client.open(config(url)).get(10, TimeUnit.SECONDS);

        // Waits until a status with code 10 appears before taking the sender.
        await(() -> hasStatus(10));
        NxtMessageSender sender = senders.poll(5, TimeUnit.SECONDS);
        // The first send's future must complete with a status of code 20. The second send is not
        // awaited, yet the echoes must still arrive in order, "one" then "two".
        assertEquals(20, sender.send(message("one")).get(5, TimeUnit.SECONDS).getCode());
        sender.send(message("two"));
        assertArrayEquals(body("one"), received.poll(5, TimeUnit.SECONDS).body());
        assertArrayEquals(body("two"), received.poll(5, TimeUnit.SECONDS).body());
        // The server prints three request headers, so this proves the client sent the user, the
        // client id and the format json.
        assertTrue(serverOutput.toString().contains("BRADERO_MESSAGING_USER=user-1 BRADERO_MESSAGING_CLIENT_ID=client-1 BRADERO_MESSAGING_FORMAT=json"));

        client.close();
        assertFalse(client.isOpen());
        // the close callback of the closed session comes late; it must leave no thread behind
        new NxtWebsocketJettyAdapter(client, config(url), new CompletableFuture<>()).onWebSocketClose(1000, "Client close websocket.");
        assertTrue(client.getCurrentExecutorServiceProtocolMap().isEmpty());
    }

    @Test
    public void messageOverOneFrameReachesTheServerWhole() throws Exception {
        client.open(config(url)).get(10, TimeUnit.SECONDS);
        NxtMessage large = new NxtMessage(new byte[100_000]);
        // Uses the same converter to get the expected length: 100,000 zero bytes become 133,336
        // Base64 characters plus the field text. The server logs that length only if it received
        // the message whole.
        int jsonLength = new MessageToJsonConverter().convert(large).length();

        senders.poll(5, TimeUnit.SECONDS).send(large);

        await(() -> serverOutput.toString().contains("Received text message of length " + jsonLength));
    }

    @Test
    public void invalidUriFailsTheOpen() throws Exception {
        // The space is not allowed in a URI, so the open must fail and status 5005 must be
        // reported.
        CompletableFuture<Messaging> open = client.open(config("ws://invalid uri"));

        try {
            open.get(10, TimeUnit.SECONDS);
            fail("open must fail");
        } catch (ExecutionException expected) {
            assertTrue(hasStatus(5005));
        }
    }

    @Test
    public void openWithoutReconnectFailsAndStopsWhileTheServerIsDown() throws Exception {
        // The server is stopped before open, and without automatic reconnect the open must fail.
        server.stop();

        try {
            client.open(config(url)).get(10, TimeUnit.SECONDS);
            fail("open must fail");
        } catch (ExecutionException expected) {
            // only the connect executor is left, the client's worker executor is stopped
            await(() -> client.getCurrentExecutorServiceProtocolMap().size() == 1);
        }
    }

    @Test
    public void receivedTextThatIsNotJsonIsReportedAndNotConsumed() throws Exception {
        CompletableFuture<Messaging> open = new CompletableFuture<>();
        client.open(config(url)).get(10, TimeUnit.SECONDS);

        // Feeds text straight to a fresh adapter on the same client, bypassing the network.
        new NxtWebsocketJettyAdapter(client, config(url), open).onWebSocketText("not json");

        // Text that isn't JSON gives status 5003, and no message reaches the consumer.
        assertTrue(hasStatus(5003));
        assertTrue(received.isEmpty());
    }

    @Test
    public void pingerReportsClosedSessionAndEnds() throws Exception {
        // A 50 ms ping interval lets the client notice the stopped server quickly.
        client.open(config(url).setPingIntervalInMs(50)).get(10, TimeUnit.SECONDS);

        server.stop();

        await(() -> hasStatus(5007));
        // The extra half second shows that 5007 is reported once and the pinger then ends, instead
        // of reporting on every interval.
        Thread.sleep(500);
        assertEquals(1, statuses.stream().filter(status -> status.getCode() == 5007).count());
    }

    @Test
    public void reconnectsAfterTheServerComesBackAndNotAfterClose() throws Exception {
        // A constant one-second backoff during the 2.5 s outage allows several failed attempts
        // before the restart, and the 100 ms ping notices the outage quickly.
        client.open(config(url).setBackoffStrategy(NxtBackoffStrategy.CONST_1SECOND).setPingIntervalInMs(100)).get(10, TimeUnit.SECONDS);
        assertNotNull(senders.poll(5, TimeUnit.SECONDS));

        server.stop();
        Thread.sleep(2500);
        // Restarts on the port kept from the first start.
        server.start();

        NxtMessageSender sender = senders.poll(10, TimeUnit.SECONDS);
        assertNotNull(sender);
        // At least one status in the range 1000 to 4999 must appear, along with status 5010.
        assertTrue(statuses.stream().anyMatch(status -> 1000 <= status.getCode() && status.getCode() < 5000));
        assertTrue(hasStatus(5010));
        sender.send(message("again"));
        assertArrayEquals(body("again"), received.poll(5, TimeUnit.SECONDS).body());

        // After close, no 5010 may appear within two seconds, showing that reconnecting stops.
        client.close();
        int statusCount = statuses.size();
        Thread.sleep(2000);
        assertFalse(statuses.subList(statusCount, statuses.size()).stream().anyMatch(status -> status.getCode() == 5010));
        // The number of "Connection from" occurrences equals the number of split pieces minus one;
        // two means the first connect and one reconnect.
        assertEquals(2, serverOutput.toString().split("Connection from").length - 1);
    }

    private boolean hasStatus(int code) {
        return statuses.stream().anyMatch(status -> status.getCode() == code);
    }

    /**
     * Checks up to 100 times at 100 ms, about 10 s, then asserts once more so that a timeout fails
     * the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static NxtMessage message(String text) {
        return new NxtMessage(body(text));
    }

    /**
     * UTF-8 is used both to build the bodies sent and to build the bodies compared.
     */
    static byte[] body(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
