/*
 * Gson adapter that turns a byte[] into one JSON string in standard Base64 and back, so binary
 * bodies fit into JSON text. For example, the bytes 00 FF 61 0A become "AP9hCg==". Decoding a
 * string that isn't valid Base64 throws the decoder's IllegalArgumentException.
 */
package com.bradero.common.messaging.internal.nxt.dto.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Base64;

/**
 * Writes a byte[] as a Base64 string and reads it back.
 */
public class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(Base64.getEncoder().encodeToString(src));
    }

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return Base64.getDecoder().decode(json.getAsString());
    }
}
