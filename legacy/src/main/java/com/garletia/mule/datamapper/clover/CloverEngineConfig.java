/*
 * Settings for initialising the Clover engine: a plugin directory path and a wait-for-graphs flag
 * that defaults to true. createDefault fills them from the class path.
 */
package com.garletia.mule.datamapper.clover;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.mule.util.FileUtils;

public class CloverEngineConfig {
	public final static String CLOVER_PLUGINS = "clover-plugins";

	private String cloverPluginDirPath;
	private boolean waitForGraphs = true;

	public CloverEngineConfig() {
	}

	public String getCloverPluginDirPath() {
		return cloverPluginDirPath;
	}

	public boolean isWaitForGraphs() {
		return waitForGraphs;
	}

	public void setWaitForGraphs(boolean waitForGraphs) {
		this.waitForGraphs = waitForGraphs;
	}

	public void setCloverPluginDirPath(String cloverPluginDirPath) {
		this.cloverPluginDirPath = cloverPluginDirPath;
	}

	public static CloverEngineConfig createDefault() {
		CloverEngineConfig cloverEngineConfig = new CloverEngineConfig();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// The lookup goes through the thread context class loader, so it resolves against
		// whichever loader is active when this is called.
		URL resource = cl.getResource(CLOVER_PLUGINS);
		if (resource == null) {
			throw new RuntimeException("Data Mapper runtime is not installed on the mule runtime.");
		}
		try {
			// URL-decodes the file part, so a path such as /opt/app%20home/clover-plugins becomes
			// /opt/app home/clover-plugins.
			cloverEngineConfig.setCloverPluginDirPath(URLDecoder.decode(resource.getFile(), FileUtils.DEFAULT_ENCODING));
		} catch (UnsupportedEncodingException e) {
		}
		cloverEngineConfig.setWaitForGraphs(true);
		return cloverEngineConfig;
	}
}
