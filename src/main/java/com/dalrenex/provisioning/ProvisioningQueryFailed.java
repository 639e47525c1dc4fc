/*
 * Checked exception for a config-agent query that failed, returned nothing, or returned unparsable
 * XML or an error reply.
 */
package com.dalrenex.provisioning;

public class ProvisioningQueryFailed extends Exception {

    private static final long serialVersionUID = 1L;

    public ProvisioningQueryFailed() { }

	public ProvisioningQueryFailed(String message) {
		super(message);
	}

	public ProvisioningQueryFailed(Throwable cause) {
		super(cause);
	}

	public ProvisioningQueryFailed(String message, Throwable cause) {
		super(message, cause);
	}
}
