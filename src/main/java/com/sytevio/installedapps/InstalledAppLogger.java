/*
 * Process-wide static logger that appends timestamped entries, with optional stack traces, to one
 * file. Before init, or when the file cannot be written, entries go to standard error. A level is
 * an index into LEVEL_NAMES, from 0 (FATAL) to 3 (DETAIL), and write drops entries above the
 * current level. writeFatal always logs and adds the application name, version, configuration path
 * and bot name from public static fields that callers set.
 */
package com.sytevio.installedapps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

public class InstalledAppLogger {

	private final static String[] LEVEL_NAMES = { "FATAL", "ERROR", "INFO", "DETAIL" };

	public static String applicationName;
	public static String configFilePath;
	public static String dataPusherVersion;
	public static Configuration configuration;

	private static File logfile;
	/**
	 * Default 2 keeps FATAL, ERROR and INFO and drops DETAIL.
	 */
	private static int loggingLevel = 2;

	public static synchronized void init(String fileName, String directory) {

		// The mkdirs result is ignored; if the folder is missing, the append fails and the entry
		// goes to standard error.
		new File(directory).mkdirs();
		logfile = new File(directory, fileName);
	}

	public static File getLogfile() {
		return logfile;
	}

	public static void setLoggingLevel(int level) {
		loggingLevel = level;
	}

	public static void write(String message, int level) {
		write(message, null, level);
	}

	public static void write(Throwable throwable, int level) {
		write(null, throwable, level);
	}

	public static void write(String message, Throwable throwable, int level) {

		// Level 3 against the default 2 is dropped (3 <= 2 is false); a negative level passes the
		// filter and then throws on the array index.
		if (level <= loggingLevel)
			append(LEVEL_NAMES[level], message, throwable);
	}

	public static void writeFatal(Throwable throwable) {
		writeFatal(throwable, "Unexpected error", null);
	}

	public static void writeFatal(Throwable throwable, String subject, String details) {

		// Configuration may still be null here, in which case the entry shows bot: null.
		String botName = (configuration == null) ? null : configuration.getBotName();

		append(LEVEL_NAMES[0], applicationName + " " + dataPusherVersion + " (configuration: " + configFilePath + ", bot: " + botName + ")"
				+ System.lineSeparator() + subject + (details == null ? "" : System.lineSeparator() + details), throwable);
	}

	/**
	 * The whole entry is built in memory first and written in one call, under the class lock, so
	 * entries from different threads do not interleave.
	 */
	private static synchronized void append(String levelName, String message, Throwable throwable) {

		StringWriter	text	= new StringWriter();
		PrintWriter		printer	= new PrintWriter(text);

		printer.println(LocalDateTime.now() + " [" + levelName + "] " + (message == null ? "" : message));
		if (throwable != null)
			throwable.printStackTrace(printer);
		printer.flush();

		if (logfile == null) {
			System.err.print(text);
			return;
		}

		try (FileWriter writer = new FileWriter(logfile, true)) {
			writer.write(text.toString());
		}
		catch(IOException ex) {
			System.err.print(text);
		}
	}
}
