/*
 * Holds the settings for registering with the System Landscape Directory: the upload URL and
 * credentials, the names substituted into the template, and the classpath template, defaults file
 * and encoding, which start at the class constants. The computer name is filled in lazily from the
 * local host name the first time it is read unset.
 */
package com.garletia.mule.transport.sap.sdl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemLandscapeDirectoryConfiguration {

	private static final Logger logger = 
			LoggerFactory.getLogger(SystemLandscapeDirectoryConfiguration.class);

	public static final String TEMPLATE_FILE =
			"META-INF/sld/ThirdPartySystemSLDTemplate.xml";


	/**
	 * Classpath properties file whose entries supply template values not given by this
	 * configuration.
	 */
	public static final String DEFAULT_PROPERTIES_FILE = 
			"META-INF/sld/third_party_system_defaults.properties";

	public static final String ENCODING = "UTF-8";

	private String url;
	private String user;
	private String password;
	private String computerName;
	private String localSystemName;
	/**
	 * These three fields start at the class defaults, so a caller only sets the ones it needs to
	 * change.
	 */
	private String templateFile = TEMPLATE_FILE;
	private String encoding = ENCODING;
	private String defaultPropertiesFile = DEFAULT_PROPERTIES_FILE;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getComputerName() {
		// The looked-up name is cached. If the lookup fails, the field stays null and each later
		// call tries again.
		if (computerName == null) {
			setComputerName(getComputerNameFromOS());
		}
		return computerName;
	}
	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}
	public String getLocalSystemName() {
		return localSystemName;
	}
	public void setLocalSystemName(String localSystemName) {
		this.localSystemName = localSystemName;
	}
	public String getTemplateFile() {
		return templateFile;
	}
	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getDefaultPropertiesFile() {
		return defaultPropertiesFile;
	}
	public void setDefaultPropertiesFile(String defaultPropertiesFile) {
		this.defaultPropertiesFile = defaultPropertiesFile;
	}
	

	private String getComputerNameFromOS() {
		String name = null;
		try {
			name = InetAddress.getLocalHost().getHostName();
			// A dotted host name keeps only the part before the first dot; for example a.b.c
			// becomes a, and a name without dots is used whole.
			int idx = name.indexOf('.');
			if (idx >= 0) {
				name = name.substring(0, idx);
			}
		} catch (UnknownHostException ex) {
			// A failed lookup is logged and yields null rather than an exception.
			logger.error("Unknown host", ex);
		}
		return name;
	}

}
