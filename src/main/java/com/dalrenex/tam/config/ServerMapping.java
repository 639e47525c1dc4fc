/*
 * Serializable data holder for one server-side component instance: enterprise id, operating mode,
 * component type, instance name, host, port, port type, instance group and extra string
 * parameters. NotificationManager reads the host, port and enterprise id of these entries to build
 * notification-server URLs. Accessors store and return values exactly as given, with no checks.
 */
package com.dalrenex.tam.config;

import java.io.Serializable;
import java.util.HashMap;

public class ServerMapping implements Serializable {

	
	private static final long serialVersionUID = 1L;

	private long id; 

	/**
	 * Kept as a long. NotificationManager turns it into a map key with String.valueOf, so
	 * enterprise 42 becomes the key "42".
	 */
	private long enterpriseId;

	private int operatingMode;

	private String  componentType;
	
	private String  instanceName;
	
	private String  host;
	
	private int port;
	
	private int portType;
	
	private String instanceGroup;
	
	/**
	 * The setter keeps the caller's map itself rather than a copy, so later changes by either
	 * holder are shared.
	 */
	private HashMap <String, String> serverMappingParams;

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public long getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(long enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public int getOperatingMode() {
		return operatingMode;
	}

	public void setOperatingMode(int operatingMode) {
		this.operatingMode = operatingMode;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPortType() {
		return portType;
	}

	public void setPortType(int type) {
		this.portType = type;
	}

	public String getInstanceGroup() {
		return instanceGroup;
	}

	public void setInstanceGroup(String iGroup) {
		this.instanceGroup = iGroup;
	}

	public HashMap <String, String>  getServerMappingParams() {
		return serverMappingParams;
	}

	public void setServerMappingParams(HashMap <String, String> serverMappingParams ) {
		this.serverMappingParams = serverMappingParams;
	}

	@Override
	public String toString() {
		// Fields are listed in alphabetical order of their names, not in declaration order.
		return "ServerMapping [componentType="
				+ componentType + ", enterpriseId=" + enterpriseId + ", host="
				+ host + ", id=" + id + ", instanceGroup=" + instanceGroup
				+ ", instanceName=" + instanceName + ", operatingMode="
				+ operatingMode + ", port=" + port + ", portType=" + portType
				+ ", serverMappingParams=" + serverMappingParams + "]";
	}

	

}
