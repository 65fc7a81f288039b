/*
 * Reads user, password, client id and message format once from a NxtWebsocketConfiguration,
 * failing with NullPointerException if any of them is absent. It exposes them as an immutable map
 * from header names to values.
 */
package com.bradero.common.messaging.internal.nxt;

import com.google.common.collect.ImmutableMap;
import com.bradero.common.messaging.nxt.NxtWebsocketConfiguration;

import java.util.Map;
import java.util.Objects;

/**
 * Request header as defined by MPS documentation.
 * 
 *
 */
public class NxtWebsocketRequestHeader {

	private static final String HEADER_CLIENT_ID = "BRADERO_MESSAGING_CLIENT_ID";

	private static final String HEADER_USER = "BRADERO_MESSAGING_USER";

	private static final String HEADER_MESSAGE_FORMAT = "BRADERO_MESSAGING_FORMAT";

	private static final String HEADER_PWD = "BRADERO_MESSAGING_PASSWORD";


	private final String user;

	private final String clientId;

	private final String password;

	private final String format;

	public NxtWebsocketRequestHeader(NxtWebsocketConfiguration config) {
		super();
		Objects.requireNonNull(config, "'config' must not be null.");
		// An empty Optional becomes null and is rejected here, so a partly filled configuration
		// cannot produce a header.
		this.user = Objects.requireNonNull(config.getUser().orElse(null), "'user' must not be null.");
		this.password = Objects.requireNonNull(config.getPassword().orElse(null), "'password' must not be null.");
		this.clientId = Objects.requireNonNull(config.getClientId().orElse(null), "'clientId' must not be null.");
		this.format = Objects.requireNonNull(config.getMessageFormat().orElse(null), "'format' must not be null.");
	}

	/**
	 * Builds a new immutable map on each call; the four keys are distinct, so ImmutableMap's
	 * duplicate-key check never fails.
	 */
	public Map<String, String> asMap() {
		// @formatter:off
		return ImmutableMap.<String, String>builder()
				.put(HEADER_USER, this.user)
				.put(HEADER_PWD, this.password)
				.put(HEADER_MESSAGE_FORMAT, this.format)
				.put(HEADER_CLIENT_ID, this.clientId)
				.build();
		// @formatter:on
	}
}
