/*
 * STAND-IN: this is not the real messaging server, which can't be had here. It is a small echo server on Jetty that lets
 * NxtWebsocketJettyClient connect, send and receive: no authentication, no routing.
 */
package com.bradero.common.messaging.stubs;

import java.io.PrintStream;
import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Listens on loopback, accepts WebSocket upgrades on {@link #PATH}, prints the client's headers and sends every text
 * message back to the connection that sent it. Serves wss:// when given a keystore.
 */
public class StandInMessagingServer {

    public static final String PATH = "/messaging";

    private static final int MAX_TEXT_MESSAGE_SIZE = 16 * 1024 * 1024;

    private static final String[] PRINTED_HEADERS = { "BRADERO_MESSAGING_USER", "BRADERO_MESSAGING_CLIENT_ID", "BRADERO_MESSAGING_FORMAT" };

    private final String keystorePath;
    private final String keystorePassword;
    private final PrintStream out;
    private int port;
    private Server server;

    /**
     * @param port the port, 0 takes a free one (kept for later starts)
     * @param keystorePath a keystore for wss://, or null for ws://
     */
    public StandInMessagingServer(int port, String keystorePath, String keystorePassword, PrintStream out) {
        this.port = port;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInMessagingServer standIn = new StandInMessagingServer(Integer.parseInt(args[0]),
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null, System.out);
        System.out.println("Stand-in messaging server listening on " + standIn.start());
        standIn.server.join();
    }

    /**
     * @return the URI that clients connect to
     */
    public synchronized URI start() throws Exception {
        server = new Server();
        ServerConnector connector;
        if (keystorePath == null) {
            connector = new ServerConnector(server);
        } else {
            SslContextFactory ssl = new SslContextFactory();
            ssl.setKeyStorePath(keystorePath);
            ssl.setKeyStorePassword(keystorePassword);
            connector = new ServerConnector(server, ssl);
        }
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ContextHandler context = new ContextHandler(PATH);
        context.setAllowNullPathInfo(true);
        context.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setMaxTextMessageSize(MAX_TEXT_MESSAGE_SIZE);
                factory.setCreator((request, response) -> {
                    StringBuilder headers = new StringBuilder("Connection from ").append(request.getRemoteSocketAddress());
                    for (String header : PRINTED_HEADERS) {
                        headers.append(' ').append(header).append('=').append(request.getHeader(header));
                    }
                    out.println(headers);
                    return new EchoSocket();
                });
            }
        });
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
        return URI.create((keystorePath == null ? "ws" : "wss") + "://127.0.0.1:" + port + PATH);
    }

    public synchronized void stop() throws Exception {
        server.stop();
    }

    private class EchoSocket extends WebSocketAdapter {

        @Override
        public void onWebSocketText(String message) {
            out.println("Received text message of length " + message.length());
            getRemote().sendString(message, null);
        }
    }
}
