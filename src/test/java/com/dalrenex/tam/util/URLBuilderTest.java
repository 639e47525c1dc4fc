/*
 * Covers URLBuilder.buildUrl with and without form encoding and with a query already in the base
 * URL, plus UIDGenerator giving different non-empty ids.
 */
package com.dalrenex.tam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.LinkedHashMap;

import org.junit.Test;

public class URLBuilderTest {

	@Test
	public void appendsAttributesWithQuestionMarkAndAmpersand() {
		LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put("xpath", "/site[@id='a b']");
		attrs.put("realm", "");
		// With true, values are form-encoded ('/' as %2F, space as '+'); an empty value still
		// gives "realm=".
		assertEquals("http://h:1/ca?xpath=%2Fsite%5B%40id%3D%27a+b%27%5D&realm=", URLBuilder.buildUrl("http://h:1/ca", attrs, true));
		assertEquals("http://h:1/ca?xpath=/site[@id='a b']&realm=", URLBuilder.buildUrl("http://h:1/ca", attrs));
		// A base that already has '?' gets '&' before the first attribute; the LinkedHashMap keeps
		// insertion order.
		assertEquals("http://h:1/ca?v=1&xpath=/site[@id='a b']&realm=", URLBuilder.buildUrl("http://h:1/ca?v=1", attrs));
	}

	@Test
	public void generatesDistinctIds() {
		String id = UIDGenerator.generate();
		assertNotEquals(id, UIDGenerator.generate());
		assertEquals(false, id.isEmpty());
	}
}
