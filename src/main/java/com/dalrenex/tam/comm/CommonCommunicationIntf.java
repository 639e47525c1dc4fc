package com.dalrenex.tam.comm;

/**
 * Outbound communication channel that a caller may hand in instead of the
 * default http post.
 */
public interface CommonCommunicationIntf {

	/**
	 * Posts the XML to the url and returns the response body.
	 */
	public String postXML(String url, String xml) throws Exception;
}
