/*
 * Receives replies whose message ID has no pending handler.
 */
package com.sytevio.communication;

import com.sytevio.communication.messages.AbstractBlueMessage;

public interface IBlueUnmatchedMessageHandler {

	void handleUnmatchedMessage(AbstractBlueMessage message);
}
