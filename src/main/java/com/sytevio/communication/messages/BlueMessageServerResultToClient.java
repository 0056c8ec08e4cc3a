/*
 * Read view over a server reply. getResultCode maps result_code by exact enum name, so any text
 * other than Success or Failure throws IllegalArgumentException.
 */
package com.sytevio.communication.messages;

import javax.json.JsonObject;

public class BlueMessageServerResultToClient extends AbstractBlueMessage {

	public BlueMessageServerResultToClient(String jsonText) {
		super(jsonText);
	}

	public String getOperationName() {
		return json.getString("operation");
	}

	public BlueResultCode getResultCode() {
		return BlueResultCode.valueOf(json.getString("result_code"));
	}

	public JsonObject getPayloadJson() {
		return json.getJsonObject("payload");
	}
}
