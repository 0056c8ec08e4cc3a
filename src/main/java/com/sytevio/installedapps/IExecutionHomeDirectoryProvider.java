/*
 * Declares one method that returns the execution home directory as a String.
 */
package com.sytevio.installedapps;

public interface IExecutionHomeDirectoryProvider {

	String getExecutionHomeDirectory();
}
