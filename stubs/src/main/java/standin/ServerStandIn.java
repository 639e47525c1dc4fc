/*
 * Stand-in for the maker's own servers, which can't be had: the config agent, the
 * notification server and the TPM, in one program on one port, with the provisioning
 * data in an XML file. A change to that file while it runs is a change of the data.
 *
 *   java -cp stubs/target/tam-stubs-1.0.0.jar standin.ServerStandIn <data.xml> [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerStandIn {

	static final String NS = "http://dalrenex.com/provisioning/notificationServer";

	static class Subscription {
		String id, path, attributes, notifyUrl;
		Map<String, Map<String, String>> selection;
	}

	final File dataFile;
	Document data;
	long dataModified;
	final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();
	final List<String> registrations = new ArrayList<String>();

	public ServerStandIn(File dataFile) throws Exception {
		this.dataFile = dataFile;
		dataModified = dataFile.lastModified();
		data = parse(dataFile.toURI().toString());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9877;
		new ServerStandIn(new File(args[0])).start(port);
		System.out.println("Stand-in serving " + args[0] + " on http://127.0.0.1:" + port);
	}

	/** Serves the three servers on the port and watches the data file. */
	public HttpServer start(int port) throws java.io.IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/config-agent", ex -> answer(ex, () -> configAgent(query(ex))));
		server.createContext("/notification-server", ex -> answer(ex, () -> notificationServer(body(ex))));
		server.createContext("/tpm", ex -> answer(ex, () -> tpm(body(ex))));
		server.start();
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				checkData();
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		return server;
	}

	/** GET ?xpath=..&attributes=..&realm=..: the selected elements with the asked attributes. */
	synchronized String configAgent(Map<String, String> params) {
		String realm = params.getOrDefault("realm", "");
		if (!realm.isEmpty())
			return "<result><error code=\"2\" message=\"Unknown realm " + escape(realm) + "\"/></result>";
		try {
			Document result = parse(null);
			Element root = (Element) result.appendChild(result.createElement("result"));
			for (Element e : select(params.get("xpath"))) {
				Element copy = (Element) result.importNode(e, true);
				keepAttributes(copy, params.getOrDefault("attributes", "*"));
				root.appendChild(copy);
			}
			return serialize(result);
		} catch (Exception e) {
			return "<result><error code=\"1\" message=\"" + escape(String.valueOf(e.getMessage())) + "\"/></result>";
		}
	}

	/** POSTed subscribe or unsubscribe: answered with a subscriptionConfirmation. */
	synchronized String notificationServer(String body) throws Exception {
		Document doc = parse(body);
		NodeList sub = doc.getElementsByTagNameNS(NS, "subscribe");
		NodeList unsub = doc.getElementsByTagNameNS(NS, "unsubscribe");
		String id;
		if (sub.getLength() > 0) {
			Subscription s = new Subscription();
			s.id = id = java.util.UUID.randomUUID().toString();
			s.path = text(sub.item(0), "path");
			s.attributes = text(sub.item(0), "attributeList");
			s.notifyUrl = text(sub.item(0), "notifyUrl");
			s.selection = selection(s);
			subscriptions.put(id, s);
			System.out.println("Subscribed " + id + ": " + s.path + " [" + s.attributes + "] -> " + s.notifyUrl);
		} else if (unsub.getLength() > 0) {
			id = text(unsub.item(0), "subscriptionId");
			System.out.println((subscriptions.remove(id) != null ? "Unsubscribed " : "Unknown subscription ") + id);
		} else
			return message("<error><code>2</code><message>Unknown message</message></error>");
		return message("<subscriptionConfirmation><subscriptionId>" + escape(id)
				+ "</subscriptionId></subscriptionConfirmation>");
	}

	/** POSTed register-req: answered with the registration's number, 0 without name or id. */
	synchronized String tpm(String body) throws Exception {
		Document doc = parse(body);
		String name = text(doc, "process-name"), id = text(doc, "process-id");
		int number = 0;
		if (!name.isEmpty() && !id.isEmpty()) {
			String key = name + "/" + id;
			if (!registrations.contains(key))
				registrations.add(key);
			number = registrations.indexOf(key) + 1;
			System.out.println("Registered " + key + " as " + number + ", ping " + text(doc, "ping-url")
					+ ", shutdown " + text(doc, "shutdown-url"));
		}
		return "<result>" + number + "</result>";
	}

	/** Reads the data file again when it changed and notifies each subscription whose selection changed. */
	void checkData() {
		List<String[]> posts = new ArrayList<String[]>();
		synchronized (this) {
			if (dataFile.lastModified() == dataModified)
				return;
			dataModified = dataFile.lastModified();
			try {
				data = parse(dataFile.toURI().toString());
			} catch (Exception e) {
				System.out.println("Data file not read: " + e);
				return;
			}
			for (Subscription s : subscriptions.values()) {
				Map<String, Map<String, String>> now = selection(s);
				String updates = diff(s.selection, now);
				s.selection = now;
				if (!updates.isEmpty())
					posts.add(new String[] { s.notifyUrl, message("<updateNotification><subscriptionId>"
							+ escape(s.id) + "</subscriptionId>" + updates + "</updateNotification>") });
			}
		}
		for (String[] post : posts) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(post[0]).openConnection();
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				con.getOutputStream().write(post[1].getBytes(StandardCharsets.UTF_8));
				String answer = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("Update to " + post[0] + " answered " + con.getResponseCode() + ": " + answer.trim());
			} catch (Exception e) {
				System.out.println("Update to " + post[0] + " failed: " + e);
			}
		}
	}

	/** One nodeUpdate per added, updated or removed element. */
	static String diff(Map<String, Map<String, String>> before, Map<String, Map<String, String>> after) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> e : after.entrySet()) {
			Map<String, String> old = before.get(e.getKey());
			StringBuilder attrs = new StringBuilder();
			Set<String> names = new java.util.TreeSet<String>(e.getValue().keySet());
			if (old != null)
				names.addAll(old.keySet());
			for (String name : names) {
				String o = old == null ? null : old.get(name), n = e.getValue().get(name);
				if (o == null ? n != null : !o.equals(n))
					attrs.append("<attributeUpdate><name>").append(escape(name)).append("</name>")
							.append(o == null ? "" : "<oldValue>" + escape(o) + "</oldValue>")
							.append(n == null ? "" : "<newValue>" + escape(n) + "</newValue>").append("</attributeUpdate>");
			}
			if (old == null || attrs.length() > 0)
				sb.append(nodeUpdate(old == null ? "add" : "update", e.getKey())).append(attrs).append("</nodeUpdate>");
		}
		for (String key : before.keySet())
			if (!after.containsKey(key))
				sb.append(nodeUpdate("remove", key)).append("</nodeUpdate>");
		return sb.toString();
	}

	static String nodeUpdate(String type, String key) {
		String[] typeAndId = key.split("\u0000", 2);
		return "<nodeUpdate><updateType>" + type + "</updateType><nodeType>" + escape(typeAndId[0])
				+ "</nodeType><nodeId>" + escape(typeAndId[1]) + "</nodeId>";
	}

	/** The subscription's elements and their descendants, by type and id, with the asked attributes. */
	Map<String, Map<String, String>> selection(Subscription s) {
		Map<String, Map<String, String>> nodes = new TreeMap<String, Map<String, String>>();
		try {
			for (Element e : select(s.path)) {
				Element copy = (Element) e.cloneNode(true);
				keepAttributes(copy, s.attributes);
				List<Element> originals = withDescendants(e), copies = withDescendants(copy);
				for (int i = 0; i < copies.size(); i++)
					addNode(nodes, copies.get(i), originals.get(i).getAttribute("id"));
			}
		} catch (Exception e) {
			System.out.println("Selection of " + s.path + " failed: " + e);
		}
		return nodes;
	}

	static void addNode(Map<String, Map<String, String>> nodes, Element e, String id) {
		Map<String, String> attrs = new HashMap<String, String>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		nodes.put(e.getTagName() + "\u0000" + id, attrs);
	}

	/** Evaluates the xpath against the data's top level. */
	List<Element> select(String xpath) throws Exception {
		String path = xpath.startsWith("/") && !xpath.startsWith("//") ? "/*" + xpath : xpath;
		NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, data, XPathConstants.NODESET);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof Element)
				elements.add((Element) nl.item(i));
		return elements;
	}

	static void keepAttributes(Element e, String attributes) {
		if ("*".equals(attributes.trim()))
			return;
		List<String> keep = java.util.Arrays.asList(attributes.split("\\s*,\\s*"));
		for (Element el : withDescendants(e))
			for (int i = el.getAttributes().getLength() - 1; i >= 0; i--)
				if (!keep.contains(el.getAttributes().item(i).getNodeName()))
					el.removeAttribute(el.getAttributes().item(i).getNodeName());
	}

	static List<Element> withDescendants(Element e) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(e);
		NodeList all = e.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			elements.add((Element) all.item(i));
		return elements;
	}

	static String message(String content) {
		return "<notificationServerMessage xmlns=\"" + NS + "\">" + content + "</notificationServerMessage>";
	}

	static String text(Node parent, String localName) {
		NodeList nl = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS("*", localName)
				: ((Element) parent).getElementsByTagNameNS("*", localName);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	static Document parse(String source) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		if (source == null)
			return dbf.newDocumentBuilder().newDocument();
		if (source.startsWith("file:"))
			return dbf.newDocumentBuilder().parse(source);
		return dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(source)));
	}

	static String serialize(Document doc) throws Exception {
		StringWriter sw = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("omit-xml-declaration", "yes");
		t.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return params;
	}

	static String body(HttpExchange ex) throws java.io.IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	interface Answer {
		String get() throws Exception;
	}

	void answer(HttpExchange ex, Answer answer) throws java.io.IOException {
		int code = 200;
		String xml;
		try {
			xml = answer.get();
		} catch (Exception e) {
			code = 500;
			xml = String.valueOf(e);
		}
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
