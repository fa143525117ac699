/*
 * Plugin contract: the full Mule lifecycle, a working directory, and an environment-disable flag.
 */
package com.garletia.mule.plugin;

import java.io.File;

import org.mule.api.lifecycle.Lifecycle;

public interface MulePlugin extends Lifecycle
{
	void setWorkingDirectory(File workingDirectory);
	
	boolean isDisabledOnEnvironment();
}
