/*
 * Process-wide singleton that talks to a TPM endpoint whose URL comes from the tpm.url system
 * property. When the class loads, it reads three XML templates from the directory named in
 * tpm.template.dir. register fills the register-req template with the process's identity and posts
 * it. respondToPing and respondToShutdown only render the ping-res or shutdown-res template and
 * return the text. If the URL is blank or the templates cannot be read, each method logs and
 * returns 0 or null instead of throwing.
 */
package com.dalrenex.tam.tpm;

import com.dalrenex.tam.comm.CommonCommunicationIntf;
import com.dalrenex.tam.util.HttpUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TPMFacade {

	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.tpm.TPMFacade");
	
	/**
	 * Created eagerly when the class is initialized, so the system properties must be set before
	 * anything first touches TPMFacade, and later changes to them are not seen.
	 */
	private static TPMFacade facade = new TPMFacade();

	private HashMap<String, Template> tpmTemplateMap = 
		new HashMap<String, Template>();
	
	private String tpmUrl = null;
	/**
	 * Stays true only when tpm.url is non-empty and all three templates were read, which is what
	 * lets the methods below assume their template is in the map.
	 */
	private boolean isTPMAvailable = true;
	
	private TPMFacade() {
		try {
		  tpmUrl = System.getProperty("tpm.url");
		  if ((tpmUrl == null) || (tpmUrl.length() == 0)) {
			  lgr.warn("No TPM URL specified.");
			  isTPMAvailable = false;
		  }
		  
		  // Runs even when the URL is missing, so template problems are still logged; any
		  // IOException from it lands in the catch and disables the facade.
		  loadTemplates();
		} catch(Exception ex) {
			lgr.error("Error while initializing TPM Facade: ", ex);
			isTPMAvailable = false;
		}
	}
	
	/**
	 * Get this singleton instance of the TPM Facade class.
	 * 
	 * @return
	 */
	public static TPMFacade getInstance() {
		return facade;
	}
	
	/**
	 * Register with the TPM at the specified URL using the identifying parameters.
	 * 
	 * @param procName 
	 * @param procId
	 * @param pingUrl
	 * @param shutdownUrl
	 * @return
	 */
	public int register(String procName, String procId, String pingUrl, String shutdownUrl) {
		return register(procName, procId, pingUrl, shutdownUrl, null);
	}

	/**
	 * Register with the TPM at the specified URL using the identifying parameters using
	 * the specified <code>CommonCommunicationIntf</code> object. If null then the default 
	 * http-post is used.
	 * 
	 * @param procName 
	 * @param procId
	 * @param pingUrl
	 * @param shutdownUrl
	 * @param ccIntf
	 * @return
	 */
	public int register(String procName, String procId, String pingUrl, String shutdownUrl,
			CommonCommunicationIntf ccIntf) {
		int retCode = 0;
		try {
			
			if (isTPMAvailable == false) {
				if (lgr.isInfoEnabled()) {
					lgr.info("TPM is not configured.");
				}
				
				// The same 0 is returned on every failure path below, so callers cannot tell an
				// unconfigured TPM from a failed registration.
				return 0;
			}
			
			if (lgr.isInfoEnabled()) {
				lgr.info("Registering with TPM: " + tpmUrl);
			}
			
			// Keys in the template file sit between '@' signs, such as @PROC_ID@, and a key
			// missing from the map is rendered as the text "null".
			Template tpt = tpmTemplateMap.get("register-req");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("PROC_NAME", procName);
			map.put("PROC_ID", procId);
			map.put("PING_URL", pingUrl);
			map.put("SHUTDOWN_URL", shutdownUrl);
			
			String xml = tpt.getAsString(map);
			
			String response = null;
			
			if (ccIntf == null) {
				response = HttpUtil.doHttpXMLPost(tpmUrl, xml);
			} else {
				response = ccIntf.postXML(tpmUrl, xml);
			}
			
			if (lgr.isInfoEnabled()) {
				lgr.info("TPM Registration returned: " + response);
			}
			
			int idx = -1;
			// The code is the text from just after the 8-character <result> tag up to the next
			// '<'. For "<resp><result>3</result></resp>", idx is 6, so the slice starts at 14,
			// idx2 is 15, and the code is "3".
			if ((response != null) && ((idx = response.indexOf("<result>")) >= 0)) {
				int idx2 = response.indexOf("<", idx + 8);
				String code = response.substring(idx + 8, idx2);
				
				if (lgr.isTraceEnabled()) {
					lgr.trace("TPM Registration return code: " + code);
				}
				
				// If no '<' follows the tag, the substring above throws, and a non-numeric code
				// makes parseInt throw; both are caught below and leave retCode at 0.
				retCode = Integer.parseInt(code);
			} else {
				lgr.warn("TPM Registration returned error: " + response);
			}
		} catch(Exception e) {
			lgr.error("Error while registering with TPM.", e);
		}
		
		return retCode;
	}
	
	/**
	 * Responds to a shutdown request using the supplied status code.
	 * 
	 * @param statusCode
	 * @return
	 */
	public String respondToShutdown(String statusCode) {
		try {
			
			if (isTPMAvailable == false) {
				lgr.warn("Shutdown received but TPM not configured.");
				return null;
			}
			
			if (lgr.isInfoEnabled()) {
				lgr.info("Shutdown process initiated: " + statusCode);
			}
			
			Template tpt = tpmTemplateMap.get("shutdown-res");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("STATUS_CODE", statusCode);
			
			// This only renders the reply; nothing is sent from here, and the returned XML is for
			// the caller to deliver to the TPM.
			return tpt.getAsString(map);
			
		} catch(Exception e) {
			lgr.error("Error while sending shutdown response.", e);
			return null;
		}
	}
	
	/**
	 * Responds to a ping request using the supplied status code.
	 * 
	 * @param statusCode
	 * @return
	 */
	public String respondToPing(String statusCode) {
		try {
			
			if (isTPMAvailable == false) {
				lgr.warn("Received ping but no TPM configured");
				return null;
			}
			
			if (lgr.isDebugEnabled()) {
				lgr.debug("Received ping responding with status code: " + statusCode);
			}
			
			Template tpt = tpmTemplateMap.get("ping-res");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("STATUS_CODE", statusCode);
			
			return tpt.getAsString(map);
			
		} catch(Exception e) {
			lgr.error("Error while sending shutdown response.", e);
			return null;
		}
	}
	
	/**
	 * Loads default templates from the file system.
	 * 
	 * @throws IOException
	 */
	private void loadTemplates() throws IOException {
		// Only a null directory disables the facade here; otherwise the files are expected as
		// ping-res.xml, register-req.xml and shutdown-res.xml directly inside it.
		String templateDir = System.getProperty("tpm.template.dir");
		if (templateDir == null) {
			lgr.warn("No TPM template directory specified.");
			isTPMAvailable = false;
			return;
		}
		
		String pingRes = readFile(templateDir + "/ping-res.xml");
		tpmTemplateMap.put("ping-res", new Template("ping-res", pingRes));
		
		String regReq = readFile(templateDir + "/register-req.xml");
		tpmTemplateMap.put("register-req", new Template("register-req", regReq));
		
		String shutdownRes = readFile(templateDir + "/shutdown-res.xml");
		tpmTemplateMap.put("shutdown-res", new Template("shutdown-res", shutdownRes));
	}
	
	private String readFile(String fname) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fname));
		StringBuffer tptBuffer = new StringBuffer();
		String line = null;
		// readLine strips line terminators and nothing re-adds them, so a multi-line template
		// becomes a single line of text.
		while((line = reader.readLine()) != null) {
			tptBuffer.append(line);
		}

		reader.close();
		
		return tptBuffer.toString();		
	}
	
}
