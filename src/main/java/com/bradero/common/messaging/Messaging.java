package com.bradero.common.messaging;

/**
 * Base interface for all messaging interaction with given destinations and a fixed message format like JSON or plain
 * String.
 * 
 *
 */
public interface Messaging {

}
