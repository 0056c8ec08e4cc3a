/*
 * Tests SelfUpdateEngine on a temporary home folder. Unpacking must refuse archive entries that
 * climb out and must report failed copies. Backup must skip its own folder and pending_updates,
 * and a failed or not newer version reply must start nothing. A missing config.json must fail to
 * load. A full run against BlueServerStandIn must replace the install, keep the old files in
 * backup and leave the service running.
 */
package com.sytevio.datapushertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bluestandin.BlueServerStandIn;
import com.sytevio.communication.messages.BlueMessageServerResultToClient;
import com.sytevio.installedapps.ConfigurationLoadFailureException;
import com.sytevio.installedapps.ConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelfUpdateEngineTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Arguments alternate entry name and text; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static File zip(File zipFile, String... namesAndTexts) throws IOException {
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zipFile;
	}

	private SelfUpdateEngine engineOn(File home) {
		SelfUpdateEngine engine = new SelfUpdateEngine();
		home.mkdirs();
		engine.setExecutionHomeDirectory(home.getPath());
		return engine;
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns that port
	 * number.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void zipEntryOutsideStagingFolderIsRefused() throws IOException {
		File home = temporaryFolder.newFolder("home");
		// The second entry climbs two levels up from its extraction folder.
		File zipFile = zip(new File(home, "pending_updates/update.zip"), "ok.txt", "ok", "../../escaped.txt", "bad");

		try {
			engineOn(home).applyDownloadedUpdate(zipFile);
			fail("an entry outside the staging folder was accepted");
		}
		catch(RuntimeException expected) {
		}
		// Beyond the exception, nothing may have been written outside, here checked at the
		// temporary root.
		assertFalse(new File(temporaryFolder.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void failedCopyIntoInstallFolderIsReported() throws IOException {
		File home = temporaryFolder.newFolder("home");
		write(new File(home, "conf/settings.txt"), "s");

		try {
			// The archive holds a plain file named conf while home already has a non-empty conf
			// folder, so the copy cannot replace it and must fail loudly.
			engineOn(home).applyDownloadedUpdate(zip(new File(home, "pending_updates/update.zip"), "conf", "a file"));
			fail("a failed copy was reported as applied");
		}
		catch(RuntimeException expected) {
		}
	}

	@Test
	public void backupSkipsBackupAndStagingFolders() throws IOException {
		File home = temporaryFolder.newFolder("home");
		write(new File(home, "version.txt"), "1.0.0");
		write(new File(home, "conf/settings.txt"), "s");
		write(new File(home, "backup/old.txt"), "old");
		write(new File(home, "pending_updates/update.zip"), "zip");

		engineOn(home).backupCurrentVersion();

		assertEquals("1.0.0", read(new File(home, "backup/version.txt")));
		assertEquals("s", read(new File(home, "backup/conf/settings.txt")));
		// Backing up into home/backup must not copy backup into itself or copy the staged update.
		assertFalse(new File(home, "backup/backup").exists());
		assertFalse(new File(home, "backup/pending_updates").exists());
	}

	@Test
	public void versionResultThatFailedOrIsNotNewerStartsNoUpdate() throws IOException {
		File home = temporaryFolder.newFolder("home");
		SelfUpdateEngine engine = engineOn(home);
		write(new File(home, "version.txt"), "1.10.0");

		// A Failure reply must be ignored even though 2.0.0 is newer.
		engine.handleMessage(new BlueMessageServerResultToClient("{\"message_id\":\"1\",\"operation\":\"GetDataPusherVersion\",\"result_code\":\"Failure\",\"payload\":{\"version\":\"2.0.0\"}}"));
		// Compared as text, "1.9.0" would sort after "1.10.0"; the test requires comparing by
		// number parts, so 1.9.0 is older and nothing happens.
		engine.handleMessage(new BlueMessageServerResultToClient("{\"message_id\":\"2\",\"operation\":\"GetDataPusherVersion\",\"result_code\":\"Success\",\"payload\":{\"version\":\"1.9.0\"}}"));

		// No backup folder means no update was begun.
		assertFalse(new File(home, "backup").exists());
	}

	@Test(expected = ConfigurationLoadFailureException.class)
	public void missingConfigurationFailsToLoad() throws IOException {
		// The engine serves as the home directory provider; the missing file's
		// FileNotFoundException must arrive wrapped.
		new ConfigurationManager(engineOn(temporaryFolder.newFolder("home"))).getConfiguration();
	}

	/**
	 * The run may last up to 240000 ms (4 minutes), polled below.
	 */
	@Test(timeout = 240000)
	public void updatesTheInstallFromTheServer() throws Exception {
		File home = temporaryFolder.newFolder("home");
		File updates = temporaryFolder.newFolder("updates");
		// Service state is read from the folder named by SC_STATE_DIR; deleting the file at 706
		// first means only a write made during this run can end the loop.
		File serviceState = new File(System.getenv("SC_STATE_DIR"), "datapusher");
		File log = new File(home, "logs/updater_log.txt");
		int wsPort = freePort();
		int httpPort = freePort();
		// The same bot name and key as config.json, so signatures match and Login can return Org
		// One.
		BlueServerStandIn server = new BlueServerStandIn(wsPort, httpPort, updates, "bot1", "key1", "Org One");
		SelfUpdateEngine engine = new SelfUpdateEngine();

		write(new File(home, "config.json"), "{\"bot_name\": \"bot1\", \"server_auth_key\": \"key1\", \"server_ws_uri\": \"ws://localhost:" + wsPort + "\", \"updates_uri\": \"http://localhost:" + httpPort + "\"}");
		write(new File(home, "species.txt"), "mysql");
		write(new File(home, "version.txt"), "1.9.0");
		write(new File(home, "pusher.jar"), "old");
		write(new File(home, "conf/settings.txt"), "s");
		// The only offered version for species mysql; it adds plugins/extra.txt and leaves conf
		// untouched, so settings.txt must survive.
		zip(new File(updates, "mysql/1.10.0.zip"), "version.txt", "1.10.0", "pusher.jar", "new", "plugins/extra.txt", "extra");
		serviceState.delete();

		server.start();
		try {
			engine.serviceMain(new String[] { home.getPath() });

			// Polls every 500 ms until version.txt reads 1.10.0, pending_updates is gone and the
			// service state reads RUNNING.
			while (!(read(new File(home, "version.txt")).equals("1.10.0") && !new File(home, "pending_updates").exists()
					&& serviceState.exists() && read(serviceState).equals("RUNNING")))
				Thread.sleep(500);

			// The updater log must show both that the service was started and that it was stopped.
			assertTrue(read(log).contains("Pusher was not running, starting now"));
			assertTrue(read(log).contains("Stopping the pusher service: datapusher"));
			assertEquals("Org One", engine.getOrganizationName());
			assertEquals("new", read(new File(home, "pusher.jar")));
			assertEquals("extra", read(new File(home, "plugins/extra.txt")));
			assertEquals("s", read(new File(home, "conf/settings.txt")));
			assertEquals("1.9.0", read(new File(home, "backup/version.txt")));
			assertEquals("old", read(new File(home, "backup/pusher.jar")));
		}
		finally {
			server.stop();
		}
	}
}
