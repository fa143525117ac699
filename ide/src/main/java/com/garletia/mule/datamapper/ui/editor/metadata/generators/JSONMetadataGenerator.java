/*
 * Builds graph metadata for a JSON data source from the file path in the definition, using
 * MappingFormatMetadataFactory. The definition's sample flag picks whether the file is read as a
 * sample document or as a schema. A missing file or any other failure opens an error dialog on the
 * current display's active shell and is then rethrown wrapped in a RuntimeException. isComplete
 * only checks that a file path is set.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormatMetadataFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class JSONMetadataGenerator implements IMetadataGeneratorStrategy {

    private FileBasedMetadataDataSourceDefinition definition;

    public JSONMetadataGenerator(FileBasedMetadataDataSourceDefinition definition) {
        this.definition = definition;
    }

    public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
        try {
            String filePath = definition.getFilePath();
            // Both branches pass the same File built from the path; only the factory method
            // differs.
            if (definition.isSampleFile()) {
                // sample
                return new MappingFormatMetadataFactory().createJsonMetadataFromSample(new File(filePath),
                        progressMonitor);
            } else {
                // schema
                return new MappingFormatMetadataFactory().createJsonMetadataFromSchema(new File(filePath),
                        progressMonitor);
            }
        } catch (FileNotFoundException fnf) {
            // show error dialog
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Metadata Base File Doesn't Exist",
                    "There was an error trying to generate Json Metadata, There is no base file.");
            // Rethrown after the dialog so the caller's generation stops instead of going on
            // without metadata.
            throw new RuntimeException(fnf);
        } catch (Exception e) {
            // show error dialog
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Metadata cannot be generated",
                    "There was an error trying to generate Json Metadata, Please Check your base file.");
            throw new RuntimeException(e);
        }
    }

    public boolean isComplete() {
        // The file is not checked for existence here; a missing file only shows up during
        // generation.
        return !StringUtils.isEmpty(definition.getFilePath());
    }

}
