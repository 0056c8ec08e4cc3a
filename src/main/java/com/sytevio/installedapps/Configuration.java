/*
 * Immutable settings taken from a JSON object: the bot name, the request signing key, the
 * WebSocket server address and the update download address.
 */
package com.sytevio.installedapps;

import com.sytevio.utils.ValueExtractionUtilities;

import java.net.URI;

import javax.json.JsonObject;

public class Configuration {

	private final String botName;
	private final String serverAuthKey;
	private final URI serverWsURI;
	private final URI updatesURI;

	public Configuration(JsonObject json) {
		this.botName		= ValueExtractionUtilities.extractStringValue(json, "bot_name");
		this.serverAuthKey	= ValueExtractionUtilities.extractStringValue(json, "server_auth_key");
		// A missing or null key gives null, and URI.create(null) throws NullPointerException, so
		// both URIs are required while bot_name and server_auth_key may be null. A malformed URI
		// throws IllegalArgumentException.
		this.serverWsURI	= URI.create(ValueExtractionUtilities.extractStringValue(json, "server_ws_uri"));
		this.updatesURI		= URI.create(ValueExtractionUtilities.extractStringValue(json, "updates_uri"));
	}

	public String getBotName() {
		return botName;
	}

	public String getServerAuthKey() {
		return serverAuthKey;
	}

	public URI getServerWsURI() {
		return serverWsURI;
	}

	public URI getUpdatesURI() {
		return updatesURI;
	}
}
