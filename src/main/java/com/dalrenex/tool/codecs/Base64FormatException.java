/*
 * Checked exception holding just a message, with no wrapped cause.
 */
package com.dalrenex.tool.codecs;

public class Base64FormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64FormatException(String msg){
		super(msg);
	}

}
