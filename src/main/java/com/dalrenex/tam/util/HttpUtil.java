package com.dalrenex.tam.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts XML documents over http.
 */
public class HttpUtil {

	private static final Logger lgr = LoggerFactory.getLogger(HttpUtil.class);

	/**
	 * Posts the XML read from the stream to the url.
	 * 
	 * @return the status code and the response body
	 */
	public static HttpStatus doHttpXMLPost(String url, InputStream xml) throws HttpException, IOException {
		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new ByteArrayRequestEntity(xml.readAllBytes(), "text/xml; charset=UTF-8"));
			int code = new HttpClient().executeMethod(post);
			HttpStatus status = new HttpStatus(code, post.getResponseBodyAsString());
			if (lgr.isDebugEnabled())
				lgr.debug("POST " + url + " returned " + status);
			return status;
		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * Posts the XML to the url.
	 * 
	 * @return the response body
	 */
	public static String doHttpXMLPost(String url, String xml) throws HttpException, IOException {
		return doHttpXMLPost(url, new ByteArrayInputStream(xml.getBytes("UTF-8"))).getResponse();
	}
}
