/*
 * Sends an xpath query with its attribute list and realm to the config agent at a configurable URL
 * and returns the reply string. When the call fails and an SNMP AgentX subagent has been set, it
 * raises a query-failed notification naming the application and the request, then rethrows the
 * original exception.
 */
package com.dalrenex.provisioning;

import agentx.pdu.AgentXProtocolException;
import agentx.subagent.AgentX_SubAgent;

import com.dalrenex.tam.config.ConfigAgentHelperForXMLBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.mibs.XeraConfigagentMib;

public class ConfigAgentConnector {

	private static final Logger lgr = LoggerFactory
			.getLogger(ConfigAgentConnector.class);

	String configAgentUrl;

	AgentX_SubAgent snmpAgent;

	public synchronized String getConfigAgentUrl() {
		return configAgentUrl;
	}

	public synchronized void setConfigAgentUrl(String configAgentUrl) {
		this.configAgentUrl = configAgentUrl;
	}

	public String query(String xpath, String attributes, String realm)
			throws Exception {
		// Read once so the notification reports the same URL that the failed request used.
		String configAgentUrl = getConfigAgentUrl();
		try {
			return ConfigAgentHelperForXMLBean.sendQuery(configAgentUrl, xpath,
					attributes, realm);
		} catch (Exception e) {
			if (snmpAgent != null) {
				try {
					snmpAgent.sendNotification(new XeraConfigagentMib.XeraCaQueryFailed(
									System.getProperty("application.name"),
									configAgentUrl + "?xpath=" + xpath
											+ "&attributes=" + attributes));
				} catch (AgentXProtocolException e1) {
					lgr.error("Failed to send trap.", e1);
				}
			}
			throw e;
		}
	}

	public AgentX_SubAgent getSnmpAgent() {
		return snmpAgent;
	}

	public void setSnmpAgent(AgentX_SubAgent snmpAgent) {
		this.snmpAgent = snmpAgent;
	}
}
