/*
 * A background service that keeps a separate pusher service up to date. `serviceMain` reads the
 * home directory, configuration, logger and websocket, then schedules a cycle that starts the
 * pusher service if it is stopped and sends a Login request. The Login reply triggers a
 * GetDataPusherVersion request. If the server's version is newer than the local one,
 * `performUpdate` backs up the home directory, downloads a zip into a staging folder, unzips it,
 * stops the pusher service, copies the staged files over the home directory and restarts the
 * service. All paths are resolved against `executionHomeDirectory`, so it must be set before any
 * cycle runs.
 */
package com.sytevio.datapushertools;

import com.sytevio.communication.BlueClientWebSocket;
import com.sytevio.communication.BlueClientWebSocketNotConnectedOnWriteException;
import com.sytevio.communication.IBlueMessageHandler;
import com.sytevio.communication.IBlueReconnectHandler;
import com.sytevio.communication.IBlueUnmatchedMessageHandler;
import com.sytevio.communication.messages.AbstractBlueMessage;
import com.sytevio.communication.messages.BlueMessageServerResultToClient;
import com.sytevio.communication.messages.BlueResultCode;
import com.sytevio.installedapps.ConfigurationLoadFailureException;
import com.sytevio.installedapps.ConfigurationManager;
import com.sytevio.installedapps.IExecutionHomeDirectoryProvider;
import com.sytevio.installedapps.InstalledAppLogger;
import com.sytevio.installedapps.InstalledApplicationUtils;
import com.sytevio.utils.PortableUtils;
import com.sytevio.utils.ValueExtractionUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

public class SelfUpdateEngine extends AbstractService implements IBlueUnmatchedMessageHandler, IBlueMessageHandler, IExecutionHomeDirectoryProvider, IBlueReconnectHandler {

	/**
	 * Milliseconds (30 × 1000 = 30,000); `serviceMain` schedules with `TimeUnit.MILLISECONDS`, so
	 * the first cycle starts 30 s after startup.
	 */
	public final static long CHECK_FOR_UPDATES_INITIAL_DELAY = (1000 * 30); // 30 seconds
	/**
	 * 600,000 ms between the end of one cycle and the start of the next, because the schedule uses
	 * a fixed delay; an update with its 60 s pause pushes the next check back by that much.
	 */
	public final static long CHECK_FOR_UPDATES_DELAY = (1000 * 60 * 10); // 10 minutes
	/**
	 * Subfolder of the home directory that holds update.zip and its unzipped contents; backups
	 * skip it and it is deleted after a successful copy into production.
	 */
	public final static String DOWNLOAD_UPDATE_STAGING_FOLDER = "pending_updates";
	public final static String DOWNLOADED_UPDATE_PACKAGE_FILE_SHORT_NAME = "update.zip";
	/**
	 * Skipped when backing up, so the backup folder is never copied into itself.
	 */
	public final static String BACKUP_FOLDER_SHORT_NAME = "backup";
	public final static String SELF_SERVICENAME = "pusherupdater";

	private BlueClientWebSocket socket;
	private ConfigurationManager configurationManager;
	private String organizationName;
	/**
	 * Root for every path used here; taken from `args[0]` or the BLUE_HOME variable and also
	 * handed to `ConfigurationManager` through `IExecutionHomeDirectoryProvider`.
	 */
	private String executionHomeDirectory;

	public BlueClientWebSocket getSocket() {
		return socket;
	}

	public void setSocket(BlueClientWebSocket socket) {
		this.socket = socket;
	}

	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	@Override
	public String getExecutionHomeDirectory() {
		return executionHomeDirectory;
	}

	public void setExecutionHomeDirectory(String executionHomeDirectory) {
		this.executionHomeDirectory = executionHomeDirectory;
	}

	/**
	 * Passes this object as the reply handler, so the server's answer arrives in `handleMessage`
	 * under the GetDataPusherVersion operation. If the socket is not connected, the error is only
	 * logged and the next scheduled cycle tries again.
	 */
	public void checkIsUpdateNeeded() {

		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("id", InstalledApplicationUtils.getPusherSpecies(getExecutionHomeDirectory()));

		InstalledAppLogger.write("Contacting server to check whether code base update is needed...", 2);

		try {
			getSocket().sendMessage("GetDataPusherVersion", payloadBuilder.build(), getConfigurationManager().getConfiguration().getBotName(), getConfigurationManager().getConfiguration().getServerAuthKey(), this);
		}
		catch(BlueClientWebSocketNotConnectedOnWriteException ex) {
			InstalledAppLogger.write(ex, 1);
		}
	}

	/**
	 * Any exception from one step stops the later ones. A failed download therefore leaves the
	 * code base untouched, though the backup has already been made.
	 */
	public void performUpdate(String newVersionNumber) throws IOException {

		File downloadedZipFile	= null;

		backupCurrentVersion();

		downloadedZipFile = downloadUpdate(newVersionNumber);

		applyDownloadedUpdate(downloadedZipFile);
	}

	public File downloadUpdate(String newVersionNumber) throws IOException {

		String							updateURL		= null;
		URL								url				= null;
		ReadableByteChannel				rbc				= null;
		FileOutputStream				toFile			= null;
		File							downloadToFolder= null;
		File							downloadedFile	= null;

		// For a version "1.2.3" this gives `<updates URI>/<pusher species>/1.2.3.zip`; the species
		// is the same id sent in the version request.
		updateURL = getConfigurationManager().getConfiguration().getUpdatesURI().toString() + "/" + InstalledApplicationUtils.getPusherSpecies(getExecutionHomeDirectory()) + "/" + newVersionNumber + ".zip";

		try {
			url = new URL(updateURL);

			InstalledAppLogger.write("Downloading updated code base version from: '" + url.toString() + "'", 2);
			rbc = Channels.newChannel(url.openStream());

			downloadToFolder = new File(getExecutionHomeDirectory() + File.separator + DOWNLOAD_UPDATE_STAGING_FOLDER);
			if (!downloadToFolder.exists()) {
				// `mkdir` creates only the last level, so the home directory must already exist.
				downloadToFolder.mkdir();
			}

			downloadedFile = new File(getExecutionHomeDirectory() + File.separator + DOWNLOAD_UPDATE_STAGING_FOLDER + File.separator + DOWNLOADED_UPDATE_PACKAGE_FILE_SHORT_NAME);
			// Truncates any update.zip left from an earlier attempt.
			toFile = new FileOutputStream(downloadedFile);
			// Copies from the HTTP stream into the file; `Long.MAX_VALUE` places no size limit on
			// the download.
			toFile.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);

			toFile.close();
			rbc.close();
		}
		catch(Exception ex) {

			// Every failure here, including a malformed URL or an I/O error, leaves as an
			// unchecked exception carrying the URL rather than as the declared `IOException`.
			throw new RuntimeException("Error downloading update from URL: " + updateURL, ex);
		}

		return downloadedFile;
	}

	/**
	 * Copies each top-level entry of the home directory into the backup folder. Only entries that
	 * are both directories and named like the backup or staging folder (case-insensitive) are
	 * skipped; a plain file with one of those names is still copied.
	 */
	public void backupCurrentVersion() {

		String		backupFolderPath		= null;
		File		backupFolder			= null;
		File[]		files					= null;

		backupFolderPath	= getExecutionHomeDirectory() + File.separator + BACKUP_FOLDER_SHORT_NAME;
		backupFolder		= new File(backupFolderPath);

		InstalledAppLogger.write("Attempting to backup current code base to '" + backupFolderPath + "'", 2);

		if (!backupFolder.exists()) {
			InstalledAppLogger.write("backup directory does not exist - creating it", 2);
			if (!backupFolder.mkdir()) {
				throw new RuntimeException("failed to create directory: " + backupFolderPath);
			}
		}

		// `listFiles` yields null when the home path is not a readable directory, and the loop
		// then throws `NullPointerException`.
		files = (new File(getExecutionHomeDirectory())).listFiles();

		for(File file : files) {
			if (    ((file.getName().equalsIgnoreCase(BACKUP_FOLDER_SHORT_NAME)) || (file.getName().equalsIgnoreCase(DOWNLOAD_UPDATE_STAGING_FOLDER))) &&
					(file.isDirectory())
			)
				continue;

			// copy the file ...
			try {
				// The first copy failure aborts the backup and, through `performUpdate`, the whole
				// update.
				PortableUtils.copyDirectory(file, backupFolder);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The pusher service is restarted in `finally` even when copying fails, so it is never left
	 * stopped. A copy failure is rethrown only after that restart.
	 */
	public void applyDownloadedUpdate(File downloadedZipFile) {

		RuntimeException	applyException		= null;
		File				mainDirectory		= new File(getExecutionHomeDirectory());
		File				stagingDirectory	= new File(getExecutionHomeDirectory() + File.separator + DOWNLOAD_UPDATE_STAGING_FOLDER);
		String				serviceName			= null;
		long				sleepMs				= 0;

		InstalledAppLogger.write("Unzipping downloaded update file", 2);
		unzipUpdateFile(downloadedZipFile, stagingDirectory);

		InstalledAppLogger.write("Deleting zip file", 2);
		// Must happen before the staged files are listed for copying, or update.zip would be
		// copied into the home directory with them. The result of `delete` is not checked.
		downloadedZipFile.delete();

		serviceName	= InstalledApplicationUtils.getPusherServiceName();

		InstalledAppLogger.write("Stopping the pusher service: " + serviceName, 2);
		InstalledAppLogger.write(InstalledApplicationUtils.stopService(serviceName), 2);

		// Gives the stopped service 60 s before its files are overwritten; an interrupt only
		// shortens the wait and is logged, and copying continues.
		sleepMs = (1000 * 60);	// 60 seconds

		InstalledAppLogger.write("Sleeping for " + (sleepMs /1000) + " seconds...", 2);
		try {
			Thread.sleep(sleepMs);
		} catch (InterruptedException e1) {
			
			InstalledAppLogger.write(e1, 1);
		}


		try {

			InstalledAppLogger.write("Copying staged code base files into production", 2);
			// Copies every entry left in the staging folder, so anything that was already there
			// before this update is copied too.
			File[] stagedFiles = stagingDirectory.listFiles();

			for(File stagedFile : stagedFiles) {
				// copy the file ...
				PortableUtils.copyDirectory(stagedFile, mainDirectory);
			}

			InstalledAppLogger.write("Deleting staging directory ('" + stagingDirectory.getAbsolutePath() + "')", 2);
			// Failure to delete the staging folder is only logged and does not count as a failed
			// update.
			try {
				PortableUtils.deleteDirectory(stagingDirectory);
			}
			catch(IOException ex) {

				InstalledAppLogger.write(ex, 1);
			}
		}
		catch(Exception ex) {

			// Held rather than thrown so the `finally` block can restart the service first.
			applyException = new RuntimeException(ex);
		}
		finally {

			InstalledAppLogger.write("Starting the pusher service: " + serviceName, 2);
			InstalledAppLogger.write(InstalledApplicationUtils.startService(serviceName), 2);
		}

		if (applyException != null)
			throw applyException;
	}

	/**
	 * Extracts every entry under `targetFolder`. Any failure, including an entry resolving outside
	 * the folder, ends extraction with a `RuntimeException`; entries written before it stay on
	 * disk.
	 */
	private static void unzipUpdateFile(File downloadedZipFile, File targetFolder) {

		try {

			ZipInputStream	zipIn		= null;
			ZipEntry		entry		= null;
			String			filePath	= null;

			zipIn = new ZipInputStream(new FileInputStream(downloadedZipFile));

			String			targetCanonicalPath	= targetFolder.getCanonicalPath();

			entry = zipIn.getNextEntry();
			while (entry != null) {
				filePath = targetFolder.getAbsolutePath() + File.separator + entry.getName();

				String entryCanonicalPath = new File(filePath).getCanonicalPath();
				// Compares canonical paths so entries like "../x" are caught after ".." is
				// resolved. The separator is appended so that a sibling such as "pending_updates2"
				// is not accepted as a prefix match of "pending_updates".
				if (!entryCanonicalPath.equals(targetCanonicalPath) && !entryCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
					zipIn.close();
					throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
				}

				if (!entry.isDirectory()) {

					// make sure the containing directory exists ...
					File containingDirectory = new File(filePath).getParentFile();

					// Zip files need not list directory entries before their files, so parent
					// directories are created on demand.
					if (!containingDirectory.exists()) {
						containingDirectory.mkdirs();
					}

					// if the entry is a file, extract it
					extractFileFromZip(zipIn, filePath);
				} else {
					// if the entry is a directory, make the directory
					File dir = new File(filePath);
					dir.mkdir();
				}
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}
			zipIn.close();		
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * `read` returns -1 at the end of the current entry, not of the whole archive, so the loop
	 * writes just one entry's bytes.
	 */
	private static void extractFileFromZip(ZipInputStream zipIn, String filePath) throws IOException {

		final int 				BUFFER_SIZE	= 4096;

		BufferedOutputStream 	bos 		= null;
		byte[] 					bytesIn		= null;
		int 					read		= 0;

		bos		= new BufferedOutputStream(new FileOutputStream(filePath));
		bytesIn = new byte[BUFFER_SIZE];
		read	= 0;

		while ((read = zipIn.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
		}

		bos.close();
	}

	@Override
	public void handleMessage(AbstractBlueMessage message) {

		handleMessage(message, null);
	}

	@Override
	public void handleMessage(AbstractBlueMessage message, Object passThrough) {

		// Casts without checking, so a reply of any other message type throws
		// `ClassCastException`. Operation names other than the two below are ignored.
		BlueMessageServerResultToClient 	response			= (BlueMessageServerResultToClient)message;

		if ("GetDataPusherVersion".equals(response.getOperationName())) {
			// got the current version of the code base ...

			try {
				handleReceivedOperationVersionMessage(response);
			}
			catch(Exception ex) {
				InstalledAppLogger.writeFatal(ex);
			}
		}
		else if ("Login".equals(response.getOperationName())) {
			try {

				// The organization name is only set on success, but the version check below runs
				// even after a failed login.
				if (response.getResultCode() == BlueResultCode.Success) {

					setOrganizationName(InstalledApplicationUtils.extractOrganizationNameFromLoginResponsePayload(response.getPayloadJson(), this.configurationManager.getConfiguration().getBotName()));
				}

				checkIsUpdateNeeded();
			}
			catch(Exception ex) {

				InstalledAppLogger.writeFatal(ex);
			}
		}
	}

	@Override
	public void handleUnmatchedMessage(AbstractBlueMessage message) {

		InstalledAppLogger.write("Received unmatched message: " + message.getMessageID(), 3);
	}

	/**
	 * Logs and stops when the server reports failure or omits "version". The update runs only when
	 * the server's version is strictly greater than the locally recorded one.
	 */
	private void handleReceivedOperationVersionMessage(BlueMessageServerResultToClient message) throws IOException {

		String		localVersion = null;
		String		version		 = null;
		JsonObject	json		 = null;

		if (message.getResultCode() != BlueResultCode.Success) {

			InstalledAppLogger.writeFatal(null, "Blue Server Resposne: " + message.getResultCode(), message.toJsonString());
			return;
		}

		json		= message.getPayloadJson();
		version		= ValueExtractionUtilities.extractStringValue(json, "version");

		if (version == null) {

			InstalledAppLogger.writeFatal(null, "Blue Server returned null version", message.toJsonString());
			return;
		}

		localVersion = InstalledApplicationUtils.loadCurrentVersion(getExecutionHomeDirectory());

		InstalledAppLogger.write("Server says current version is: '" + version + "'.  I have '" + localVersion + "'", 2);
		if (compareVersions(version, localVersion) > 0) {
			InstalledAppLogger.write("Attempting to self-update code base...", 2);

			performUpdate(version);
		}
	}

	/**
	 * Compares dot-separated parts left to right. Parts are compared as numbers when both are all
	 * digits, otherwise as strings: "1.10" vs "1.9" is positive because 10 > 9, while "10" vs "9a"
	 * is negative because of string order. When all shared parts tie, the longer version wins:
	 * "1.2" vs "1.2.1" gives 2 − 3 = -1.
	 */
	private static int compareVersions(String version, String otherVersion) {

		String[]	parts		= version.split("\\.");
		String[]	otherParts	= otherVersion.split("\\.");
		int			result		= 0;

		for (int i = 0; result == 0 && i < Math.min(parts.length, otherParts.length); i++) {
			if (parts[i].matches("\\d+") && otherParts[i].matches("\\d+"))
				result = Long.compare(Long.parseLong(parts[i]), Long.parseLong(otherParts[i]));
			else
				result = parts[i].compareTo(otherParts[i]);
		}

		return (result != 0) ? result : (parts.length - otherParts.length);
	}

	/**
	 * If the pusher service is stopped, it is started and given 10 s before the cycle goes on to
	 * log in. Errors are logged rather than thrown, so login still follows.
	 */
	public void checkForServiceRunning() {

		String 			serviceName			= null;
		long			sleepMs				= 0;

		serviceName = InstalledApplicationUtils.getPusherServiceName();

		try {
			InstalledAppLogger.write("Checking to ensure pusher service (" + serviceName + ") is running", 2);

			if (!InstalledApplicationUtils.isServiceRunning(serviceName)) {
				InstalledAppLogger.write("Pusher was not running, starting now...", 1);

				InstalledAppLogger.write(InstalledApplicationUtils.startService(serviceName), 2);

				sleepMs = (1000 * 10); // 10 seconds


				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException e1) {
					InstalledAppLogger.write(e1, 1);
				}
			}
		}
		catch(Exception ex) {

			InstalledAppLogger.writeFatal(ex);
		}
	}

	/**
	 * Passes this object as the handler, so the Login reply reaches `handleMessage`, which then
	 * starts the version check.
	 */
	private void beginLogin() {

		String botName		= getConfigurationManager().getConfiguration().getBotName();
		String signingKey	= getConfigurationManager().getConfiguration().getServerAuthKey();

		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("include_accounts", true);

		try {
			getSocket().sendMessage("Login", payloadBuilder.build(), botName, signingKey, this);
		}
		catch(BlueClientWebSocketNotConnectedOnWriteException ex) {
			InstalledAppLogger.write(ex, 1);
		}
	}

	@Override
	public int serviceMain(String[] args) throws ServiceException {

		ConfigurationManager 		configurationManager		= null;
		
		try {

			// A command-line argument takes precedence over the BLUE_HOME environment variable.
			if (args != null && args.length > 0) {
				setExecutionHomeDirectory(args[0]);
			}
			else {
				setExecutionHomeDirectory(System.getenv("BLUE_HOME"));
			}

			InstalledAppLogger.applicationName = "Data Pusher Updater";

			configurationManager = new ConfigurationManager(this);

			InstalledAppLogger.configFilePath = configurationManager.buildConfigurationFilePath(null);
			// Needs the home directory set above, because the log file path is built from it.
			InstalledAppLogger.init("updater_log.txt", getExecutionHomeDirectory() + File.separator  + InstalledApplicationUtils.LOGFILE_RELATIVE_PATH);
			InstalledAppLogger.dataPusherVersion = InstalledApplicationUtils.loadCurrentVersion(getExecutionHomeDirectory());


			this.configurationManager = configurationManager;

			// If loading the configuration fails, the failure is logged and the load is attempted
			// once more before giving up.
			try {
				InstalledAppLogger.configuration = this.configurationManager.getConfiguration();
			} catch (ConfigurationLoadFailureException e) {
				InstalledAppLogger.writeFatal(e);

				try {
					InstalledAppLogger.configuration = this.configurationManager.getConfiguration();
				} catch (Exception e1) {
					InstalledAppLogger.writeFatal(e1);
				}
			}

			// Any exception during setup is logged and scheduling still goes ahead, so cycles run
			// with whichever fields were set.
			this.socket = new BlueClientWebSocket(this.configurationManager.getConfiguration().getServerWsURI(), null, this, InstalledAppLogger.getLogfile());

			InstalledAppLogger.setLoggingLevel(3);
		} catch (Exception e) {
			InstalledAppLogger.writeFatal(e);
		}

		// Catches every exception because, with `scheduleWithFixedDelay`, an exception escaping
		// the task would cancel all later runs.
		Runnable mainExecution = new Runnable() {

			@Override
			public void run() {

				try {

					checkForServiceRunning();

					beginLogin();
				}
				catch(Exception ex) {

					try {
						InstalledAppLogger.writeFatal(ex);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		// A single thread, so cycles never overlap; an update in progress delays the next check.
		ScheduledExecutorService selfUpdateExecutor = Executors.newScheduledThreadPool(1);
		selfUpdateExecutor.scheduleWithFixedDelay(mainExecution, SelfUpdateEngine.CHECK_FOR_UPDATES_INITIAL_DELAY, SelfUpdateEngine.CHECK_FOR_UPDATES_DELAY, TimeUnit.MILLISECONDS);

		// Returns at once; the work continues on the executor's thread.
		return 0;
	}

	/**
	 * Runs the same setup outside a service host. The executor's thread is non-daemon, so it keeps
	 * the JVM alive after `serviceMain` returns.
	 */
	public static void main(String[] args) {

		SelfUpdateEngine updater = null;

		updater = new SelfUpdateEngine();

		try {
			updater.serviceMain(args);
		} catch (ServiceException ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Connection callbacks only log; they do not trigger a login or a version check.
	 */
	@Override
	public void onReconnect() {
		InstalledAppLogger.write("Connection established successfully", 2);
	}

	@Override
	public void onReconnectAttemptFailed(Exception ex) {
		InstalledAppLogger.write("Failed to connect", ex, 1);
	}

	@Override
	public void onReconnectAttemptFailed(String message) {
		InstalledAppLogger.write(message, 1);
	}

	@Override
	public void onConnectionLost(String message) {
		InstalledAppLogger.write(message, 1);
	}
}
