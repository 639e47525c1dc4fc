package com.dalrenex.tam.util;

import org.jboss.util.id.GUID;

/**
 * Generates globally unique strings.
 * 
 *
 */
public class UIDGenerator {

	/**
	 * Generates a globally unique string that can be used as a call-id.
	 * 
	 * @return
	 */
	public static String generate() {
		// Returns a new JBoss GUID string on every call.
		return GUID.asString();
	}
	
}
