/*
 * Test that getNodes applies to every cached node to pick matches.
 */
package com.dalrenex.provisioning;

public interface ProvisioningDataPredicate {
	
	boolean nodeMatches(ProvisioningNode node);
}
