/*
 * Parses a JSON object once at construction and gives subclasses read access to it. Bad JSON fails
 * in the constructor, and getMessageID throws when message_id is absent.
 */
package com.sytevio.communication.messages;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

public abstract class AbstractBlueMessage {

	protected final JsonObject json;

	protected AbstractBlueMessage(String jsonText) {
		this.json = Json.createReader(new StringReader(jsonText)).readObject();
	}

	public String getMessageID() {
		return json.getString("message_id");
	}

	public String toJsonString() {
		return json.toString();
	}
}
