/*
 * String constants, each a camel-case name; any class that implements this interface can use them
 * without qualification. The first five are single base names, and the rest are qualified variants
 * of entry points, queues and teams.
 */
package com.dalrenex.tam.util;

public interface SeratelGlobalConstants {
    public static final String ENTRY_POINT = "entryPoint";
    public static final String QUEUE = "queue";
    public static final String SITE = "site";
    public static final String TEAM = "team";
    public static final String AGENT = "agent";
    
    /**
     * Each value below is its own literal, not built from the base names above.
     */
    public static final String INBOUND_ENTRY_POINT="inboundEntryPoint";
    public static final String OUTBOUND_ENTRY_POINT="outboundEntryPoint";
    public static final String INBOUND_SERATEL_ENTRY_POINT="inboundSeratelEntryPoint";
    public static final String INBOUND_CROSS_ACD_ENTRY_POINT="inboundCrossACDEntryPoint";
    public static final String INBOUND_SERATEL_QUEUE="inboundSeratelQueue";
    public static final String INBOUND_PROXY_QUEUE="inboundProxyQueue";
    public static final String AGENT_BASED_TEAM = "agentBasedTeam";
    public static final String CAPAITY_BASED_TEAM = "capcaityBasedTeam";
}
