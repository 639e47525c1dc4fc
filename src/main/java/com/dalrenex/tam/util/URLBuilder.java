package com.dalrenex.tam.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help building up a URL from a basic url and a list of attributes that are
 * needed as part of the URL.
 * 
 *
 */
public class URLBuilder {

	private static final Logger lgr = LoggerFactory.getLogger(URLBuilder.class);

	private StringBuffer buffer;
	/**
	 * True once the query already holds a name=value pair, so the next attribute must be preceded
	 * by '&'.
	 */
	private boolean hasAttribureAfterQMark = false;
	
    /**
     * Construct the <code>URLBuilder</code> object with the given <code>initUrl</code> as
     * the initial URL.
     * 
     * @param initUrl
     */
    public URLBuilder(String initUrl) {
    	buffer = new StringBuffer(initUrl);
    	initUrl(buffer);
    }
    
    /**
     * Initializes the buffer by adding the '?' if it is needed.
     */
    private void initUrl(StringBuffer buffer) {
    	int idx = buffer.indexOf("?");
    	if (idx < 0) {
    		// just add the "?";
    		buffer.append("?");
    	} else {
    		if (buffer.indexOf("=", idx) > 0) {
    			hasAttribureAfterQMark = true;
    		}
    	}
    }

    /**
     * Adds a set of request attributes to the url, optionally encoding their values.
     * 
     * @param attrMap	the map of attributes that stores the attribute name and their value.
     * @param encode	to encode each value.
     */
    public void addAttributes(HashMap<String,String> attrMap, boolean encode) {
    	addParameters(buffer, attrMap, encode);
    }

    /**
     * Adds a set of request attributes to the url. The values in the map
     * are <b>not</b> encoded before appending to the {@link URL}.
     * 
     * @param attrMap
     */
    public void addAttributes(HashMap<String,String> attrMap) {
    	addAttributes(attrMap, false);
    }
    
    /**
     * Appends the given set of attributes from <code>attrMap</code> to the given buffer. Each
     * value will be encoded based on the value of <code>encode</code>.
     * 
     * @param buffer	the buffer to which the attributes to be appended.
     * @param attrMap	the map of attributes.
     * @param encode	encode the values based on this. 
     */
    private void addParameters(StringBuffer buffer, HashMap<String,String> attrMap, boolean encode) {
    	// HashMap iteration order is unspecified, so the parameter order in the URL may vary
    	// between runs.
    	Iterator<String> keys = attrMap.keySet().iterator();
    	
    	while(keys.hasNext()) {
    		String key = keys.next();
    		
    		// The flag persists across calls, so repeated addAttributes calls keep appending with
    		// '&'.
    		if (hasAttribureAfterQMark) {
    			buffer.append("&");
    		} else {
    			hasAttribureAfterQMark = true;
    		}
    		
    		// Keys are never encoded; only values are, and only when encode is true.
    		buffer.append(key);
    		buffer.append("=");
    		
    		String value = attrMap.get(key);
    		if (encode && (value != null)) {
    			try {
    				value = URLEncoder.encode(value, "UTF-8");
				} catch(Exception e) {
					lgr.warn("Exception while encoding the value: " + value, e);
				}
    		}
    		
    		// A null value leaves "key=" with an empty value.
    		if (value != null)
    			buffer.append(value);
    	}
    }
    
    /**
     * Returns the specified URL after adding the set of attributes using "?" to start
     * and "&" to separate attributes.
     * 
     * @return
     */
    public String getUrlString() {
    	return buffer.toString();
    }
    
    /**
     * Obtains the {@link URL} encapsulating the specified url string and the set of attributes
     * added to the URL.
     * 
     * @return
     * @throws MalformedURLException	
     */
    public URL getUrl() throws MalformedURLException {
    	return new URL(buffer.toString());
    }

    /**
     * Builds the URL string using the first argument <code>initUrl</code> as the base URL
     * and the parameters in the <code>attrMap</code> added to the URL. If the {@link URL}
     * already has some parameters as part of the query, the new parameters are added to this
     * set of parameters with appropriate "&" separator.
     * 
     * @param initUrl
     * @param attrMap
     * @param encodeAttributes
     * @return
     */
    public static String buildUrl(String initUrl, HashMap<String,String> attrMap, boolean encodeAttributes) {
    	URLBuilder builder = new URLBuilder(initUrl);
    	builder.addAttributes(attrMap, encodeAttributes);
    	return builder.getUrlString();
    }
    
    /**
     * Builds the URL string using the first argument <code>initUrl</code> as the base URL
     * and the parameters in the <code>attrMap</code> added to the URL.
     * 
     * @param initUrl
     * @param attrMap
     * @return
     */
    public static String buildUrl(String initUrl, HashMap<String,String> attrMap) {
    	return buildUrl(initUrl, attrMap, false);
    }
}
