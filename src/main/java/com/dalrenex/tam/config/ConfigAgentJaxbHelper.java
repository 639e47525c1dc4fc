/*
 * Converts config-agent message objects to and from XML through one JAXB context built for the
 * configagent package. Whichever method runs first creates the context and keeps it in a static
 * field for later calls. Each call makes its own marshaller or unmarshaller from that context.
 */
package com.dalrenex.tam.config;

import com.dalrenex.provisioning.configagent.ConfigAgentMessageType;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.xml.sax.InputSource;

public class ConfigAgentJaxbHelper
{
    /**
     * Shared by both methods and null until one of them first runs.
     */
    private static JAXBContext configAgentContext;
    
    public static String getConfigAgentAsString (ConfigAgentMessageType camType) throws JAXBException
    {
        if (configAgentContext == null)
            configAgentContext = JAXBContext.newInstance("com.dalrenex.provisioning.configagent"); 
        StringWriter sw = new StringWriter();
        Marshaller marshaller = configAgentContext.createMarshaller();
        // Output goes to a character writer, so no bytes are encoded here.
        marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
        // Unformatted output writes the document without added line breaks or indentation.
        marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, false);
        marshaller.setProperty ("jaxme.xml.declaration", true);
        marshaller.marshal (camType, sw);
        
        return sw.toString();
    }   
    
    public static ConfigAgentMessageType getConfigAgent (InputSource stream) throws JAXBException
    {
        if (configAgentContext == null)
            configAgentContext = JAXBContext.newInstance("com.dalrenex.provisioning.configagent"); 
        Unmarshaller unmarshaller = configAgentContext.createUnmarshaller();
        // The cast assumes the root element maps to ConfigAgentMessageType; any other root type
        // fails here with a ClassCastException.
        return (ConfigAgentMessageType)(unmarshaller.unmarshal(stream));	      	
    }
}
