/*
 * Applies an XSLT stylesheet to an XML document, both read from character streams, and returns the
 * transformed output as a string.
 */
package com.dalrenex.tam.xslt;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TAMXslTransformer {
	public static String transform(Reader toTransform, Reader xsltReader) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// Each call builds a new factory and compiles the stylesheet afresh, so nothing is cached
		// between calls.
		Transformer transformer = transformerFactory.newTransformer(
				new StreamSource(xsltReader));
		StringWriter outStream = new StringWriter();
		transformer.transform(new StreamSource(toTransform), new StreamResult(outStream));
		return outStream.toString();
	}
}
