package snmp.mibs;

import agentx.pdu.AgentXProtocolException;
import agentx.syntax.AgentX_Varbind;

public class XeraMib {
	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraProcessNameVarbind extends AgentX_Varbind{ 
		XeraProcessNameVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.1.1.1", value);
		}
	}
	
	
	public static class XeraProcessUriVarbind extends AgentX_Varbind{ 
		XeraProcessUriVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.1.1.2", value);
		}
	}
	
	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION INTEGER32 According to RFC2578
	public static class XeraTrapSeverityVarbind extends AgentX_Varbind{ 
		XeraTrapSeverityVarbind(long value) throws AgentXProtocolException {
			super('\u0002', "1.3.6.1.4.1.21257.2001", value);
		}
	}

}
