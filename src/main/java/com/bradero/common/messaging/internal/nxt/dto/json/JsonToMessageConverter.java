/*
 * Parses a JSON string into an NxtMessage using one Gson instance per converter, built in the
 * instance initializer. That instance writes null fields and reads byte arrays through
 * ByteArrayToBase64TypeAdapter.
 */
package com.bradero.common.messaging.internal.nxt.dto.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradero.common.messaging.nxt.dto.GenericToNxtMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import java.io.IOException;
import java.util.Objects;

public class JsonToMessageConverter implements GenericToNxtMessageConverter<String> {

    private final Gson gson;

    {
        gson = new GsonBuilder().serializeNulls().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).create();
    }

    @Override
    public NxtMessage convert(String text) throws IOException {
        Objects.requireNonNull(text, "'text' must not be null.");


        // fromJson declares IOException, and convert passes it on to the caller unchanged.
        return gson
                .getAdapter(NxtMessage.class)
                .fromJson(text);
    }
}
