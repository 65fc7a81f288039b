/*
 * Sends an NxtMessage over a Jetty websocket session and reports the outcome as a
 * CompletableFuture of NxtWebsocketStatus. The injected converter turns the message into a String
 * or a byte[], and that result's type selects text or binary sending. Conversion and endpoint
 * lookup run on the calling thread. The actual send is handed to the common pool through
 * completeFuture. Payloads longer than MAX_FRAMESIZE_BYTES are cut into chunks and sent as
 * fragments of one message, with only the last fragment flagged final.
 */
package com.bradero.common.messaging.internal.nxt.jetty;

import com.google.common.base.Splitter;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants;
import com.bradero.common.messaging.nxt.NxtMessageSender;
import com.bradero.common.messaging.nxt.NxtWebsocketStatus;
import com.bradero.common.messaging.nxt.dto.GenericFromNxtMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;

public class NxtWebsocketMessageSender<T> implements NxtMessageSender {

    /**
     * This is the chunk size for fragmented sends. For binary data it counts bytes, but sendJson
     * compares it with String.length(), so for JSON it counts chars rather than encoded bytes.
     */
    private static final int MAX_FRAMESIZE_BYTES = 64 * 1024;

    private final Session session;
    private final GenericFromNxtMessageConverter<T> converter;

    public NxtWebsocketMessageSender(Session jettySession, GenericFromNxtMessageConverter<T> converter) {
        this.session = Objects.requireNonNull(jettySession, "'jettySession' must not be null.");
        this.converter = Objects.requireNonNull(converter, "'converter' must not be null.");
    }

    @Override
    public CompletableFuture<NxtWebsocketStatus> send(NxtMessage message) {

        // Failures from conversion, endpoint lookup or an unsupported converter result are
        // reported by completing this future exceptionally instead of throwing.
        CompletableFuture<NxtWebsocketStatus> completableFuture = new CompletableFuture<>();

        final T rawMessage;
        try {
            rawMessage = converter.convert(message);
        } catch (IOException e) {
            // The checked IOException is wrapped in an unchecked exception, keeping the original
            // as its cause.
            completableFuture.completeExceptionally(
                    new RuntimeException("Message conversion fail with error: " + e.getMessage(), e)
            );
            return completableFuture;
        }

        final RemoteEndpoint endpoint;
        try {
            // getRemote may throw WebSocketException. That exception becomes the future's failure
            // as it is, and nothing is sent.
            endpoint = session.getRemote();
        } catch (WebSocketException e) {
            completableFuture.completeExceptionally(e);
            return completableFuture;
        }

        // The runtime type of the converted value decides the wire format: a String goes out as a
        // text message and a byte[] as binary. Any other type fails the future without sending.
        if (rawMessage instanceof String) {

            final String json = (String) rawMessage;
            completeFuture(completableFuture, () -> sendJson(endpoint, json));

        } else if (rawMessage instanceof byte[]) {

            completeFuture(completableFuture, () -> sendBytes(endpoint, (byte[]) rawMessage));

        } else {
            completableFuture.completeExceptionally(
                    new RuntimeException("Unknown converter. Only JSON-String and PROTOBUF-byte[] allowed.")
            );
        }

        return completableFuture;
    }

    /**
     * Arrays of at most 65536 bytes go out in a single future-based send. Larger arrays are copied
     * into full 65536-byte chunks plus a shorter tail. For example, 150000 bytes become chunks of
     * 65536, 65536 and 18928, sent in that order.
     */
    private Future<Void> sendBytes(RemoteEndpoint endpoint, byte[] byteArray) {
        final ByteBuffer bytes = ByteBuffer.wrap(byteArray);
        if (byteArray.length <= MAX_FRAMESIZE_BYTES) {
            return endpoint.sendBytesByFuture(bytes);
        } else {
            final int byteArrayLength = byteArray.length;
            final List<byte[]> byteArrayList = new LinkedList<>();

            int i = 0;

            // The bound length - MAX + 1 admits only start offsets whose full chunk still fits.
            // For 150000 bytes the loop runs at 0 and 65536, then stops at 131072 because that is
            // not below 84465.
            for (; i < byteArrayLength - MAX_FRAMESIZE_BYTES + 1; i += MAX_FRAMESIZE_BYTES) {
                byteArrayList.add(Arrays.copyOfRange(byteArray, i,i+MAX_FRAMESIZE_BYTES));
            }
            // A tail chunk exists only when the length is not a multiple of 65536, and it starts
            // where the last full chunk ended. A length of exactly 131072 gives two full chunks
            // and no empty tail.
            if (byteArrayLength % MAX_FRAMESIZE_BYTES != 0) {
                byteArrayList.add(Arrays.copyOfRange(byteArray, byteArrayLength - byteArrayLength % MAX_FRAMESIZE_BYTES , byteArrayLength));
            }
            final AtomicInteger index = new AtomicInteger(0);
            final long partitionCount = byteArrayList.size();
            final CompletableFuture<Void> completableFuture = new CompletableFuture<>();
            // The partial sends run one after another on this thread, so the returned future is
            // already complete when the method returns. If a chunk throws IOException, the later
            // chunks are still attempted, and the final complete(null) then has no effect on the
            // already failed future.
            byteArrayList.forEach(byteChunk -> {
                final ByteBuffer chunkBuffer = ByteBuffer.wrap(byteChunk);
                try {
                    // The counter numbers chunks from 1. The chunk whose number equals the chunk
                    // count is the final fragment, and it completes the returned future.
                    if (partitionCount != index.incrementAndGet()) {
                        endpoint.sendPartialBytes(chunkBuffer, false);
                    } else {
                        endpoint.sendPartialBytes(chunkBuffer, true);
                        completableFuture.complete(null);
                    }
                } catch (IOException e) {
                    completableFuture.completeExceptionally(e);
                }
            });
            return completableFuture;
        }
    }

    /**
     * Strings of at most 65536 chars go out in one sendStringByFuture call. Longer strings are cut
     * by Guava's Splitter into 65536-char pieces, the last possibly shorter, and sent in order as
     * partial text fragments.
     */
    private Future<Void> sendJson(RemoteEndpoint endpoint, String json) {
        final int jsonLength = json.length();
        if (jsonLength <= MAX_FRAMESIZE_BYTES) {
            return endpoint.sendStringByFuture(json);
        } else {
            final AtomicInteger index = new AtomicInteger(0);
            final Spliterator<String> jsonPartitions =
                    Splitter
                            .fixedLength(MAX_FRAMESIZE_BYTES)
                            .splitToList(json)
                            .spliterator();

            // The spliterator is taken from a list, so estimateSize reports the exact piece count
            // that the final-fragment check below depends on.
            final long partitionCount = jsonPartitions.estimateSize();

            final CompletableFuture<Void> completableFuture = new CompletableFuture<>();

            jsonPartitions
                    .forEachRemaining(jsonPartial -> {
                        try {
                            if (partitionCount !=  index.incrementAndGet()) {
                                endpoint.sendPartialString(jsonPartial, false);
                            } else {
                                endpoint.sendPartialString(jsonPartial, true);
                                completableFuture.complete(null);
                            }
                        } catch (IOException e) {
                            completableFuture.completeExceptionally(e);
                        }
                    });

            return completableFuture;
        }
    }

    /**
     * The status becomes SUCCESSFUL_SEND once the Future the supplier returned on the common pool
     * has completed. A failed send, or a supplier that throws, fails the status future instead.
     */
    private void completeFuture(CompletableFuture<NxtWebsocketStatus> future, Supplier<Future<Void>> supplier) {
        Objects.requireNonNull(future, "'future' must not be null.");
        Objects.requireNonNull(supplier, "'supplier' must not be null.");
        CompletableFuture
                .supplyAsync(supplier)
                .thenAccept(sent -> {
                    try {
                        // get() blocks a common-pool thread until the send future finishes. An
                        // ExecutionException is rewrapped as a CompletionException, so the status
                        // future's failure carries the send's own exception as its cause.
                        sent.get();
                    } catch (ExecutionException e) {
                        throw new CompletionException(e.getCause());
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag keeps the interrupt visible on the pool
                        // thread after the wait is given up.
                        Thread.currentThread().interrupt();
                        throw new CompletionException(e);
                    }
                })
                .whenComplete((ignored, error) -> {
                    // error is set both when the supplier throws and when the wait above fails,
                    // because either one fails the stage chain before whenComplete runs.
                    if (error == null) {
                        future.complete(NxtWebsocketStatusConstants.SUCCESSFUL_SEND);
                    } else {
                        future.completeExceptionally(error);
                    }
                });
    }
}
