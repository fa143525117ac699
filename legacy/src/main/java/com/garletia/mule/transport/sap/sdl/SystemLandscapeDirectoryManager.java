/*
 * Builds a third-party system XML document and posts it to the System Landscape Directory.
 * registerToSystemLandscapeDirectory drives the flow: it takes the names from the configuration,
 * merges them over defaults from a classpath properties file and fills each ${key} placeholder in
 * a classpath template. It then rejects any leftover placeholder and sends the result with HTTP
 * POST and Basic authentication. The only field is the logger, so calls share no state.
 */
package com.garletia.mule.transport.sap.sdl;

import com.garletia.mule.transport.sap.jco3.SapException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.util.Base64;
import org.mule.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemLandscapeDirectoryManager {

	private static final Logger logger = 
			LoggerFactory.getLogger(SystemLandscapeDirectoryManager.class);

	public static final String COMPUTER_NAME_PROPERTY_KEY = "ComputerName";

	public static final String LOCAL_SYSTEM_NAME_PROPERTY_KEY = "LocalSystemName";
	
	/**
	 * Matches a leftover placeholder made of letters, digits or underscores inside ${ }, such as
	 * ${ComputerName}.
	 */
	public static final Pattern UNREPLACED_VARIABLES_PATTERN = Pattern.compile("\\$\\{[a-zA-Z0-9_]+\\}");
	

	public String generateThirdPartyXml(String templateFile, String encoding, 
			Properties props, String defaultPropertiesFile)
			throws SapException {
		logger.debug("Loading properties from file [{}]", defaultPropertiesFile);
		Properties defaultProps = new Properties();
		// With a null file nothing is loaded, so only the passed properties are substituted.
		if (defaultPropertiesFile != null) {
			try (InputStream in = IOUtils.getResourceAsStream(defaultPropertiesFile, getClass());) {
				defaultProps.load(in);
			} catch (IOException exception) {
				throw SapException.wrapThrowable("Unable to load properties from file", exception);
			}
		}
		logger.debug("Default properties {}", defaultProps);
		// Caller properties are added last and so override defaults with the same key; for
		// example, a configured LocalSystemName replaces the default one.
		defaultProps.putAll(props);
		return generateThirdPartyXml(templateFile, encoding, defaultProps);
	}


	public String generateThirdPartyXml(String templateFile, String encoding, 
			Properties props) throws SapException {

		try (InputStream in = IOUtils.getResourceAsStream(templateFile, getClass());) {
			logger.debug("Generating XML from template [{}], encoding [{}] with properties {}", 
					templateFile, encoding, props);
			String xml = IOUtils.toString(in, encoding);
			for (Object key : props.keySet()) {
				String id = key.toString();
				String variable = String.format("${%s}", id);
				String value = props.getProperty(id);
				// A property with no placeholder in the template only logs a warning and is
				// skipped.
				if (!xml.contains(variable)) {
					logger.warn("Property [" + id + "] not found in template [{}]", templateFile);
				} else {
					// Every occurrence of this placeholder is replaced in one pass.
					xml = xml.replaceAll("\\$\\{" + id + "\\}", value);
				}
			}
			// The check runs after all substitutions, so any placeholder without a property makes
			// the whole generation fail.
			checkUnreplacedVariables(xml);
			return xml;
		} catch (SapException | IOException ex) {
			logger.error("Unable to generate XML file from template [{}]", templateFile, ex);
			throw SapException.wrapThrowable("Unable to generate XML file from template", ex);
		}

	}

	/**
	 * Every leftover placeholder is collected before throwing, so the message lists them all, for
	 * example [${A}, ${B}].
	 */
	private void checkUnreplacedVariables(String xml) throws SapException {
		List<String> missingVariables = new ArrayList<>();
		Matcher matcher = UNREPLACED_VARIABLES_PATTERN.matcher(xml);
		while (matcher.find()) {
			String variable = matcher.group();
			missingVariables.add(variable);
			logger.debug("Found unreplaced variable [{}] in XML", variable);
		}
		if (!missingVariables.isEmpty()) {
			throw SapException.unreplacedVariables("XML contains unreplaced variables: " + missingVariables);
		}
	}


	public void uploadThirdPartyXmlToSLD(String xml, String sldUrl,
			String user, String password) throws SapException {
		logger.debug("Uploading XML to System Landscape Directory in URL [{}] with user [{}]", sldUrl, user);
		try {
	        URL url = new URL(sldUrl);
	        // The Basic authorization value is the Base64 form of user:password encoded as UTF-8.
	        String credentials = Base64.encodeBytes((user + ":" + password).getBytes("UTF-8"));
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Length", Long.toString(xml.length()));
	        conn.setRequestProperty("Authorization",  "Basic " + credentials);
	        conn.setRequestProperty("dsxmlversion", "2.0");
	        conn.setRequestProperty("UserAgent", "MuleSoft SLD Data Supplier");
	        conn.setDoOutput(true);
	        conn.setDoInput(true);
	        conn.connect();
	        try (InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
	             OutputStream out = conn.getOutputStream();) {
				IOUtils.copy(in, out);
				// The response code is read only after the whole body has been copied to the
				// connection.
				int responseCode = conn.getResponseCode();
				try (InputStream err = conn.getErrorStream();
				     InputStream resp = conn.getInputStream();) {
				// A non-null error stream counts as failure, which is logged, not thrown, so the
				// method still returns normally in that branch.
				if (err != null) {
					logger.error("XML upload failed with response code [{}]", responseCode);
					logger.debug(IOUtils.toString(err));					
				} else {
					logger.info("XML upload finished successfully with response code [{}]", responseCode);
				}
				logger.debug(IOUtils.toString(resp));
				}
	        } finally {
	        	// Disconnecting in finally releases the connection whether the upload completes or
	        	// throws.
	        	conn.disconnect();
	        }
		} catch (IOException exception) {
			// Any IOException, including one from a malformed URL, is rethrown as SapException.
			throw SapException.wrapThrowable("Problem uploading XML to System Landscape Directory", exception);
		}
	}
	
	/**
	 * Reads a classpath XML file in the given encoding and uploads it unchanged, with no
	 * placeholder substitution or check.
	 */
	public void uploadThirdPartyXmlFileToSLD(String xmlFile, String encoding, String sldUrl, 
			String user, String password) throws Exception {
		try (InputStream in = IOUtils.getResourceAsStream(xmlFile, getClass());) {
			String xml = IOUtils.toString(in, encoding);
			uploadThirdPartyXmlToSLD(xml, sldUrl, user, password);
		}
	}
	
	public void registerToSystemLandscapeDirectory(
			SystemLandscapeDirectoryConfiguration config) throws SapException {
		
		Properties props = new Properties();
		// Reading the computer name here may trigger the host lookup in the configuration.
		setNotNullProperty(props, COMPUTER_NAME_PROPERTY_KEY, config.getComputerName());
		setNotNullProperty(props, LOCAL_SYSTEM_NAME_PROPERTY_KEY, config.getLocalSystemName());
		String xml = generateThirdPartyXml(config.getTemplateFile(), config.getEncoding(), 
				props, config.getDefaultPropertiesFile());
		uploadThirdPartyXmlToSLD(xml, config.getUrl(), config.getUser(), config.getPassword());
		
	}


	/**
	 * A null value leaves its key to the defaults file; if that file lacks it too, the
	 * unreplaced-variable check rejects the XML.
	 */
	private void setNotNullProperty(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

}
