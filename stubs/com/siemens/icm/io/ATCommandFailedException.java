/*
 * Stand-in for the GSM module's firmware API (com.siemens.icm.io): the exception that the
 * module's AT channel throws. Only what the program uses.
 */
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception {
	public ATCommandFailedException(String msg) {
		super(msg);
	}
}
