/*
 * Handle for a subscription that exposes its destination name and can unsubscribe.
 */
package com.bradero.common.messaging;

public interface Subscription {

	String destination();

	void unsubscribe();

}
