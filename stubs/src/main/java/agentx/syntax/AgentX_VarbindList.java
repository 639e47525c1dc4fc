/*
 * Stand-in for the AgentX subagent library (not served by any registry).
 */
package agentx.syntax;

import java.util.ArrayList;

public class AgentX_VarbindList extends ArrayList<AgentX_Varbind> {

	private static final long serialVersionUID = 1L;
}
