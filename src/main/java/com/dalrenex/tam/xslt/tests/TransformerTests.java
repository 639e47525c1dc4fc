/*
 * Runs the XSLT transformer on two fixed documents and stylesheets read from absolute local file
 * paths, timing each call and printing the elapsed milliseconds with the output.
 */
package com.dalrenex.tam.xslt.tests;

import com.dalrenex.tam.xslt.TAMXslTransformer;

import java.io.FileReader;

import junit.framework.TestCase;

public class TransformerTests extends TestCase {
	public static void main(String[] args) {
	}
	
	/**
	 * Elapsed time covers only the transform call, not opening the files; nothing is asserted, so
	 * a test fails only when an exception is thrown.
	 */
	public void testDnTransformer() throws Exception {
		FileReader reader = new FileReader("c:/temp/CustomerView.xml");
		FileReader xsltReader = new FileReader("c:/sandbox/cha/src/com/dalrenex/cha/xslt/dn.xslt");
		long ts1 = System.currentTimeMillis();
		String s = TAMXslTransformer.transform(reader, xsltReader);
		long ts2 = System.currentTimeMillis();
		System.out.println("Transformation took " + (ts2 - ts1) + 
                " Transformed Data: " + s);
	}
	
	public void testTeamTransformer() throws Exception {
		FileReader reader = new FileReader("c:/temp/SiteView.xml");
		FileReader xsltReader = new FileReader("c:/sandbox/aha/src/com/dalrenex/aha/xslt/agent-groups.xslt");
		long ts1 = System.currentTimeMillis();
		String s = TAMXslTransformer.transform(reader, xsltReader);
		long ts2 = System.currentTimeMillis();
		System.out.println("Transformation took " + (ts2 - ts1) + 
                " Transformed Data: " + s);		
	}
}
