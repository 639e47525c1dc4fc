package snmp.mibs;

import agentx.pdu.AgentXProtocolException;
import agentx.syntax.AgentX_Oid;
import agentx.syntax.AgentX_Varbind;
import agentx.syntax.AgentX_VarbindList;

import snmp.Notification;

public class XeraLoggerMib {
	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraLoggerSeverityVarbind extends AgentX_Varbind{ 
		XeraLoggerSeverityVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.5.1000.1", value);
		}
	}

	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraLoggerMessageVarbind extends AgentX_Varbind{ 
		XeraLoggerMessageVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.5.1000.2", value);
		}
	}

	// NOTIFICATION-TYPE
	//     -- OBJECTS
	//     --     { xeraProcessName ,
	//     --     xeraLoggerSeverity,
	//     --     xeraLoggerMessage }
	//     -- DESCRIPTION "Logger has recorded an entry from the process xeraProcessName. The severity of the message is xeraLoggerSeverity. The text of the message is xeraLoggerMessage."
	public static class XeraLoggerMessageLogged extends Notification {
		public XeraLoggerMessageLogged(String xeraProcessName, String xeraLoggerSeverity, String xeraLoggerMessage) throws AgentXProtocolException{
			super(new AgentX_Oid("1.3.6.1.4.1.21257.5.1000.3"));
			AgentX_VarbindList arguments = this.getArguments();
			arguments.add(new XeraMib.XeraProcessNameVarbind(xeraProcessName));
			arguments.add(new XeraLoggerSeverityVarbind(xeraLoggerSeverity));
			arguments.add(new XeraLoggerMessageVarbind(xeraLoggerMessage));
		}
	}

}
