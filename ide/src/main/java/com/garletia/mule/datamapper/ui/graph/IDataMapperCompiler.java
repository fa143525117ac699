/*
 * Turns a mapping flow into a workspace file and may throw CoreException. The two constants name
 * the input and output payload keys.
 */
package com.garletia.mule.datamapper.ui.graph;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public interface IDataMapperCompiler {
	
	public static final String INPUT_PAYLOAD_KEY = "inputPayload";
	public static final String OUTPUT_PAYLOAD_KEY = "outputPayload";

	IFile compile(IDataMapperFlow mappingFlow) throws CoreException;
}
