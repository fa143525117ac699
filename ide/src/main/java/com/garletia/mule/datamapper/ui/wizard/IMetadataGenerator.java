/*
 * Produces a list of GraphMetadata, taking a progress monitor that implementations may use or
 * ignore.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IMetadataGenerator {

	List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor);

}
