/*
 * Checks routing in a chain from NxtWebsocketStatusHandlerChainBuilder: one branch gets only the
 * convert-error status, and another gets statuses whose cause is an IOException with a matching
 * message. Also checks that NxtWebsocketRequestHeader refuses a configuration that lacks the user,
 * password or client id.
 */
package com.bradero.common.messaging.nxt;

import static org.junit.Assert.assertEquals;

import com.bradero.common.messaging.internal.nxt.NxtWebsocketRequestHeader;
import com.bradero.common.messaging.internal.nxt.NxtWebsocketStatusConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NxtWebsocketStatusHandlerChainBuilderTest
{
    private final List<NxtWebsocketStatus> convertErrors = new ArrayList<>();

    private final List<NxtWebsocketStatus> timeouts = new ArrayList<>();

    private final NxtWebsocketStatusHandler handler = NxtWebsocketStatusHandlerChainBuilder.create()
        .withConvertErrorHandler(convertErrors::add)
        .withExceptionHandler(IOException.class, timeouts::add, "time", "timeout")
        .build();

    @Test
    public void statusCodeHandlerGetsOnlyItsCode()
    {
        handler.accept(NxtWebsocketStatusConstants.SUCCESSFUL_CONNECT);
        // Only ERROR_5003_CONVERT_TO_MESSAGE_FAIL reaches convertErrors; the connect status does
        // not.
        handler.accept(NxtWebsocketStatusConstants.ERROR_5003_CONVERT_TO_MESSAGE_FAIL);

        assertEquals(Arrays.asList(NxtWebsocketStatusConstants.ERROR_5003_CONVERT_TO_MESSAGE_FAIL), convertErrors);
    }

    @Test
    public void exceptionHandlerRunsOncePerMatchingPatternOfTheUnwrappedCause()
    {
        // The IOException is wrapped in a RuntimeException, yet the branch still matches, so the
        // chain looks at the inner cause.
        NxtWebsocketStatus wrapped = new NxtWebsocketStatus(new RuntimeException("wrap", new IOException("read timeout")));
        handler.accept(wrapped);
        // This message matches but the type is IllegalStateException, so nothing is added. The
        // next status is an IOException, but "reset" matches no pattern.
        handler.accept(new NxtWebsocketStatus(new IllegalStateException("timeout")));
        handler.accept(new NxtWebsocketStatus(new IOException("reset")));

        assertEquals(Arrays.asList(wrapped, wrapped), timeouts);
        // A status built from a Throwable has code -1, and its description and throwable come from
        // the wrapped IOException, not from the wrapper.
        assertEquals(-1, wrapped.getCode());
        assertEquals("read timeout", wrapped.getDescription());
        assertEquals(IOException.class, wrapped.getThrowable().get().getClass());
        assertEquals(0, convertErrors.size());
    }

    @Test
    public void requestHeaderRefusesConfigurationWithoutCredentials()
    {
        assertRefused(new NxtWebsocketConfiguration("ws://x").setPassword("p").setClientId("c"));
        assertRefused(new NxtWebsocketConfiguration("ws://x").setUser("u").setClientId("c"));
        assertRefused(new NxtWebsocketConfiguration("ws://x").setUser("u").setPassword("p"));
        // With all three credentials set, the header map holds four entries.
        assertEquals(4, new NxtWebsocketRequestHeader(new NxtWebsocketConfiguration("ws://x").setUser("u").setPassword("p").setClientId("c")).asMap().size());
    }

    /**
     * Passes only if the header constructor throws NullPointerException; any other outcome fails.
     */
    private static void assertRefused(NxtWebsocketConfiguration config)
    {
        try
        {
            new NxtWebsocketRequestHeader(config);
            throw new AssertionError("NullPointerException expected");
        }
        catch (NullPointerException expected)
        {
            // refused
        }
    }
}
