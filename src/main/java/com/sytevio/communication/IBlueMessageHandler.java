/*
 * Callback for a matched reply; BlueClientWebSocket calls only the one-argument form.
 */
package com.sytevio.communication;

import com.sytevio.communication.messages.AbstractBlueMessage;

public interface IBlueMessageHandler {

	void handleMessage(AbstractBlueMessage message);

	void handleMessage(AbstractBlueMessage message, Object passThrough);
}
