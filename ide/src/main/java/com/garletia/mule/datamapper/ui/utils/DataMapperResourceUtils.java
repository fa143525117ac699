/*
 * Writes an ETL graph model to a file in the project, then refreshes the workspace so it sees the
 * new contents. createDataMappingFlow resolves the target inside the application project's data
 * mappings folder and delegates the write to createOrUpdate.
 */
package com.garletia.mule.datamapper.ui.utils;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;
import com.garletia.mule.datamapper.ui.Activator;

import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;

/**
 * Creates and stores data mapping flow (grf) files in the data mappings
 * folder of a Mule application.
 * 
 */
public class DataMapperResourceUtils {
	
	/**
	 * File extension for mapping flows, without the dot.
	 */
	public static String DATA_MAPPING_FLOW_SUFFIX = "grf";
	
	public static IFile createDataMappingFlow(IMuleProject muleProject, ETLGraph graph, String fileName) 
			throws CoreException 
	{
		// The project is viewed as an application project to reach its data mappings folder.
		IMuleApplicationProject applicationProject = (IMuleApplicationProject)MuleProjectKind.APPLICATION.adapt(muleProject);
		IFolder dataMappingsFolder = applicationProject.getDataMappingsFolder();
		IFile mappingFile = dataMappingsFolder.getFile(fileName);
		createOrUpdate(graph, mappingFile);
		return mappingFile;
	}
	
    public static void createOrUpdate(ETLGraph graph, IFile file) throws CoreException {
        FileOutputStream fileOutputStream = null;
         
        try {
            
        	if(file == null) return;
            
        	// Writing goes straight to the file-system location, bypassing the workspace API; the
        	// refresh in finally brings the workspace back in sync.
        	fileOutputStream = new FileOutputStream(file.getLocation().toFile());
            GraphModelProvider.storeModel(fileOutputStream, graph);
        } catch (IOException e) {
            // Write failures are logged, not thrown, so callers get the file handle either way.
            Activator.logError("Error while persisting DM File", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
            
            if (file != null) {
                file.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
            }
        }
    }

}
