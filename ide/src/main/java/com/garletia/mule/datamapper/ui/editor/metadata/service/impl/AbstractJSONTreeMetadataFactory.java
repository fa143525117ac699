/*
 * Base for factories that build a list of graph metadata from character input. The File overload
 * opens a FileReader and hands it to the subclass's Reader overload, which does the work with the
 * shared metadataFactory.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.GraphMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.List;

public abstract class AbstractJSONTreeMetadataFactory {
	protected ITreeMetadataFactory metadataFactory; 
	
	public AbstractJSONTreeMetadataFactory(ITreeMetadataFactory metadataFactory) {
		this.metadataFactory = metadataFactory;
	}

	public List<GraphMetadata> generateMetadata(File file)
			throws FileNotFoundException {
		// A missing file fails here with FileNotFoundException, before the subclass is called.
		Reader bufferedReader = new FileReader(file);
		return generateMetadata(bufferedReader);
	}

	protected abstract List<GraphMetadata> generateMetadata(Reader bufferedReader);

}
