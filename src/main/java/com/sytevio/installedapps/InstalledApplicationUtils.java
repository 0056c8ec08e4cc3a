/*
 * Helpers for the installed application: they read one-line files from the home directory, drive a
 * Windows service through the sc command and pick an organization name out of a login reply.
 */
package com.sytevio.installedapps;

import com.sytevio.utils.ValueExtractionUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

public class InstalledApplicationUtils {

	public final static String LOGFILE_RELATIVE_PATH = "logs";
	public final static String PUSHER_SERVICE_NAME = "datapusher";

	public static String getPusherSpecies(String executionHomeDirectory) {
		return readOneLineFile(executionHomeDirectory, "species.txt");
	}

	public static String loadCurrentVersion(String executionHomeDirectory) {
		return readOneLineFile(executionHomeDirectory, "version.txt");
	}

	private static String readOneLineFile(String directory, String fileName) {

		try {
			// trim drops the line ending, so a file holding "1.9.0\r\n" gives "1.9.0"; a missing
			// file becomes UncheckedIOException.
			return new String(Files.readAllBytes(Paths.get(directory, fileName)), "UTF-8").trim();
		}
		catch(IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static String getPusherServiceName() {
		return PUSHER_SERVICE_NAME;
	}

	public static boolean isServiceRunning(String serviceName) {
		// The service counts as running when the word RUNNING appears anywhere in the sc query
		// output.
		return runServiceControl("query", serviceName).contains("RUNNING");
	}

	public static String startService(String serviceName) {
		return runServiceControl("start", serviceName);
	}

	public static String stopService(String serviceName) {
		return runServiceControl("stop", serviceName);
	}

	/**
	 * Returns sc's combined output whatever its exit status; an I/O error or interruption becomes
	 * RuntimeException.
	 */
	private static String runServiceControl(String command, String serviceName) {

		Process	process	= null;
		String	output	= null;

		try {
			// stderr is merged into stdout, and the output is read to the end before waitFor, so
			// the child cannot block on a full pipe.
			process = new ProcessBuilder("sc", command, serviceName).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				output = reader.lines().collect(Collectors.joining(System.lineSeparator()));
			}
			process.waitFor();
		}
		catch(IOException | InterruptedException ex) {
			throw new RuntimeException("Could not run 'sc " + command + " " + serviceName + "'", ex);
		}

		return output;
	}

	public static String extractOrganizationNameFromLoginResponsePayload(JsonObject payload, String botName) {

		// getJsonArray gives null when accounts is absent, so such a reply yields null.
		JsonArray accounts = payload.getJsonArray("accounts");

		if (accounts == null)
			return null;

		// The first account whose bot_name matches wins; an element that is not an object throws
		// ClassCastException. For example, bot1 with organization_name Org One gives "Org One".
		for (JsonObject account : accounts.getValuesAs(JsonObject.class)) {
			if (botName.equals(ValueExtractionUtilities.extractStringValue(account, "bot_name")))
				return ValueExtractionUtilities.extractStringValue(account, "organization_name");
		}

		return null;
	}
}
