/*
 * Serializes an NxtMessage to a JSON string. It uses one Gson instance per converter, configured
 * exactly like the JSON-to-message converter: null fields are written and byte arrays go through
 * ByteArrayToBase64TypeAdapter.
 */
package com.bradero.common.messaging.internal.nxt.dto.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradero.common.messaging.nxt.dto.GenericFromNxtMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.io.IOException;
import java.util.Objects;

public class MessageToJsonConverter implements GenericFromNxtMessageConverter<String> {

    private final Gson gson;

    {
        gson = new GsonBuilder().serializeNulls().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).create();
    }

    @Override
    public String convert(NxtMessage message) throws IOException {
        Objects.requireNonNull(message, "'message' must not be null.");

        // Passing NxtMessage.class makes Gson serialize with that declared type rather than the
        // argument's runtime class.
        return gson.toJson(
                message,
                NxtMessage.class);
    }

}
