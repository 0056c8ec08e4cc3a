/*
 * Unchecked wrapper for any failure to read or parse the configuration file; it keeps the cause.
 */
package com.sytevio.installedapps;

public class ConfigurationLoadFailureException extends RuntimeException {

	public ConfigurationLoadFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
