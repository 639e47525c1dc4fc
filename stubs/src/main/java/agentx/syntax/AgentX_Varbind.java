/*
 * Stand-in for the AgentX subagent library (not served by any registry):
 * a variable binding in its AgentX encoding (RFC 2741, 5.4).
 */
package agentx.syntax;

import agentx.pdu.AgentXProtocolException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AgentX_Varbind {

	public static final char INTEGER = '\u0002';
	public static final char OCTET_STRING = '\u0004';
	public static final char OBJECT_IDENTIFIER = '\u0006';

	private final char type;
	private final AgentX_Oid name;
	private byte[] octets;
	private long number;
	private AgentX_Oid oidValue;

	public AgentX_Varbind(char type, String oid, String value) throws AgentXProtocolException {
		this.type = type;
		this.name = new AgentX_Oid(oid);
		if (type == OCTET_STRING)
			octets = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		else if (type == OBJECT_IDENTIFIER)
			oidValue = new AgentX_Oid(value);
		else
			throw new AgentXProtocolException("Type " + (int) type + " does not take a string value");
	}

	public AgentX_Varbind(char type, String oid, long value) throws AgentXProtocolException {
		this.type = type;
		this.name = new AgentX_Oid(oid);
		if (type == INTEGER) {
			if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
				throw new AgentXProtocolException("Integer32 out of range: " + value);
		} else if (type >= 65 && type <= 67) {
			if (value < 0 || value > 0xFFFFFFFFL)
				throw new AgentXProtocolException("Unsigned32 out of range: " + value);
		} else
			throw new AgentXProtocolException("Type " + (int) type + " does not take a numeric value");
		this.number = value;
	}

	public void encode(ByteBuffer buf) {
		buf.putShort((short) type).putShort((short) 0);
		name.encode(buf);
		if (type == OCTET_STRING) {
			buf.putInt(octets.length).put(octets);
			for (int i = octets.length; i % 4 != 0; i++)
				buf.put((byte) 0);
		} else if (type == OBJECT_IDENTIFIER)
			oidValue.encode(buf);
		else
			buf.putInt((int) number);
	}

	public int encodedLength() {
		int len = 4 + name.encodedLength();
		if (type == OCTET_STRING)
			return len + 4 + (octets.length + 3) / 4 * 4;
		if (type == OBJECT_IDENTIFIER)
			return len + oidValue.encodedLength();
		return len + 4;
	}

	@Override
	public String toString() {
		Object value = type == OCTET_STRING ? new String(octets, StandardCharsets.UTF_8)
				: type == OBJECT_IDENTIFIER ? oidValue : (Object) number;
		return name + "=" + value;
	}
}
