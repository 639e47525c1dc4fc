/*
 * Serializable data holder for one component instance mapped within a named pop: operating mode,
 * component type, instance name, host, port, port type and a map of extra string parameters.
 * Values are stored and read through plain accessors only, with nothing checked or derived.
 */
package com.dalrenex.tam.config;

import java.io.Serializable;
import java.util.HashMap;

public class PopMapping implements Serializable
{
	
	private static final long serialVersionUID = 1L;

	private long id; 

	private String  popName;

	private int  operatingMode;

	private String  componentType;
	
	private String  instanceName;
	
	private String  host;
	
	private int port;
	
	private int portType;
	
	/**
	 * Held as a concrete HashMap reference. The setter stores the caller's own map and the getter
	 * returns that same map, so a change made through either holder is seen by the other.
	 */
	private HashMap <String, String> popMappingParams;

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getPopName() {
		return popName;
	}

	public void setPopName(String popName) {
		this.popName = popName;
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

	public void setPopMappingParams(HashMap <String, String> params) {
		this.popMappingParams = params;
	}

	public HashMap <String, String>  getPopMappingParams() {
		return popMappingParams;
	}

	@Override
	public String toString() {
		// Lists every field for logging. The params map prints in HashMap's own format, and a null
		// map prints as "null".
		return "PopMapping [id=" + id + ", popName=" + popName
				+ ", operatingMode=" + operatingMode + ", componentType="
				+ componentType + ", instanceName=" + instanceName + ", host="
				+ host + ", port=" + port + ", portType=" + portType
				+ ", popMappingParams=" + popMappingParams + "]";
	}

}
