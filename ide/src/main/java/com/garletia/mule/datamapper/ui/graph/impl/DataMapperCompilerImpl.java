/*
 * Compiles a flow by registering the payload arguments on a graph builder and having it write the
 * graph as XML into the project under the given file name.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IDataMapperCompiler;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.mule.tooling.core.model.IMuleProject;

public class DataMapperCompilerImpl implements IDataMapperCompiler {

    private IGraphBuilder graphBuilder;
    private String fileName;
    private final IMuleProject muleProject;

    public DataMapperCompilerImpl(IGraphBuilder graphBuilder, String fileName, IMuleProject muleProject) {
        this.graphBuilder = graphBuilder;
        this.fileName = fileName;
        this.muleProject = muleProject;
    }

    @Override
    public IFile compile(IDataMapperFlow flow) throws CoreException {

        // Both payloads are declared with the type "object"; each compile call registers them
        // again on the same builder before the XML is generated.
        graphBuilder.addInputArgument("inputPayload", "object");
        graphBuilder.addOutputArgument("outputPayload", "object");
        return graphBuilder.generateXML(muleProject, fileName);
    }

}
