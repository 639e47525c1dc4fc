/*
 * Converts between XML text and the generated binding objects of nineteen schema packages. Each
 * package has one static JAXBContext field that stays null until the first method touching that
 * package builds it from the package name. Later calls reuse it, so the reader and writer for a
 * package share one context whichever runs first. Readers make a new Unmarshaller per call, parse
 * an InputSource or InputStream and cast the root to the expected type. Writers make a new
 * Marshaller per call, set encoding, formatting and declaration properties, and return the text
 * gathered in a StringWriter. No call order is needed, because each method builds its context when
 * it is absent.
 */
package com.dalrenex.tam.util;

import com.dalrenex.ada.gen.supervisoralerts.AgentSupervisoryAlertsType;
import com.dalrenex.aha.gen.agent.Agent;
import com.dalrenex.aha.gen.agent.AgentCommand;
import com.dalrenex.aha.gen.agent.AgentList;
import com.dalrenex.aha.gen.aglist.AgentGroupList;
import com.dalrenex.aha.gen.aglist.AgentGroupListType;
import com.dalrenex.aha.gen.config.AgentHandlerApplication;
import com.dalrenex.aha.gen.state.EventEntity;
import com.dalrenex.aha.gen.state.StateChangeEvent;
import com.dalrenex.aha.gen.state.impl.EventEntityImpl;
import com.dalrenex.aha.gen.state.impl.StateChangeEventImpl;
import com.dalrenex.aha.gen.team.TeamUpdateEventType;
import com.dalrenex.cdx.gen.config.CdxConfig;
import com.dalrenex.cdx_server.gen.config.CdxServer;
import com.dalrenex.cdx_server.gen.config.ClientInit;
import com.dalrenex.cha.gen.cds.TeamToQueuePriority;
import com.dalrenex.cha.gen.config.ccxml.CcxmlDocListType;
import com.dalrenex.cha.gen.controller.CallControllerInterfaceType;
import com.dalrenex.cha.gen.extrouter.RouterCallData;
import com.dalrenex.cha.gen.publish.CallEvent;
import com.dalrenex.cha.gen.recording.RecordingType;
import com.dalrenex.ecg.media.MediaInterfaceType;
import com.dalrenex.generic.gen.agentdata.GenericAgentData;
import com.dalrenex.provisioning.configagent.ConfigAgentMessageType;
import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.tam.gen.agent.AgentResource;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.xml.sax.InputSource;

public class JAXBHelper {

    /**
     * Context for com.dalrenex.provisioning.configagent, used by the ConfigAgentMessageType reader
     * and writer. The explicit null matches the default the other fields get, and null means not
     * built yet.
     */
    private static JAXBContext configAgentContext = null;
    /**
     * Context for com.dalrenex.cha.gen.controller, shared by getCallControllerInterface and
     * getCallControllerInterfaceAsString.
     */
    private static JAXBContext ccIntfContext = null;
    /**
     * Context for com.dalrenex.tam.gen.agent, used only for AgentResource; it is a different
     * package from the one agentListContext covers.
     */
    private static JAXBContext agentContext;
    /**
     * Context for com.dalrenex.aha.gen.config (AgentHandlerApplication); agListContext below
     * covers com.dalrenex.aha.gen.aglist.
     */
    private static JAXBContext ahaContext;
    private static JAXBContext agListContext;
    /**
     * Context for com.dalrenex.aha.gen.state, shared by both getStateChangeEvent overloads and
     * createStateChangeEvent.
     */
    private static JAXBContext stateEventContext;
    private static JAXBContext teamUpdateContext;
    /**
     * Despite its name, this context covers the whole com.dalrenex.aha.gen.agent package and
     * serves Agent, AgentList and AgentCommand, plus the untyped getAnyAgentList.
     */
    private static JAXBContext agentListContext;
    /**
     * Context for com.dalrenex.cha.gen.cds, used for TeamToQueuePriority.
     */
    private static JAXBContext cdsContext;
    private static JAXBContext routerCallDataContext;
    private static JAXBContext recordingContext;
    private static JAXBContext ccxmlDocListContext;
    /**
     * Context for com.dalrenex.provisioning.notificationserver, shared by the
     * NotificationServerMessage writer and both readers.
     */
    private static JAXBContext nsContext;    
    private static JAXBContext cdxContext;
    /**
     * Context for com.dalrenex.cdx_server.gen.config, shared by the CdxServer and ClientInit
     * readers and writers.
     */
    private static JAXBContext cdxServerContext;
    private static JAXBContext genericAgentDataContext;
    private static JAXBContext callEventContext;
    private static JAXBContext ecgContext;
    private static JAXBContext agentSupAlertContext;
    
    /**
     * Creating an instance does nothing, because every field and every other method is static, so
     * callers use the class directly and need no instance.
     */
    public JAXBHelper() throws JAXBException {
    }

    /**
     * Get the config agent message XML as a string
     * @param camType -- the config agent message
     * @return String
     * @throws javax.xml.bind.JAXBException
     */
    public static String getConfigAgentAsString(ConfigAgentMessageType camType) throws JAXBException   {
        // First use builds the context from the package name and stores it; every later call in
        // either direction reuses it. A failed build throws JAXBException and leaves the field
        // null, so the next call tries again.
        if(configAgentContext == null)
            configAgentContext = JAXBContext.newInstance( "com.dalrenex.provisioning.configagent" );
        StringWriter sw = new StringWriter();

        Marshaller marshaller = configAgentContext.createMarshaller( );
        // The target is a character Writer, so this setting only names UTF-8 in the XML
        // declaration; whoever turns the returned String into bytes must use UTF-8 for the
        // declaration to hold.
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        // FALSE writes the document without added indentation or line breaks, which keeps the
        // string compact for sending.
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        // This property name is vendor-specific. A JAXB provider that does not recognise a
        // property rejects it with PropertyException, a subclass of JAXBException, which reaches
        // the caller before anything is marshalled.
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( camType, sw );
        // The StringWriter holds the whole document in memory, so the result is the complete XML,
        // declaration included.
        return sw.toString();
    }

    /**
     *
     * @param stream
     * @return ConfigAgentMessageType received.
     * @throws JAXBException
     */
    public static ConfigAgentMessageType getConfigAgent(InputSource stream)
            throws JAXBException {
        if(configAgentContext == null)
            configAgentContext = JAXBContext.newInstance( "com.dalrenex.provisioning.configagent" );
        // An Unmarshaller is made for each call while the context is shared.
        Unmarshaller unmarshaller =
                configAgentContext.createUnmarshaller();
        // The cast assumes the document's root maps to ConfigAgentMessageType; a root of any other
        // class in the package throws ClassCastException, and malformed or non-matching XML fails
        // inside unmarshal with a JAXBException.
        return (ConfigAgentMessageType)
                unmarshaller.unmarshal(stream);
    }
    
    /**
     *
     * @param stream
     * @return CallControllerInterfaceType received.
     * @throws JAXBException
     */
    public static CallControllerInterfaceType getCallControllerInterface(InputSource stream)
            throws JAXBException {
        // Lazily builds the controller-package context on first use, the same way
        // getCallControllerInterfaceAsString does.
        if(ccIntfContext == null)
            ccIntfContext = JAXBContext.newInstance( "com.dalrenex.cha.gen.controller" );
        Unmarshaller unmarshaller =
                ccIntfContext.createUnmarshaller();
        // A root of another class in com.dalrenex.cha.gen.controller throws ClassCastException
        // here rather than JAXBException.
        return (CallControllerInterfaceType)
                unmarshaller.unmarshal(stream);
    }
    
    /**
     * Get the CallController interface as string
     * @param cciType -- the CallController interface configured
     * @return String
     * @throws JAXBException
     */
    public static String getCallControllerInterfaceAsString(CallControllerInterfaceType cciType) throws JAXBException    {
        // Shares the context built by getCallControllerInterface, so whichever of the two runs
        // first pays the creation cost.
        if(ccIntfContext == null)
            ccIntfContext = JAXBContext.newInstance( "com.dalrenex.cha.gen.controller" );
        StringWriter sw = new StringWriter();

        Marshaller marshaller = ccIntfContext.createMarshaller( );
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( cciType, sw );
        return sw.toString();
    }
    
   
    /**
     *
     * @param stream
     * @return AgentResource is the JAXB AgentResource from the input stream.
     * @throws JAXBException
     */
    public static AgentResource getAgent(InputSource stream) throws JAXBException {
        // Uses the tam.gen.agent context; an Agent document from the aha package would not bind
        // here.
        if(agentContext == null)
            agentContext = JAXBContext.newInstance( "com.dalrenex.tam.gen.agent" );
        Unmarshaller unmarshaller =
                agentContext.createUnmarshaller();
        return (AgentResource)
                unmarshaller.unmarshal(stream);
    }
    /**
     *
     * @param stream
     * @return Agent is the JAXB Agent from the input stream.
     * @throws JAXBException
     */
    public static Agent getAgentUser(InputSource stream) throws JAXBException {
        // Reads a single Agent using the context shared with AgentList and AgentCommand; passing
        // an AgentList document parses fine but fails the cast below.
        if(agentListContext == null)
            agentListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.agent" );
        Unmarshaller unmarshaller =
                agentListContext.createUnmarshaller();
        return (Agent)
                unmarshaller.unmarshal(stream);
    }
    
    /**
     *
     * @param stream
     * @return AgentList Returns the JAXB AgentList from the input stream.
     * @throws JAXBException
     */
    public static AgentList getAgentList(InputSource stream) throws JAXBException {
        // Same context and steps as getAgentUser, differing only in the cast to AgentList.
        if(agentListContext == null)
            agentListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.agent" );
        Unmarshaller unmarshaller =
                agentListContext.createUnmarshaller();
        return (AgentList)
                unmarshaller.unmarshal(stream);
    }

    /**
     * Returns the root without a cast, so a caller unsure whether the input holds an Agent,
     * AgentList or AgentCommand can test the result with instanceof instead of catching
     * ClassCastException.
     */
    public static Object getAnyAgentList(InputSource stream) throws JAXBException {
        if(agentListContext == null)
            agentListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.agent" );
        Unmarshaller unmarshaller =
                agentListContext.createUnmarshaller();
        return unmarshaller.unmarshal(stream);
    }

    /**
     * @param stream
     * @return AgentHandlerApplication Returns the JAXB AgentHandlerApplication from the input stream.
     * @throws JAXBException
     */
    public static AgentHandlerApplication getAgentHandlerApplication(InputSource stream) throws JAXBException {
        // Context for the aha config package, reused by getAgentHandlerApplicationAsString.
        if(ahaContext == null)
            ahaContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.config" );
        Unmarshaller unmarshaller =
                ahaContext.createUnmarshaller();
        return (AgentHandlerApplication)
                unmarshaller.unmarshal(stream);
    }
    
    /**
     * @return AgentGroupList Returns the JAXB AgentGroupList from the input stream.
     * @throws JAXBException
     */
    public static AgentGroupList getAgentGroupList(InputSource stream) throws JAXBException {
        // InputSource form; lets the caller supply a character stream or a system id instead of
        // raw bytes.
        if(agListContext == null)
            agListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.aglist" );
        Unmarshaller unmarshaller =
                agListContext.createUnmarshaller();
        return (AgentGroupList)
                unmarshaller.unmarshal(stream);
    }

    /**
     *
     * @param stream
     * @return AgentGroupList Returns the JAXB AgentGroupList from the input stream.
     * @throws JAXBException
     */
    public static AgentGroupList getAgentGroupList(InputStream stream) throws JAXBException {
        // InputStream overload of the reader above; both share agListContext, and the stream is
        // parsed as bytes so its encoding comes from the XML declaration.
        if(agListContext == null)
            agListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.aglist" );
        Unmarshaller unmarshaller =
                agListContext.createUnmarshaller();
        return (AgentGroupList)
                unmarshaller.unmarshal(stream);
    }

    /**
     *
     * @param aha - AgentHandlerApplication
     * @return String of the AgentHandlerApplication
     * @throws javax.xml.bind.JAXBException
     */
    public static String getAgentHandlerApplicationAsString(AgentHandlerApplication aha, boolean format)
    throws JAXBException {
        // Builds the aha config context if no earlier reader or writer has.
        if(ahaContext == null)
            ahaContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.config" );
        StringWriter sw = new StringWriter();
        Marshaller marshaller = ahaContext.createMarshaller( );
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        // The boolean is autoboxed to Boolean; true indents the output for people to read, false
        // keeps it on compact lines as the other writers do.
        marshaller.setProperty( "jaxb.formatted.output", format );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( aha, sw );
        return sw.toString();
    }
    
    /**
     * Get the AgentResource as a String.
     * @param res is the AgentResource
     * @return String.
     * @throws javax.xml.bind.JAXBException
     */
    public static String getAgentResourceAsString(AgentResource res)
            throws JAXBException {
        // Reuses the context built by getAgent, since both cover com.dalrenex.tam.gen.agent.
        if(agentContext == null)
            agentContext = JAXBContext.newInstance( "com.dalrenex.tam.gen.agent" );
        StringWriter sw = new StringWriter();
        Marshaller marshaller = agentContext.createMarshaller();
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( res, sw );
        return sw.toString();
    }
    
    /**
     * Get the Agent as a String.
     * @param agent -- the Agent
     * @return String
     * @throws javax.xml.bind.JAXBException
     */
    public static String getAgentAsString(Agent agent) throws JAXBException  {
        // Writes a single Agent through the context also used for AgentList and AgentCommand.
        if(agentListContext == null)
            agentListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.agent" );
        StringWriter sw = new StringWriter();

        Marshaller marshaller = agentListContext.createMarshaller( );
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( agent, sw );
        return sw.toString();
    }
    
    
     /**
     * Get an AgentList as a String
     * @param lst -- the AgentList
     * @return String
     * @throws javax.xml.bind.JAXBException
     */
    public static String getAgentListAsString(AgentList lst) throws JAXBException    {
        // Same properties as getAgentAsString; only the marshalled root differs.
        if(agentListContext == null)
            agentListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.agent" );
        StringWriter sw = new StringWriter();

        Marshaller marshaller = agentListContext.createMarshaller( );
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( lst, sw );
        return sw.toString();
    }
    
    /**
     *
     * @param stream
     * @return StateChangeEvent Representation of the input stream of a state change
     * @throws JAXBException
     */
    public static StateChangeEvent getStateChangeEvent(InputStream stream)
            throws JAXBException {
        // Byte-stream reader for state change events; the InputSource overload below shares its
        // context and cast.
        if(stateEventContext == null)
            stateEventContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.state" );
        Unmarshaller unmarshaller =
                stateEventContext.createUnmarshaller();
        return (StateChangeEvent)
                unmarshaller.unmarshal(stream);
    }
    

    
    /**
     * InputSource overload with the same context and the same ClassCastException rule for a
     * non-StateChangeEvent root.
     */
    public static StateChangeEvent getStateChangeEvent(InputSource stream)
            throws JAXBException {
        if(stateEventContext == null)
            stateEventContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.state" );
        Unmarshaller unmarshaller =
                stateEventContext.createUnmarshaller();
        return (StateChangeEvent)
                unmarshaller.unmarshal(stream);
    }

    /**
     * Build a state change event with a single entity.
     * @return String the state change event as XML
     */
    public static String createStateChangeEvent(
	    String agentGroupId, String enterpriseId, String type, String command)
            throws JAXBException {
	// Builds the event directly from the generated implementation classes rather than through a
	// factory.
	StateChangeEvent sce = new StateChangeEventImpl();
	// The entity is attached by adding to the list getEventEntity returns, since the code uses no
	// setter for the list.
	List<EventEntity> entityList = sce.getEventEntity();
	// Example: createStateChangeEvent("g1", "e7", "group", "refresh") yields one event whose
	// single entity has id g1, enterprise id e7, type group and command refresh.
	EventEntity eentity = new EventEntityImpl();
	eentity.setId(agentGroupId);
	eentity.setEnterpriseId(enterpriseId);
	eentity.setType(type);
	eentity.setCommand(command);
	entityList.add(eentity);

        // The context is built after the object tree, so a failure here throws JAXBException after
        // the in-memory event is made and before anything is written.
        if(stateEventContext == null){
            stateEventContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.state" );
	    }

        // Writer settings match the other compact writers: UTF-8 declared, no formatting,
        // declaration included.
        Marshaller marshaller = stateEventContext.createMarshaller();
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );

	// Created after the marshaller is configured; the order makes no difference, because nothing
	// is written until marshal runs.
	StringWriter sw = new StringWriter();
        marshaller.marshal( sce, sw );
	return sw.toString();
    }

    
    /**
     * Get the JAXB classes for the TeamUpdateEvent.
     * @return TeamUpdateEventType
     */
    
    public static  TeamUpdateEventType getTeamUpdateEvent(InputStream stream)
    throws JAXBException
    {
        // Team update events are only read here, and only from a byte stream; no writer for them
        // exists in this class.
        if(teamUpdateContext == null)
            teamUpdateContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.team" );
        Unmarshaller unmarshaller =
                teamUpdateContext.createUnmarshaller();
        return (TeamUpdateEventType)
                unmarshaller.unmarshal(stream);
    }

    
    /**
     * Get the AgentGroupList as a String.
     * @return String
     */
    public static String getAgentGroupListAsString(AgentGroupListType aglType) throws JAXBException    {
        // Takes the AgentGroupListType while both readers return AgentGroupList; both types are
        // handled by the same aglist context.
        if(agListContext == null)
            agListContext = JAXBContext.newInstance( "com.dalrenex.aha.gen.aglist" );
        StringWriter sw = new StringWriter();

        Marshaller marshaller = agListContext.createMarshaller( );
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( aglType, sw );
        return sw.toString();
    }
    

    /**
     * Reads router call data from an InputSource and shares its context with
     * getRouterCallDataAsString.
     */
    public static  RouterCallData  getRouterCallData(InputSource src)
    throws JAXBException
    {
        if(routerCallDataContext == null)
            routerCallDataContext = JAXBContext.newInstance( "com.dalrenex.cha.gen.extrouter" );
        Unmarshaller unmarshaller =
                routerCallDataContext.createUnmarshaller();
        return (RouterCallData)
                unmarshaller.unmarshal(src);
    }
    
     /**
     * @return String
     */
    public static String  getRouterCallDataAsString(RouterCallData rcData)
    throws JAXBException
    {
        // Builds the extrouter context if getRouterCallData has not.
        if(routerCallDataContext == null)
            routerCallDataContext = JAXBContext.newInstance( "com.dalrenex.cha.gen.extrouter" );
        StringWriter sw = new StringWriter( );
        Marshaller marshaller = routerCallDataContext.createMarshaller();
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( rcData, sw );
        return sw.toString();
    }


    /**
     * @return String
     */
    public static String  getRecordingAsString(RecordingType rcData)
    throws JAXBException
    {
        // Shares the recording context with getRecording; the parameter is a RecordingType despite
        // its name.
        if(recordingContext == null)
            recordingContext = JAXBContext.newInstance( "com.dalrenex.cha.gen.recording" );
        StringWriter sw = new StringWriter( );
        Marshaller marshaller = recordingContext.createMarshaller();
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( rcData, sw );
        return sw.toString();
    }

    /**
     * Reverse of getRecordingAsString, casting the root to RecordingType.
     */
    public static RecordingType getRecording(InputSource src)
    throws JAXBException {
        if (recordingContext == null) {
	    recordingContext = JAXBContext.newInstance("com.dalrenex.cha.gen.recording");
	}
	Unmarshaller unmarshaller = recordingContext.createUnmarshaller();
	return (RecordingType) unmarshaller.unmarshal(src);
    }
    
    /**
     * CCXML document lists are only read here; the context is built on first call and kept.
     */
    public static CcxmlDocListType getCcxmlDocList(InputSource src) throws JAXBException {
       if (ccxmlDocListContext == null) {
	    ccxmlDocListContext = JAXBContext.newInstance("com.dalrenex.cha.gen.config.ccxml");
	  }
	Unmarshaller unmarshaller = ccxmlDocListContext.createUnmarshaller();
	return (CcxmlDocListType) unmarshaller.unmarshal(src);
    }

     /**
      * Writes an AgentCommand through the aha.gen.agent context shared with Agent and AgentList.
      */
     public static String getAgentCommandAsString(AgentCommand aCommand)
    throws JAXBException {
        if (agentListContext == null) {
	    agentListContext = JAXBContext.newInstance("com.dalrenex.aha.gen.agent");
	  }
	StringWriter sw = new StringWriter( );
        Marshaller marshaller = agentListContext.createMarshaller();
        marshaller.setProperty( "jaxb.encoding", "UTF-8" );
        marshaller.setProperty( "jaxb.formatted.output", Boolean.FALSE );
        marshaller.setProperty( "jaxme.xml.declaration", Boolean.TRUE );
        marshaller.marshal( aCommand, sw );
        return sw.toString();
    }
     
    /**
     * InputSource reader for AgentCommand; a document whose root is an Agent or AgentList fails
     * the cast.
     */
    public static AgentCommand getAgentCommand(InputSource src) throws JAXBException {
	if (agentListContext == null) {
	    agentListContext = JAXBContext.newInstance("com.dalrenex.aha.gen.agent");
	    }
	Unmarshaller unmarshaller = agentListContext.createUnmarshaller();
	return (AgentCommand) unmarshaller.unmarshal(src);
    }

    /**
     * InputStream overload of getAgentCommand with the same context and cast.
     */
    public static AgentCommand getAgentCommand(InputStream istr) throws JAXBException
    {
        if (agentListContext == null) {
	    agentListContext = JAXBContext.newInstance("com.dalrenex.aha.gen.agent");
	    }
	Unmarshaller unmarshaller = agentListContext.createUnmarshaller();
	return (AgentCommand) unmarshaller.unmarshal(istr);
    }

    /**
     * Compact, UTF-8-declared output for notification server messages, sharing nsContext with both
     * readers.
     */
    public static String getNotificationServerMessageAsString(NotificationServerMessage msg) throws JAXBException {
	if(nsContext == null) {
	    nsContext = JAXBContext.newInstance("com.dalrenex.provisioning.notificationserver");
	}
	StringWriter sw = new StringWriter();
	Marshaller marshaller = nsContext.createMarshaller();
	marshaller.setProperty("jaxb.encoding", "UTF-8");
	marshaller.setProperty("jaxb.formatted.output", Boolean.FALSE);
	marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
	marshaller.marshal(msg, sw);
	return sw.toString();
    }

    /**
     * Casts the root to NotificationServerMessage; any other root in that package throws
     * ClassCastException.
     */
    public static NotificationServerMessage getNotificationServerMessage(InputSource src) throws JAXBException {
	if (nsContext == null) {
	    nsContext = JAXBContext.newInstance("com.dalrenex.provisioning.notificationserver");
	    }
	Unmarshaller unmarshaller = nsContext.createUnmarshaller();
	return ((NotificationServerMessage) unmarshaller.unmarshal(src));
    }

    /**
     * InputStream overload of the reader above.
     */
    public static NotificationServerMessage getNotificationServerMessage(InputStream src) throws JAXBException {
	if (nsContext == null) {
	    nsContext = JAXBContext.newInstance("com.dalrenex.provisioning.notificationserver");
	    }
	Unmarshaller unmarshaller = nsContext.createUnmarshaller();
	return ((NotificationServerMessage) unmarshaller.unmarshal(src));
    }

    /**
     * Reads TeamToQueuePriority from an InputSource using the cds package context.
     */
    public static TeamToQueuePriority getTeamToQueuePriority(InputSource stream) throws JAXBException {
	if (cdsContext == null) {
	    cdsContext = JAXBContext.newInstance("com.dalrenex.cha.gen.cds");
	}
	Unmarshaller unmarshaller = cdsContext.createUnmarshaller();
	return ((TeamToQueuePriority)unmarshaller.unmarshal(stream));
    }

    /**
     * InputStream overload with the same context and cast.
     */
    public static TeamToQueuePriority getTeamToQueuePriority(InputStream stream) throws JAXBException {
	if (cdsContext == null) {
	    cdsContext = JAXBContext.newInstance("com.dalrenex.cha.gen.cds");
	}
	Unmarshaller unmarshaller = cdsContext.createUnmarshaller();
	return ((TeamToQueuePriority)unmarshaller.unmarshal(stream));
    }
    
    /**
     * Reads a CdxConfig from a byte stream; despite its name the parameter is an InputStream, not
     * a Reader.
     */
    public static CdxConfig getCdxConfig(InputStream reader) throws JAXBException {
	if (cdxContext == null) {
	    cdxContext = JAXBContext.newInstance("com.dalrenex.cdx.gen.config");
	}
	Unmarshaller unmarshaller = cdxContext.createUnmarshaller();
	return ((CdxConfig)unmarshaller.unmarshal(reader));
    }    

    
	/**
	 * Writes CdxConfig with the caller choosing indentation; it shares cdxContext with
	 * getCdxConfig.
	 */
	public static String getCdxConfigAsString(CdxConfig serverConfig, boolean format)
	    throws JAXBException {
		if(cdxContext == null)
			cdxContext = JAXBContext.newInstance( "com.dalrenex.cdx.gen.config" );
		StringWriter sw = new StringWriter();
		Marshaller marshaller = cdxContext.createMarshaller();
		marshaller.setProperty("jaxb.encoding", "UTF-8");
		marshaller.setProperty("jaxb.formatted.output", format);
		marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
		marshaller.marshal(serverConfig, sw);
		return sw.toString();
	}
	
	/**
	 * First half of the CdxServer round trip; getCdxServerAsString reuses the context built here.
	 */
	public static CdxServer getCdxServer(InputStream reader) throws JAXBException {
	    if (cdxServerContext == null) {
		cdxServerContext = JAXBContext.newInstance("com.dalrenex.cdx_server.gen.config");
	    }
	    // Prints to standard output on every call, including calls that reuse an existing context,
	    // so the wording does not mean a new context was made.
	    System.out.println("Created a context: " + cdxServerContext);
	    Unmarshaller unmarshaller = cdxServerContext.createUnmarshaller();
	    return ((CdxServer)unmarshaller.unmarshal(reader));
	}    
	
	/**
	 * The format flag controls indentation the same way as in getAgentHandlerApplicationAsString.
	 */
	public static String getCdxServerAsString(CdxServer serverConfig, boolean format)
	throws JAXBException {
	    if(cdxServerContext == null)
		cdxServerContext = JAXBContext.newInstance( "com.dalrenex.cdx_server.gen.config" );
	    StringWriter sw = new StringWriter();
	    Marshaller marshaller = cdxServerContext.createMarshaller();
	    marshaller.setProperty("jaxb.encoding", "UTF-8");
	    marshaller.setProperty("jaxb.formatted.output", format);
	    marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
	    marshaller.marshal(serverConfig, sw);
	    return sw.toString();
	}
	
	/**
	 * ClientInit belongs to the same package as CdxServer, so both share cdxServerContext.
	 */
	public static ClientInit getCdxClientInit(InputStream reader) throws JAXBException {
	    if (cdxServerContext == null) {
		cdxServerContext = JAXBContext.newInstance("com.dalrenex.cdx_server.gen.config");
	    }
	    // As in getCdxServer, this line runs on every call, not only after creation.
	    System.out.println("Created a context: " + cdxServerContext);
	    Unmarshaller unmarshaller = cdxServerContext.createUnmarshaller();
	    return ((ClientInit)unmarshaller.unmarshal(reader));
	}    

    /**
     *
     * @param cInit
     * @param format
     * @return the ClientInit as XML
     * @throws JAXBException
     */
    public static String getCdxClientInitAsString(ClientInit cInit, boolean format)
	throws JAXBException {
	    // Builds the shared cdx_server context if neither reader nor the CdxServer writer has.
	    if (cdxServerContext == null) {
		cdxServerContext = JAXBContext.newInstance("com.dalrenex.cdx_server.gen.config");
	    }
	    StringWriter sw = new StringWriter();
	    Marshaller marshaller = cdxServerContext.createMarshaller();
	    marshaller.setProperty("jaxb.encoding", "UTF-8");
	    marshaller.setProperty("jaxb.formatted.output", format);
	    marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
	    marshaller.marshal(cInit, sw);
	    return sw.toString();
	}

        /**
         * Reads generic agent data from an InputSource; the parameter is named reader but can wrap
         * bytes or characters.
         */
        public static GenericAgentData getGenericAgentData(InputSource reader) throws JAXBException {
	    if (genericAgentDataContext == null) {
		genericAgentDataContext = JAXBContext.newInstance("com.dalrenex.generic.gen.agentdata");
	    }
	    Unmarshaller unmarshaller = genericAgentDataContext.createUnmarshaller();
	    return ((GenericAgentData)unmarshaller.unmarshal(reader));
	}

        /**
         * Writer counterpart of getGenericAgentData; the format flag picks indented or compact
         * output.
         */
        public static String getGenericAgentDataAsString(GenericAgentData data, boolean format)
	throws JAXBException {
	    if (genericAgentDataContext == null) {
		genericAgentDataContext = JAXBContext.newInstance("com.dalrenex.generic.gen.agentdata");
	    }
	    StringWriter sw = new StringWriter();
	    Marshaller marshaller = genericAgentDataContext.createMarshaller();
	    marshaller.setProperty("jaxb.encoding", "UTF-8");
	    marshaller.setProperty("jaxb.formatted.output", format);
	    marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
	    marshaller.marshal(data, sw);
	    return sw.toString();
	}
	/**
	*
	* @param in
	* @return CallEvent
	* @throws javax.xml.bind.JAXBException
	*/
	public static CallEvent getCallEvent(InputSource in) throws JAXBException {
	    // Call events are only read here; the publish-package context is built on first use.
	    if(callEventContext == null)
		callEventContext = JAXBContext.newInstance( "com.dalrenex.cha.gen.publish" );
	    Unmarshaller unmarshaller =
		callEventContext.createUnmarshaller();
	    return (CallEvent) unmarshaller.unmarshal(in);
	}
        
        /**
         * Reads a MediaInterfaceType from the media package context, shared with the writer below.
         */
        public static MediaInterfaceType getMediaInterfaceType(InputSource reader) throws JAXBException {
	    if (ecgContext == null) {
		ecgContext = JAXBContext.newInstance("com.dalrenex.ecg.media");
	    }
	    Unmarshaller unmarshaller = ecgContext.createUnmarshaller();
	    return ((MediaInterfaceType)unmarshaller.unmarshal(reader));
	}

        /**
         * Writes a MediaInterfaceType, indented when format is true.
         */
        public static String getMediaInterfaceTypeAsString(MediaInterfaceType data, boolean format)
	throws JAXBException {
	    if (ecgContext == null) {
		ecgContext = JAXBContext.newInstance("com.dalrenex.ecg.media");
	    }
	    StringWriter sw = new StringWriter();
	    Marshaller marshaller = ecgContext.createMarshaller();
	    marshaller.setProperty("jaxb.encoding", "UTF-8");
	    marshaller.setProperty("jaxb.formatted.output", format);
	    marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
	    marshaller.marshal(data, sw);
	    return sw.toString();
	}
        
	/**
	 * Supervisor alerts are only written here; the context for their package is built on first
	 * call and reused.
	 */
	public static String getAgentSupervisorAlertsAsString(AgentSupervisoryAlertsType data, boolean format)
	throws JAXBException {
	    if (agentSupAlertContext == null) {
		agentSupAlertContext = JAXBContext.newInstance("com.dalrenex.ada.gen.supervisoralerts");
	    }
	    StringWriter sw = new StringWriter();
	    Marshaller marshaller = agentSupAlertContext.createMarshaller();
	    marshaller.setProperty("jaxb.encoding", "UTF-8");
	    marshaller.setProperty("jaxb.formatted.output", format);
	    marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);
	    marshaller.marshal(data, sw);
	    return sw.toString();
	}
}
