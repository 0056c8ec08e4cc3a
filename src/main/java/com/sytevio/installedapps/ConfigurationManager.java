/*
 * Loads config.json from the execution home directory on the first request and caches it.
 * getConfiguration is synchronized, so concurrent first calls parse only once. A failed load
 * leaves the cache empty, so the next call tries again.
 */
package com.sytevio.installedapps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.json.Json;
import javax.json.JsonReader;

public class ConfigurationManager {

	public final static String DEFAULT_CONFIGURATION_FILE_NAME = "config.json";

	private final IExecutionHomeDirectoryProvider executionHomeDirectoryProvider;
	private Configuration configuration;

	public ConfigurationManager(IExecutionHomeDirectoryProvider executionHomeDirectoryProvider) {
		this.executionHomeDirectoryProvider = executionHomeDirectoryProvider;
	}

	public String buildConfigurationFilePath(String fileName) {

		// A null name selects config.json; for example, home C:\app gives C:\app\config.json on
		// Windows.
		return executionHomeDirectoryProvider.getExecutionHomeDirectory() + File.separator + (fileName == null ? DEFAULT_CONFIGURATION_FILE_NAME : fileName);
	}

	public synchronized Configuration getConfiguration() {

		String path = buildConfigurationFilePath(null);

		if (configuration == null) {
			try (JsonReader reader = Json.createReader(new FileReader(path))) {
				configuration = new Configuration(reader.readObject());
			}
			catch(IOException | RuntimeException ex) {
				throw new ConfigurationLoadFailureException("Could not load the configuration from '" + path + "'", ex);
			}
		}

		return configuration;
	}
}
