/*
 * Stand-in for the AgentX subagent library (not served by any registry): a subagent
 * that opens an AgentX session (RFC 2741) over TCP with a master agent, such as snmpd
 * with "master agentx", and sends notifications through it.
 */
package agentx.subagent;

import agentx.pdu.AgentXProtocolException;
import agentx.syntax.AgentX_Oid;
import agentx.syntax.AgentX_Varbind;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import snmp.Notification;

public class AgentX_SubAgent {

	private static final int OPEN_PDU = 1;
	private static final int NOTIFY_PDU = 12;
	private static final int RESPONSE_PDU = 18;
	private static final int NETWORK_BYTE_ORDER = 0x10;
	private static final String SNMP_TRAP_OID = "1.3.6.1.6.3.1.1.4.1.0";

	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private Integer sessionId;
	private int packetId;
	private boolean verbose;

	/**
	 * Connects to the master and opens a session; the session id is set once the
	 * master has accepted it. Failures are reported on the standard error.
	 */
	public synchronized void startSession(String host, int port, int timeout, String name, boolean verbose) {
		this.verbose = verbose;
		try {
			socket = new Socket(host, port);
			socket.setSoTimeout(Math.max(timeout, 1) * 1000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			byte[] descr = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
			ByteBuffer payload = ByteBuffer.allocate(4 + 4 + 4 + (descr.length + 3) / 4 * 4);
			payload.put((byte) timeout).put((byte) 0).put((byte) 0).put((byte) 0);
			payload.putInt(0); // null o.id
			payload.putInt(descr.length).put(descr);
			ByteBuffer header = send(OPEN_PDU, 0, payload.array());
			sessionId = header.getInt(4);
			log("AgentX session " + sessionId + " opened with " + host + ":" + port);
		} catch (Exception e) {
			System.err.println("AgentX session with " + host + ":" + port + " failed: " + e);
		}
	}

	public synchronized Integer getSnmpSessionId() {
		return sessionId;
	}

	/** Sends the notification as a Notify-PDU: snmpTrapOID.0, then its varbinds. */
	public synchronized void sendNotification(Notification notification) throws AgentXProtocolException {
		if (sessionId == null)
			throw new AgentXProtocolException("No AgentX session is open");
		List<AgentX_Varbind> varbinds = new ArrayList<AgentX_Varbind>();
		varbinds.add(new AgentX_Varbind(AgentX_Varbind.OBJECT_IDENTIFIER, SNMP_TRAP_OID, notification.getOid().toString()));
		varbinds.addAll(notification.getArguments());
		int length = 0;
		for (AgentX_Varbind vb : varbinds)
			length += vb.encodedLength();
		ByteBuffer payload = ByteBuffer.allocate(length);
		for (AgentX_Varbind vb : varbinds)
			vb.encode(payload);
		try {
			send(NOTIFY_PDU, sessionId, payload.array());
			log("Notification sent: " + notification);
		} catch (IOException e) {
			sessionId = null;
			throw new AgentXProtocolException("Sending the notification failed", e);
		}
	}

	/** Writes one PDU and reads the master's Response-PDU; returns the response header. */
	private ByteBuffer send(int type, int session, byte[] payload) throws IOException, AgentXProtocolException {
		int id = ++packetId;
		ByteBuffer pdu = ByteBuffer.allocate(20 + payload.length);
		pdu.put((byte) 1).put((byte) type).put((byte) NETWORK_BYTE_ORDER).put((byte) 0);
		pdu.putInt(session).putInt(id).putInt(id).putInt(payload.length).put(payload);
		out.write(pdu.array());
		out.flush();

		byte[] head = new byte[20];
		in.readFully(head);
		ByteBuffer header = ByteBuffer.wrap(head);
		byte[] body = new byte[header.getInt(16)];
		in.readFully(body);
		if (head[1] != RESPONSE_PDU || header.getInt(12) != id)
			throw new AgentXProtocolException("Unexpected PDU " + head[1] + " from the master");
		int error = ByteBuffer.wrap(body).getShort(4);
		if (error != 0)
			throw new AgentXProtocolException("Master answered error " + error);
		return header;
	}

	private void log(String message) {
		if (verbose)
			System.out.println(message);
	}
}
