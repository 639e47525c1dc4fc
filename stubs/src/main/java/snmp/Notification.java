/*
 * Stand-in for the AgentX subagent library (not served by any registry):
 * a notification, its OID and its varbinds.
 */
package snmp;

import agentx.syntax.AgentX_Oid;
import agentx.syntax.AgentX_VarbindList;

public class Notification {

	private final AgentX_Oid oid;
	private final AgentX_VarbindList arguments = new AgentX_VarbindList();

	public Notification(AgentX_Oid oid) {
		this.oid = oid;
	}

	public AgentX_Oid getOid() {
		return oid;
	}

	public AgentX_VarbindList getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + oid + " " + arguments;
	}
}
