/*
 * Decodes protobuf bytes into an NxtMessage with a protostuff runtime schema built once from the
 * NxtMessage class. It is the reverse of the protobuf encoding converter.
 */
package com.bradero.common.messaging.internal.nxt.dto.protobuf;

import com.bradero.common.messaging.nxt.dto.GenericToNxtMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import io.protostuff.ProtobufIOUtil;
import io.protostuff.runtime.RuntimeSchema;

import java.io.IOException;
import java.util.Objects;

public class ProtobufToMessageConverter implements GenericToNxtMessageConverter<byte[]> {

    private final RuntimeSchema<NxtMessage> schema;

    {
        this.schema = RuntimeSchema.createFrom(NxtMessage.class);
    }

    @Override
    public NxtMessage convert(byte[] bytes) throws IOException {
        Objects.requireNonNull(bytes, "'bytes' must not be null.");

        // mergeFrom fills an existing object, so each call starts from a fresh instance. Fields
        // absent from the bytes keep whatever the no-arg constructor set.
        final NxtMessage readValue = new NxtMessage();
        ProtobufIOUtil.mergeFrom(bytes, readValue, schema);
        return readValue;
    }

}
