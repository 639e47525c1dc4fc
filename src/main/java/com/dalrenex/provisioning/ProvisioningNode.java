/*
 * Holds one provisioning element as a type, an id, a parent link and a mutable map of string
 * attributes. The id and parent are null until set, and adding an attribute with an existing name
 * replaces its value. The copy constructor gives the copy its own attribute map but shares the
 * parent node.
 */
package com.dalrenex.provisioning;

import java.util.HashMap;
import java.util.Map;

/**
 * One provisioning element: its type (the element name), its id, its parent
 * element and its attributes.
 */
public class ProvisioningNode {

	String type;

	String id;

	ProvisioningNode parent;

	Map<String, String> attributes;

	public ProvisioningNode(String type) {
		this.type = type;
		this.attributes = new HashMap<String, String>();
	}

	public ProvisioningNode(ProvisioningNode node) {
		this.type = node.type;
		this.id = node.id;
		this.parent = node.parent;
		// A new map, so attribute changes on the copy do not reach the source node.
		this.attributes = new HashMap<String, String>(node.attributes);
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParent(ProvisioningNode parent) {
		this.parent = parent;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Returns the live map, so a caller that changes it changes the node.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}
}
