package com.bradero.common.messaging.internal.nxt;

import com.bradero.common.messaging.nxt.NxtWebsocketStatus;

/**
 * Common NxtWebsocketStatus values
 * 
 *
 */
public class NxtWebsocketStatusConstants {

	// Successful
	public static final NxtWebsocketStatus SUCCESSFUL_CONNECT = new NxtWebsocketStatus(10, "Successful: Websocket connect.");
	/**
	 * Success codes stay below 1000, apart from the WebSocket close codes (1000 to 1009) and the
	 * library codes (5000 and up) defined below. Code 1006 is never sent in a close frame; it is
	 * reported locally when a connection drops without one. Passing STATUS_5010 directly does not
	 * count as a reconnect attempt; only the ReconnectStatus wrapper does.
	 */
	public static final NxtWebsocketStatus SUCCESSFUL_SEND = new NxtWebsocketStatus(20, "Successful: Send message.");

	// -- ERROR CODE 5000 ----------------------------------------------

	/** Ping thread stopped because missing ping limit is reached: */
	public static final NxtWebsocketStatus ERROR_5000_MISSING_PING = new NxtWebsocketStatus(5000, "Ping thread stopped because missing ping limit is reached.");

	/** Not defined the consumer a ping: */
	public static final NxtWebsocketStatus ERROR_5001_NO_PING_HANDLER_CONFIGURED = new NxtWebsocketStatus(5001, "No ping handler configured.");

	/** Not or wrong defined consumer a setter for the sender: */
	public static final NxtWebsocketStatus ERROR_5002_NO_SENDER_LISTENER_CONFIGURED =
			new NxtWebsocketStatus(5002, "No sender listener configured.");

	/** Cannot convert msg: bytes to message: */
	public static final NxtWebsocketStatus ERROR_5003_CONVERT_TO_MESSAGE_FAIL = new NxtWebsocketStatus(5003, "Cannot convert bytes to message.");

	/** No consumer defined: */
	public static final NxtWebsocketStatus ERROR_5004_NO_COSUMER_CONFIGURED = new NxtWebsocketStatus(5004, "No consumer configured");

	/** Wrong host/URL setting: */
	public static final NxtWebsocketStatus ERROR_5005_INVALID_URI = new NxtWebsocketStatus(5005, "Invalid URI");

	/** Connection establishment failed: */
	public static final NxtWebsocketStatus ERROR_5006_CONNECT_FAIL = new NxtWebsocketStatus(5006, "MPS connection establishment failed");

	/** Session is already closed. */
	public static final NxtWebsocketStatus ERROR_5007_SESSION_CLOSED = new NxtWebsocketStatus(5007, "Session is already closed.");

	// -- TRYING TO CONNECT ----------------------------------------------

	/** Try to (re-)connect: */
	public static final NxtWebsocketStatus STATUS_5010_TRY_TO_CONNECT = new NxtWebsocketStatus(5010, "Currently reconnecting");

	// -- LIB CODE ----------------------------------------------

	/** Server closed the connection normally */
	public static final NxtWebsocketStatus STATUS_1000_SERVER_CLOSE = new NxtWebsocketStatus(1000, "Server closed the connection normally.");

	/** Server did just "go away" */
	public static final NxtWebsocketStatus STATUS_1001_SERVER_GOING_AWAY = new NxtWebsocketStatus(1001, "Server did 'go away'. Maybe it has been gone down.");

	/** Server closed connection because of protocol error */
	public static final NxtWebsocketStatus STATUS_1002_PROTOCOL_ERROR =
			new NxtWebsocketStatus(1002, "Server closed connection because of protocol error.");

	/** Server closed the connection because it received a message of unknown format */
	public static final NxtWebsocketStatus STATUS_1003_UNKNOWN_MESSAGE_FORMAT =
			new NxtWebsocketStatus(1003, "Server closed the connection because it received a message of wrong format");

	/** Client or server has closed connection abnormally */
	public static final NxtWebsocketStatus STATUS_1006_CONNECTION_ABNORMALY_CLOSE =
			new NxtWebsocketStatus(1006, "Client or server has closed connection abnormally");

	/** Server closed the connection because a character based message is not encoded with UTF-8 */
	public static final NxtWebsocketStatus STATUS_1007_NO_UTF8_MESSAGE =
			new NxtWebsocketStatus(1007, "Server closed the connection because a character based message is not encoded with UTF-8");

	/** Server closed the connection because it received a message that was too large to handle */
	public static final NxtWebsocketStatus STATUS_1009_TO_BIG_MESSAGE =
			new NxtWebsocketStatus(1009, "Server closed the connection because it received a message that was too large to handle.");



}
