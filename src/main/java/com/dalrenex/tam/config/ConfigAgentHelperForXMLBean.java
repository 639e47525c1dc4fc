/*
 * Sends the config agent an HTTP GET whose query parameters carry the xpath, the attribute
 * selection and the realm, and returns the body only when the status is 200, otherwise throwing.
 * getServerMappings sends such a query for all attributes with an empty realm and parses the
 * answer with XMLBeans. It fails on the first error element, and otherwise turns each
 * server-mapping element under result into a ServerMapping, with numeric attributes converted
 * through toLong.
 */
package com.dalrenex.tam.config;

import com.dalrenex.tam.util.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.xmlbeans.XmlObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Queries the config agent and reads its answers with XMLBeans.
 */
public class ConfigAgentHelperForXMLBean {

	private static final Logger lgr = LoggerFactory.getLogger(ConfigAgentHelperForXMLBean.class);

	/**
	 * Asks the config agent for the elements that the xpath selects, with the given
	 * attributes ("*" for all), in the given realm.
	 * 
	 * @return the config agent's answer, a &lt;result&gt; document
	 */
	public static String sendQuery(String url, String xpath, String attributes, String realm) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("xpath", xpath);
		params.put("attributes", attributes);
		// A null realm is sent as an empty value.
		params.put("realm", realm == null ? "" : realm);
		GetMethod get = new GetMethod(URLBuilder.buildUrl(url, params, true));
		try {
			int code = new HttpClient().executeMethod(get);
			// The body is read before the status check, so failing replies are still logged at
			// debug level.
			String response = get.getResponseBodyAsString();
			if (lgr.isDebugEnabled())
				lgr.debug("Config agent returned " + code + " for " + xpath + ": " + response);
			if (code != 200)
				throw new Exception("Config agent returned HTTP code " + code + " for " + xpath);
			return response;
		} finally {
			// Runs on success, on a non-200 status and on any exception.
			get.releaseConnection();
		}
	}

	/**
	 * Returns the server-mapping elements that the xpath selects.
	 */
	public static List<ServerMapping> getServerMappings(String url, String xpath) throws Exception {
		XmlObject doc = XmlObject.Factory.parse(sendQuery(url, xpath, "*", ""));
		XmlObject[] errors = doc.selectPath("./result/error");
		if (errors.length > 0)
			throw new Exception("Config agent error: " + ((Element) errors[0].getDomNode()).getAttribute("message"));

		List<ServerMapping> mappings = new ArrayList<ServerMapping>();
		for (XmlObject xo : doc.selectPath("./result/server-mapping")) {
			Element e = (Element) xo.getDomNode();
			ServerMapping sm = new ServerMapping();
			// DOM getAttribute gives an empty string for an absent attribute, which toLong turns
			// into 0.
			sm.setId(toLong(e.getAttribute("id")));
			sm.setEnterpriseId(toLong(e.getAttribute("enterpriseId")));
			// Narrowed to int after parsing as long; a value outside the int range wraps instead
			// of failing.
			sm.setOperatingMode((int) toLong(e.getAttribute("operatingMode")));
			sm.setComponentType(e.getAttribute("componentType"));
			sm.setInstanceName(e.getAttribute("instanceName"));
			sm.setHost(e.getAttribute("host"));
			sm.setPort((int) toLong(e.getAttribute("port")));
			sm.setPortType((int) toLong(e.getAttribute("portType")));
			sm.setInstanceGroup(e.getAttribute("instanceGroup"));
			mappings.add(sm);
		}
		return mappings;
	}

	private static long toLong(String value) {
		// Null or empty gives 0, "42" gives 42, and anything non-numeric throws
		// NumberFormatException out of getServerMappings.
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
	}
}
