/*
 * Checked exception thrown when a send finds the socket closed and reopening fails.
 */
package com.sytevio.communication;

public class BlueClientWebSocketNotConnectedOnWriteException extends Exception {

	public BlueClientWebSocketNotConnectedOnWriteException(String message) {
		super(message);
	}
}
