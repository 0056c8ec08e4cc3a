/*
 * Receives connection events: opened, an attempt failed, or an established connection was lost.
 */
package com.sytevio.communication;

public interface IBlueReconnectHandler {

	void onReconnect();

	void onReconnectAttemptFailed(Exception ex);

	void onReconnectAttemptFailed(String message);

	void onConnectionLost(String message);
}
