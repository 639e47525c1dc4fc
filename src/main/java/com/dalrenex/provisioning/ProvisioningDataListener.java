/*
 * Receives changes to the provisioning cache: a single node added, updated or deleted, or a whole
 * new node set replacing the old one.
 */
package com.dalrenex.provisioning;

import java.util.Map;

public interface ProvisioningDataListener {
	
	void nodeAdded(ProvisioningNode node);
	
	void nodeUpdated(ProvisioningNode newData, ProvisioningNode oldData);
	
	void nodeDeleted(ProvisioningNode node);
	
	void nodeSetRefreshed(Map<String, Map<String, ProvisioningNode>> newNodeSet, Map<String, Map<String, ProvisioningNode>> oldNodeSet);
}
