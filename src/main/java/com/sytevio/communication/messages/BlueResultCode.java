/*
 * Reply outcomes; the names must match the result_code text exactly.
 */
package com.sytevio.communication.messages;

public enum BlueResultCode {
	Success,
	Failure
}
