// Stand-in for the Blue server and the update download site, on this machine only: a WebSocket server answering
// Login and GetDataPusherVersion, and an HTTP server serving <updatesFolder>/<species>/<version>.zip.
package bluestandin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class BlueServerStandIn extends WebSocketServer {

	private final HttpServer httpServer;
	private final File updatesFolder;
	private final String botName;
	private final String authKey;
	private final String organizationName;

	public BlueServerStandIn(int wsPort, int httpPort, File updatesFolder, String botName, String authKey, String organizationName) throws IOException {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), wsPort));
		this.updatesFolder		= updatesFolder;
		this.botName			= botName;
		this.authKey			= authKey;
		this.organizationName	= organizationName;

		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		httpServer.createContext("/", exchange -> {
			File file = new File(updatesFolder, exchange.getRequestURI().getPath());

			if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		setReuseAddr(true);
	}

	public static void main(String[] args) throws IOException {

		new BlueServerStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3], args[4], args[5]).start();
	}

	@Override
	public void start() {
		httpServer.start();
		super.start();
	}

	@Override
	public void stop(int timeout, String closeMessage) throws InterruptedException {
		httpServer.stop(0);
		super.stop(timeout, closeMessage);
	}

	@Override
	public void onMessage(WebSocket connection, String text) {

		JsonObject			request		= Json.createReader(new StringReader(text)).readObject();
		JsonObject			payload		= request.getJsonObject("payload");
		String				operation	= request.getString("operation");
		JsonObjectBuilder	result		= Json.createObjectBuilder();
		String				version		= null;
		boolean				success		= true;

		if (!botName.equals(request.getString("bot_name", null)) || !sign(payload.toString()).equals(request.getString("signature", null))) {
			success = false;
		}
		else if ("Login".equals(operation)) {
			if (payload.getBoolean("include_accounts", false))
				result.add("accounts", Json.createArrayBuilder().add(Json.createObjectBuilder().add("bot_name", botName).add("organization_name", organizationName)));
		}
		else if ("GetDataPusherVersion".equals(operation)) {
			version = latestVersion(payload.getString("id"));
			success = (version != null);
			if (success)
				result.add("version", version);
		}
		else {
			success = false;
		}

		connection.send(Json.createObjectBuilder()
				.add("message_id", request.getString("message_id"))
				.add("operation", operation)
				.add("result_code", success ? "Success" : "Failure")
				.add("payload", result)
				.build().toString());
	}

	private String latestVersion(String species) {

		String[]	names	= new File(updatesFolder, species).list((directory, name) -> name.endsWith(".zip"));
		String		latest	= null;

		for (String name : (names == null) ? new String[0] : names) {
			name = name.substring(0, name.length() - ".zip".length());
			if (latest == null || name.compareTo(latest) > 0)
				latest = name;
		}

		return latest;
	}

	private String sign(String text) {

		Mac mac = null;

		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(authKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		}
		catch(GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}

		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket connection, Exception ex) {
		ex.printStackTrace();
	}

	@Override
	public void onStart() {
		System.out.println("Blue server stand-in listening on ws://localhost:" + getPort() + " and http://localhost:" + httpServer.getAddress().getPort());
	}
}
