/*
 * Connects a client to the WebSocket URL given as the first argument, sends each line of standard
 * input as a UTF-8 message body, and prints each received body and each status. The client hands
 * out its sender through a listener instead of returning it from open, so the sender is kept in an
 * AtomicReference that the reading loop reads on every line. The finally block closes the client
 * whether input ends or an exception escapes.
 */
package com.bradero.common.messaging.example;

import com.bradero.common.messaging.nxt.NxtMessageSender;
import com.bradero.common.messaging.nxt.NxtWebsocketConfiguration;
import com.bradero.common.messaging.nxt.NxtWebsocketStatusHandlerChainBuilder;
import com.bradero.common.messaging.nxt.dto.NxtMessage;
import com.bradero.common.messaging.nxt.jetty.NxtWebsocketJettyClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A caller's part: opens a connection to the URL given as argument, sends each line of standard input and prints what
 * comes back, until the end of input.
 */
public class EchoExample {

    public static void main(String[] args) throws Exception {
        NxtWebsocketJettyClient client = new NxtWebsocketJettyClient();
        // An AtomicReference is used because the listener is called from the client's threads.
        // With automatic reconnect it can be set again with a new sender for each connection, and
        // reading it once per line picks up the latest one.
        AtomicReference<NxtMessageSender> sender = new AtomicReference<>();
        client.setMessageSenderListener(sender::set);
        client.setMessageConsumer(message -> System.out.println("Received: " + new String(message.body(), StandardCharsets.UTF_8)));

        NxtWebsocketConfiguration config = new NxtWebsocketConfiguration(args[0])
                .setUser("example-user")
                .setPassword("example-password")
                .setClientId("example-client")
                .enableAutomaticReconnect()
                .setWebsocketStatusHandler(NxtWebsocketStatusHandlerChainBuilder.create()
                        .withAnyHandler(status -> System.out.println("Status: " + status))
                        .build());
        try {
            // Blocks until the open future completes; a failed open throws here and skips the
            // reading loop.
            client.open(config).get();

            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = input.readLine()) != null) {
                // Sending is asynchronous and its future is not waited on, so a failure is only
                // printed and the loop goes on with the next line.
                sender.get().send(new NxtMessage(line.getBytes(StandardCharsets.UTF_8)))
                        .exceptionally(error -> {
                            System.out.println("Send failed: " + error);
                            return null;
                        });
            }
        } finally {
            client.close();
        }
    }
}
