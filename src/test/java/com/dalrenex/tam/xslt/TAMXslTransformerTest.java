/*
 * Checks that TAMXslTransformer applies a stylesheet read from a Reader to XML read from a Reader
 * and returns the text output.
 */
package com.dalrenex.tam.xslt;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class TAMXslTransformerTest {

	@Test
	public void transformsWithTheStylesheet() throws Exception {
		String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
				+ "<xsl:for-each select=\"sites/site\"><xsl:value-of select=\"@name\"/>;</xsl:for-each>"
				+ "</xsl:template></xsl:stylesheet>";
		String out = TAMXslTransformer.transform(new StringReader("<sites><site name=\"Austin\"/><site name=\"Lima\"/></sites>"),
				new StringReader(xslt));
		// Names come in document order, each followed by ';', and the text method adds no XML
		// declaration.
		assertEquals("Austin;Lima;", out);
	}
}
