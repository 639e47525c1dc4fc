/*
 * Stand-in for the AgentX subagent library (not served by any registry):
 * an OBJECT IDENTIFIER in its AgentX encoding (RFC 2741, 5.1).
 */
package agentx.syntax;

import agentx.pdu.AgentXProtocolException;

import java.nio.ByteBuffer;

public class AgentX_Oid {

	private final long[] subids;

	public AgentX_Oid(String oid) throws AgentXProtocolException {
		if (oid == null || !oid.matches("\\d+(\\.\\d+)+"))
			throw new AgentXProtocolException("Malformed OID: " + oid);
		String[] parts = oid.split("\\.");
		if (parts.length > 128)
			throw new AgentXProtocolException("OID has more than 128 sub-identifiers: " + oid);
		subids = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				subids[i] = Long.parseLong(parts[i]);
			} catch (NumberFormatException e) {
				throw new AgentXProtocolException("Malformed OID: " + oid, e);
			}
			if (subids[i] > 0xFFFFFFFFL)
				throw new AgentXProtocolException("Sub-identifier out of range in OID: " + oid);
		}
	}

	/** Writes n_subid, prefix, include, reserved and the sub-identifiers (no prefix compression). */
	public void encode(ByteBuffer buf) {
		buf.put((byte) subids.length).put((byte) 0).put((byte) 0).put((byte) 0);
		for (long subid : subids)
			buf.putInt((int) subid);
	}

	public int encodedLength() {
		return 4 + 4 * subids.length;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (long subid : subids)
			sb.append(sb.length() == 0 ? "" : ".").append(subid);
		return sb.toString();
	}
}
