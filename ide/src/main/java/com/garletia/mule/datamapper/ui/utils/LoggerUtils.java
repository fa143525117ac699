/*
 * Writes error and info entries to a plugin's Eclipse log under the id data-mapper-gui;
 * createDMLogger binds it to this plugin's activator.
 */
package com.garletia.mule.datamapper.ui.utils;

import com.garletia.mule.datamapper.ui.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 
 * This class is for logging data mapper events.
 * 
 * 
 */
public class LoggerUtils {
	
    private AbstractUIPlugin plugin;
    
	public LoggerUtils(AbstractUIPlugin plugin) {
		this.plugin = plugin;
	}
	
	public static LoggerUtils createDMLogger() {
		return new LoggerUtils(Activator.getDefault());
	}
	
	public void logException(String msg,Exception e) {
		// Errors carry code 0 and the exception, whose stack trace the log records.
		this.plugin.getLog().log(new Status(IStatus.ERROR, "data-mapper-gui", 0, msg, e));
	}
	
	public void logInfo(String msg) {
		this.plugin.getLog().log(new Status(IStatus.INFO, "data-mapper-gui", msg));
	}
}
