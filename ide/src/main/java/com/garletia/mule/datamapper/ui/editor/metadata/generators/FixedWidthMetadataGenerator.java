/*
 * Produces metadata for a fixed-width flat file: the definition's path is parsed by
 * FixedWidthTreeMetadataExtractor into a tree whose root element is named after the file's base
 * name, then FlatFileTreeMetadataGenerator converts it for the configured side. The definition
 * must be set through setDataSourceDefinition before generateMetadata or isComplete dereference
 * it.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.action.FlatFileTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.action.IFromOppositeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.FixedWidthTreeMetadataExtractor;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The Class FixedWidthMetadataGenerator.
 */
public class FixedWidthMetadataGenerator implements IMetadataGeneratorStrategy, IFromOppositeMetadataGenerator {
    
    /** The type. */
    private MetadataType type;
    
    /** The definition. */
    private FileBasedMetadataDataSourceDefinition definition;
    
    public FixedWidthMetadataGenerator(MetadataType metadataType) {
	this.type = metadataType;
    }
    
    @Override
    public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
	try {
	    String filePath = definition.getFilePath();
	    String name = FilenameUtils.getBaseName(filePath);
	    TreeMetadataElement rootElement = new FixedWidthTreeMetadataExtractor().extract(new File(filePath),
		    new QName(name));
	    return generateMetadata(rootElement);
	} catch (IOException e) {
	    e.printStackTrace();
	    return Collections.emptyList();
	}
    }

    @Override
    public boolean isComplete() {
        // True only once a non-empty file path is set.
        return !StringUtils.isEmpty(definition.getFilePath());
    }

    @Override
    public List<GraphMetadata> generateMetadata(TreeMetadataElement element) {
	// A fresh MetadataFactory is built on each call, unlike the CSV generator, which receives its
	// factory.
	return new FlatFileTreeMetadataGenerator(new MetadataFactory()).generateFixedWidthMetadata(element, type);
    }

    public void setDataSourceDefinition(FileBasedMetadataDataSourceDefinition definition) {
	this.definition = definition;
    }
}
