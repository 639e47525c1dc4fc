/*
 * Stand-in for the AgentX subagent library (not served by any registry).
 */
package agentx.pdu;

public class AgentXProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentXProtocolException(String message) {
		super(message);
	}

	public AgentXProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
