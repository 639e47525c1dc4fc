package com.dalrenex.tam.tpm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a generic template whose keys are enclosed in '@' characters.
 * 
 *
 */
public class Template {
	
	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.tpm.Template");
	
	private String templateString;
	private String templateName;
	private List<String> tokenList;
	
	public Template(String templateName, String templateString) {
		this.templateName = templateName;
		this.templateString = templateString;
		
		// Splitting on '@' puts literal text at even indexes and keys at odd ones. For example
		// "a@X@b" gives ["a","X","b"]. Trailing empty strings are dropped, and an unpaired '@'
		// turns the text after it into a key.
		tokenList = Arrays.asList(templateString.split("@"));
		if (lgr.isInfoEnabled()) {
			lgr.info(templateName + " Template keys: " + tokenList + " for template " + templateName);
		}
	}
	
	/**
	 * Obtains the list of tokens as <code>List</code>.
	 * 
	 * @return
	 */
	public List getTokens() {
		// Includes the literal text, not just keys. Arrays.asList returns a fixed-size list.
		return tokenList;
	}
	
	/**
	 * Applies the map onto the tokens in the template and returns an actual
	 * string.
	 * 
	 * @param subMap
	 * @return
	 */
	public String getAsString(HashMap<String,String> subMap) {
		StringBuffer buffer = new StringBuffer();
		int size = tokenList.size();
		
		// even tokens are literal text, odd tokens are keys into the map
		for (int i=0; i<size; i++) {
			if ( (i % 2) == 0)  {
				buffer.append(tokenList.get(i));
			} else {
				String key = tokenList.get(i);
				String value = subMap.get(key);
				// A key absent from the map is written as the text "null".
				buffer.append(value);
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Returns a String representation of the original, raw template string.
	 * 
	 * @return
	 */
	public String getRawCopy() {
		return templateString;
	}
}
