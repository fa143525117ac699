/*
 * Starts a graph file using the given execution configuration.
 */
package com.garletia.mule.datamapper.ui.graph.service;

import org.eclipse.core.resources.IFile;

public interface GraphLauncher {

	void launch(IFile grafFile, DataMapperExecutionConfiguration executionConfiguration);

}
