/*
 * Produces flat-file metadata for a CSV file: the definition's path is read by
 * CSVTreeMetadataExtractor into a tree rooted at an element named after the file's base name, and
 * FlatFileTreeMetadataGenerator turns that tree into graph metadata using the injected factory and
 * the configured side. setDataSourceDefinition must be called before generateMetadata or
 * isComplete, since both dereference the definition.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.action.FlatFileTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.action.IFromOppositeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.CSVTreeMetadataExtractor;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CSVMetadataGenerator implements IMetadataGeneratorStrategy, IFromOppositeMetadataGenerator {
    
    /** The type. */
    private MetadataType type;
    
    /** The definition. */
    private FileBasedMetadataDataSourceDefinition definition;
    
    private IMetadataFactory metadataFactory;
    
    public CSVMetadataGenerator(MetadataType metadataType, IMetadataFactory metadataFactory) {
	this.type = metadataType;
	this.metadataFactory = metadataFactory;
    }
    
    @Override
    public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
	List<GraphMetadata> result = null;
	try {
	    String filePath = definition.getFilePath();
	    // The base name drops directory and extension, e.g. /data/orders.csv gives the root name
	    // orders.
	    String name = FilenameUtils.getBaseName(filePath);
	    TreeMetadataElement rootElement = new CSVTreeMetadataExtractor()
		.extract(new File(filePath), new QName(name), true);
	    result = generateMetadata(rootElement);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
	return result;
    }

    @Override
    public List<GraphMetadata> generateMetadata(TreeMetadataElement element) {
	return new FlatFileTreeMetadataGenerator(metadataFactory).generateCSVMetadata(element, type);
    }

    public void setDataSourceDefinition(FileBasedMetadataDataSourceDefinition definition) {
	this.definition = definition;
    }

    @Override
    public boolean isComplete() {
        // True only once a non-empty file path has been chosen.
        return !StringUtils.isEmpty(definition.getFilePath());
    }
    
}
