/*
 * Keeps one WebSocket connection, sends signed JSON requests and routes each reply to the handler
 * stored under its message ID. sendMessage reconnects if needed, records the handler and sends.
 * onMessage takes the handler back out by the reply's message_id, or passes the reply to the
 * unmatched handler. Open, close and error events go to the reconnect handler, and the constructor
 * already blocks on the first connection attempt.
 */
package com.sytevio.communication;

import com.sytevio.communication.messages.BlueMessageServerResultToClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class BlueClientWebSocket extends WebSocketClient {

	/**
	 * Pending requests keyed by message ID; it is concurrent because onMessage runs on the
	 * library's socket thread while callers send.
	 */
	private final Map<String, IBlueMessageHandler> messageHandlers = new ConcurrentHashMap<>();
	private final IBlueUnmatchedMessageHandler unmatchedMessageHandler;
	private final IBlueReconnectHandler reconnectHandler;
	private final File logFile;

	/**
	 * One object must fill both handler roles.
	 */
	public <H extends IBlueUnmatchedMessageHandler & IBlueReconnectHandler> BlueClientWebSocket(URI serverURI, Map<String, String> httpHeaders, H handler, File logFile) {
		super(serverURI, httpHeaders);
		this.unmatchedMessageHandler	= handler;
		this.reconnectHandler			= handler;
		this.logFile					= logFile;

		openConnection();
	}

	private synchronized void openConnection() {

		try {
			// The library allows connectBlocking only once per client, so every later attempt uses
			// reconnectBlocking; synchronized keeps two senders from reconnecting at once.
			if (getReadyState() == ReadyState.NOT_YET_CONNECTED)
				connectBlocking();
			else
				reconnectBlocking();
		}
		catch(InterruptedException ex) {
			reconnectHandler.onReconnectAttemptFailed(ex);
		}
	}

	public void sendMessage(String operationName, JsonObject payload, String botName, String signingKey, IBlueMessageHandler handler) throws BlueClientWebSocketNotConnectedOnWriteException {

		String	messageID	= UUID.randomUUID().toString();
		String	text		= null;

		if (!isOpen())
			openConnection();

		// Still closed after one attempt: nothing is registered and the caller gets a checked
		// exception.
		if (!isOpen())
			throw new BlueClientWebSocketNotConnectedOnWriteException("Not connected to " + getURI() + "; '" + operationName + "' was not sent");

		// The signature covers only the payload's JSON text, so the receiver must check it against
		// that same serialization.
		text = Json.createObjectBuilder()
				.add("message_id", messageID)
				.add("operation", operationName)
				.add("bot_name", botName)
				.add("payload", payload)
				.add("signature", sign(payload.toString(), signingKey))
				.build().toString();

		// Registered before send, so a fast reply already finds its handler.
		messageHandlers.put(messageID, handler);
		log("SENT " + text);
		send(text);
	}

	private static String sign(String text, String signingKey) {

		Mac mac = null;

		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		}
		catch(GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}

		// The 32-byte HMAC-SHA256 digest becomes 44 Base64 characters.
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reopens the file in append mode for each line; an I/O failure is printed and never thrown,
	 * so logging cannot stop a send.
	 */
	private synchronized void log(String line) {

		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(LocalDateTime.now() + " [WEBSOCKET] " + line + System.lineSeparator());
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		reconnectHandler.onReconnect();
	}

	@Override
	public void onMessage(String text) {

		BlueMessageServerResultToClient	message	= null;
		IBlueMessageHandler				handler	= null;

		log("RECEIVED " + text);
		message = new BlueMessageServerResultToClient(text);
		// Removal makes each handler run at most once; a repeated or unknown ID goes to the
		// unmatched handler.
		handler = messageHandlers.remove(message.getMessageID());

		if (handler != null)
			handler.handleMessage(message);
		else
			unmatchedMessageHandler.handleUnmatchedMessage(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {

		// A connection that never opened is not reported as lost.
		if (code != CloseFrame.NEVER_CONNECTED)
			reconnectHandler.onConnectionLost("Connection to " + getURI() + " lost (" + code + "): " + reason);
	}

	@Override
	public void onError(Exception ex) {

		// While the socket is open an error is only logged; otherwise it counts as a failed
		// connection attempt.
		if (isOpen())
			log("ERROR " + ex);
		else
			reconnectHandler.onReconnectAttemptFailed(ex);
	}
}
