package com.bradero.common.messaging.nxt.dto;

import com.bradero.common.messaging.Message;

import java.util.Arrays;

/**
 * Message carried between the nxt websocket client and the server. The JSON and protobuf converters read and write its
 * fields by reflection.
 */
public class NxtMessage implements Message {

	private byte[] body;

	public NxtMessage() {
	}

	public NxtMessage(byte[] body) {
		this.body = body;
	}

	@Override
	public byte[] body() {
		return body;
	}

	@Override
	public String toString() {
		return "NxtMessage [body=" + Arrays.toString(body) + "]";
	}
}
