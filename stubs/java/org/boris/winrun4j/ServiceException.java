// Stand-in for WinRun4J's ServiceException, thrown by serviceMain.
package org.boris.winrun4j;

public class ServiceException extends Exception {
}
