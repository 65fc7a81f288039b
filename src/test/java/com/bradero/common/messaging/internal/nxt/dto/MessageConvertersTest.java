/*
 * Round-trips one body through the JSON and protobuf converters. The body holds a zero byte, 0xFF
 * and a newline, which a plain text encoding would not carry as they are.
 */
package com.bradero.common.messaging.internal.nxt.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.bradero.common.messaging.internal.nxt.dto.json.JsonToMessageConverter;
import com.bradero.common.messaging.internal.nxt.dto.json.MessageToJsonConverter;
import com.bradero.common.messaging.internal.nxt.dto.protobuf.MessageToProtobufConverter;
import com.bradero.common.messaging.internal.nxt.dto.protobuf.ProtobufToMessageConverter;
import com.bradero.common.messaging.nxt.dto.NxtMessage;

import org.junit.Test;

public class MessageConvertersTest {

	private static final byte[] BODY = { 0, (byte) 0xFF, 'a', '\n' };

	@Test
	public void jsonCarriesTheBodyAsBase64AndBack() throws Exception {
		String json = new MessageToJsonConverter().convert(new NxtMessage(BODY));

		// The bytes 00 FF 61 0A encode in Base64 as "AP9hCg==", so the JSON must hold that text
		// right after a quote; the padding is left out of the check.
		assertTrue(json, json.contains("\"AP9hCg"));
		assertArrayEquals(BODY, new JsonToMessageConverter().convert(json).body());
	}

	@Test
	public void protobufCarriesTheBodyAndBack() throws Exception {
		byte[] bytes = new MessageToProtobufConverter().convert(new NxtMessage(BODY));

		assertArrayEquals(BODY, new ProtobufToMessageConverter().convert(bytes).body());
	}
}
