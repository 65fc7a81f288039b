/*
 * Encodes an NxtMessage as protobuf bytes with a protostuff runtime schema, derived once per
 * converter from the NxtMessage class. Each call allocates its own LinkedBuffer and output stream,
 * so calls share only the schema.
 */
package com.bradero.common.messaging.internal.nxt.dto.protobuf;

import com.bradero.common.messaging.nxt.dto.GenericFromNxtMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.runtime.RuntimeSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

public class MessageToProtobufConverter implements GenericFromNxtMessageConverter<byte[]> {

    private final RuntimeSchema<NxtMessage> schema;

    {
        this.schema = RuntimeSchema.createFrom(NxtMessage.class);
    }

    @Override
    public byte[] convert(NxtMessage message) throws IOException {
        Objects.requireNonNull(message, "'message' must not be null.");

        // The LinkedBuffer is scratch space for ProtobufIOUtil while writing. Clearing it in the
        // finally block resets it whether the write succeeds or throws.
        final LinkedBuffer buffer = LinkedBuffer.allocate();
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            ProtobufIOUtil.writeTo(bos, message, schema, buffer);
            // toByteArray returns a copy of the stream contents, so resetting the stream
            // afterwards leaves the returned array intact.
            byte[] readValue = bos.toByteArray();
            bos.reset();
            return readValue;
        } finally {
            buffer.clear();
        }
    }

}
