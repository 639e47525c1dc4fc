/*
 * Shared string and integer constants for call handling: call states and 1/0 status flags,
 * resource, agent and session types, reject reasons, default selector class names, outgoing event
 * names and event labels. Interface fields are implicitly public, static and final, so any class
 * can read them as TAMSystem.X or inherit them by implementing the interface. Being compile-time
 * constants, they are inlined into the classes that use them, so changing a value needs those
 * classes recompiled.
 */
package com.dalrenex.tam.sbm;

/**
 * Purpose: Provide interface for system constants
 *  
 */
public interface TAMSystem {

	// Call states
	public static final String CALL_STATE_NEW = "new";
	/**
	 * The connecting state is stored as "transfer", not "connecting", so string checks for this
	 * state must use that value.
	 */
	public static final String CALL_STATE_CONNECTING = "transfer";
	public static final String CALL_STATE_CONNECTED = "connected";
	public static final String CALL_STATE_PARK = "park";
	public static final String CALL_STATE_PARKING = "parking";
	public static final String CALL_STATE_PARKED = "parked";
	public static final String CALL_STATE_ENDED = "ended";
	/**
	 * Agent, overflow-agent and park attempts each have a separate failed value and error value.
	 */
	public static final String CALL_STATE_CONNECT_TO_AGENT_FAILED = "con-to-agent-failed";
	public static final String CALL_STATE_CONNECT_TO_AGENT_ERROR = "con-to-agent-error";
	public static final String CALL_STATE_CONNECT_TO_OVERFLOW_AGENT_FAILED = "con-to-of-agent-failed";
	public static final String CALL_STATE_CONNECT_TO_OVERFLOW_AGENT_ERROR = "con-to-of-agent-error";
	public static final String CALL_STATE_PARK_CALL_FAILED = "park-failed";
	public static final String CALL_STATE_PARK_CALL_ERROR = "park-error";
	public static final String CALL_STATE_MONITORING_STARTED = "monitoring-started";
	public static final String CALL_STATE_MONITORING_ENDED = "monitoring-ended";
	public static final String CALL_STATE_MONITORING_ERROR = "monitoring-error";

	// Call status
	public static final int CALL_STATUS_ACTIVE = 1;
	/**
	 * Status flags are ints, 1 for active and 0 for inactive, kept apart from the string states.
	 */
	public static final int CALL_STATUS_INACTIVE = 0;

	// Resource types
	public static final String RESOURCE_TYPE_MEDIA_SERVER = "media-server";
	public static final String RESOURCE_TYPE_MEDIA_GATEWAY = "media-gateway";

	// Agent state
	public static final String AGENT_STATE_BUSY = "busy";
	public static final String AGENT_STATE_AVAILABLE = "available";

	// Agent status
	public static final int AGENT_STATUS_ACTIVE = 1;
	public static final int AGENT_STATUS_INACTIVE = 0;

	// Agent group status
	public static final String AGENT_GROUP_STATUS_AVAILABLE = "available";
	/**
	 * The unavailable value is hyphenated as "un-available".
	 */
	public static final String AGENT_GROUP_STATUS_UNAVAILABLE = "un-available";

	/**
	 * These hold the strings "url" and "ivrURL", not actual addresses.
	 */
	public static final String MEDIA_SERVER_URL = "url";
	public static final String MEDIA_SERVER_IVR_URL = "ivrURL";

	public static final String REJECT_CALL_REASON_DEFAULT = "No media resources available.";
	public static final String REJECT_CALL_REASON_UNKNOWN_REQUEST = "Unknown request.";
	public static final String REJECT_CALL_REASON_UNKNOWN = "Unknown Error.";

	/**
	 * Fully qualified class names held as plain strings, so moving or renaming those classes
	 * leaves these values stale until they are edited by hand.
	 */
	public static final String DEFAULT_QUEUE_SELECTOR = "com.dalrenex.tam.queue.DefaultQueueSelector";
	public static final String DEFAULT_AGENT_SELECTOR = "com.dalrenex.tam.agent.DefaultAgentSelector";

	/**
	 * Every outgoing event name here carries a ccxml. prefix except the disconnect event, which is
	 * connection.disconnect.
	 */
	public static final String SEND_EVENT_TRANSFER = "ccxml.transfer";
	public static final String SEND_EVENT_PARK = "ccxml.park";
	public static final String SEND_EVENT_IVR = "ccxml.ivr";
	public static final String SEND_EVENT_DISCONNECT = "connection.disconnect";
	public static final String HOLD_CALL = "ccxml.hold";
	public static final String UNHOLD_CALL = "ccxml.unhold";
	public static final String CCXML_EXIT = "ccxml.exit";
	public static final String CONSULT = "ccxml.consult";
	public static final String CONFERENCE = "ccxml.conference";
	public static final String TRANSFER_AGENT_TO_AGENT = "ccxml.xferAgentToAgent";
	public static final String END_CONSULT = "ccxml.endConsult";

	/**
	 * Visibility rule statuses are capitalized, as in "Active", unlike the lowercase states
	 * elsewhere in this interface.
	 */
	public static final String VISIBILITY_RULE_STATUS_ACTIVE = "Active";
	public static final String VISIBILITY_RULE_STATUS_INACTIVE = "Inactive";
	public static final String VISIBILITY_TYPE_RECORD = "record";
	/**
	 * The monitor visibility type carries the ccxml. prefix, while the record type does not.
	 */
	public static final String VISIBILITY_TYPE_MONITOR = "ccxml.monitor";
	public static final String WHISPER_COACH = "ccxml.coach";

	/**
	 * Event labels mix hyphenated lowercase and CamelCase forms, so each has to be matched exactly
	 * as written.
	 */
	public static final String EVENT_HOLD = "hold";
	public static final String EVENT_ON_HOLD = "on-hold";
	public static final String EVENT_HOLD_DONE = "hold-done";
	public static final String EVENT_UNHOLD = "unhold";
	public static final String EVENT_HOLD_ERROR = "hold-error";
	public static final String EVENT_UNHOLD_ERROR = "unhold-error";
	public static final String EVENT_CONSULT = "consult";
	public static final String EVENT_CONSULT_TO_QUEUE = "ctq";
	public static final String EVENT_CANCEL_CONSULT_TO_QUEUE = "cancel-ctq";
	public static final String EVENT_CONSULT_TO_QUEUE_READY = "ctq-ready";
	public static final String EVENT_CONSULT_TO_QUEUE_ACCEPTED = "ctq-accepted";
	public static final String EVENT_CONSULTING = "consulting";
	/**
	 * Differs from EVENT_CONSULTING only by its capital C, so a case-insensitive comparison would
	 * not tell the two apart.
	 */
	public static final String EVENT_CONSULTING_STATE = "Consulting";
	public static final String EVENT_CONSULT_DONE = "consult-done";
	public static final String EVENT_CONSULT_ERROR = "consult-error";
	public static final String EVENT_CONSULT_TRANSFER = "ConsultTransfer";
	public static final String EVENT_TRANSFERRED = "Transferred";
	public static final String EVENT_TRANSFER_DONE = "TransferDone";
	public static final String EVENT_TRANSFER_ERROR = "TransferError";
	public static final String EVENT_CALL_TRANSFERRED = "CallTransferred";
	public static final String EVENT_BLIND_TRANSFER = "BlindTransfer";
	public static final String EVENT_TRANSFERRING = "Transferring";
	public static final String EVENT_TRANSFER_CONNECTED = "TransferConnected";
	public static final String EVENT_CONSULT_CONNECTED = "ConsultConnected";
	public static final String EVENT_CALL_ENDED = "CallEnded";
	public static final String EVENT_CONFERENCE = "Conference";
	public static final String EVENT_CONFERENCING = "Conferencing";
	public static final String EVENT_CONFERENCE_DONE = "ConferenceDone";
	public static final String EVENT_CONFERENCE_ERROR = "ConferenceError";
	public static final String EVENT_COACH_STARTED = "CoachStarted";
	public static final String EVENT_COACH_FAILED = "CoachFailed";

	// Session types
	public static final String SESSION_TYPE_PHONE = "telephony";
	/**
	 * Session type strings are all lowercase, and the phone type is stored as "telephony".
	 */
	public static final String SESSION_TYPE_CHAT = "chat";
	public static final String SESSION_TYPE_EMAIL = "email";
	public static final String SESSION_TYPE_FAX = "fax";
	public static final String SESSION_TYPE_VIDEO = "video";
	public static final String SESSION_TYPE_SMS = "sms";
	public static final String SESSION_TYPE_OTHER = "other";
	

}
