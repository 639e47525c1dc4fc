package snmp.mibs;

import agentx.pdu.AgentXProtocolException;
import agentx.syntax.AgentX_Oid;
import agentx.syntax.AgentX_Varbind;
import agentx.syntax.AgentX_VarbindList;

import snmp.Notification;

public class XeraConfigagentMib {
	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraCaReasonVarbind extends AgentX_Varbind{ 
		XeraCaReasonVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.8.1000.1001", value);
		}
	}

	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraCaTargetURIVarbind extends AgentX_Varbind{ 
		XeraCaTargetURIVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.8.1000.1002", value);
		}
	}

	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraCaQueryVarbind extends AgentX_Varbind{ 
		XeraCaQueryVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.8.1000.1003", value);
		}
	}

	// OBJECT-TYPE
	//     -- TEXTUAL CONVENTION STRING
	public static class XeraCaUriVarbind extends AgentX_Varbind{ 
		XeraCaUriVarbind(String value) throws AgentXProtocolException {
			super('\u0004', "1.3.6.1.4.1.21257.8.1.1.1", value);
		}
	}

	// NOTIFICATION-TYPE
	//     -- OBJECTS
	//     --     { chaProcessName,
	//     --     chaTargetURI }
	//     -- DESCRIPTION "A server query was unable to be performed."
	public static class XeraCaServerQueryFailed extends Notification {
		public XeraCaServerQueryFailed(String xeraProcessName, String xeraCaTargetURI) throws AgentXProtocolException{
			super(new AgentX_Oid("1.3.6.1.4.1.21257.8.1000.1"));
			AgentX_VarbindList arguments = this.getArguments();
			arguments.add(new XeraMib.XeraProcessNameVarbind(xeraProcessName));
			arguments.add(new XeraCaTargetURIVarbind(xeraCaTargetURI));
		}
	}

	// NOTIFICATION-TYPE
	//     -- OBJECTS
	//     --     { chaProcessName,
	//     --     chaQuery }
	//     -- DESCRIPTION "A query was unable to be performed."
	public static class XeraCaQueryFailed extends Notification {
		public XeraCaQueryFailed(String xeraProcessName, String xeraCaQuery) throws AgentXProtocolException{
			super(new AgentX_Oid("1.3.6.1.4.1.21257.8.1000.2"));
			AgentX_VarbindList arguments = this.getArguments();
			arguments.add(new XeraMib.XeraProcessNameVarbind(xeraProcessName));
			arguments.add(new XeraCaQueryVarbind(xeraCaQuery));
		}
	}

	// NOTIFICATION-TYPE
	//     -- OBJECTS
	//     --     { chaProcessName,
	//     --     chaTargetURI,
	//     --     chaReason }
	//     -- DESCRIPTION "A subscription operation was unable to be performed."
	public static class XeraCaSubscriptionFailed extends Notification {
		public XeraCaSubscriptionFailed(String xeraProcessName, String xeraCaTargetURI, String xeraCaReason) throws AgentXProtocolException{
			super(new AgentX_Oid("1.3.6.1.4.1.21257.8.1000.3"));
			AgentX_VarbindList arguments = this.getArguments();
			arguments.add(new XeraMib.XeraProcessNameVarbind(xeraProcessName));
			arguments.add(new XeraCaTargetURIVarbind(xeraCaTargetURI));
			arguments.add(new XeraCaReasonVarbind(xeraCaReason));
		}
	}

	// NOTIFICATION-TYPE
	//     -- OBJECTS
	//     --     { chaProcessName,
	//     --     chaTargetURI }
	//     -- DESCRIPTION "A proxy unable to contact the proxy source."
	public static class XeraCaProxySourceUnavailable extends Notification {
		public XeraCaProxySourceUnavailable(String xeraProcessName, String xeraCaTargetURI) throws AgentXProtocolException{
			super(new AgentX_Oid("1.3.6.1.4.1.21257.8.1000.4"));
			AgentX_VarbindList arguments = this.getArguments();
			arguments.add(new XeraMib.XeraProcessNameVarbind(xeraProcessName));
			arguments.add(new XeraCaTargetURIVarbind(xeraCaTargetURI));
		}
	}

	// NOTIFICATION-TYPE
	//     -- OBJECTS
	//     --     { chaProcessName,
	//     --     chaTargetURI }
	//     -- DESCRIPTION "A proxy operation was unable to be performed."
	public static class XeraCaProxyFailed extends Notification {
		public XeraCaProxyFailed(String xeraProcessName, String xeraCaTargetURI) throws AgentXProtocolException{
			super(new AgentX_Oid("1.3.6.1.4.1.21257.8.1000.5"));
			AgentX_VarbindList arguments = this.getArguments();
			arguments.add(new XeraMib.XeraProcessNameVarbind(xeraProcessName));
			arguments.add(new XeraCaTargetURIVarbind(xeraCaTargetURI));
		}
	}

}
