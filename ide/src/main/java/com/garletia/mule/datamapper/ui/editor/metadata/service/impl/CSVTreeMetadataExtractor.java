/*
 * Builds list-of-element tree metadata from a delimited text file in two passes. A heuristic first
 * guesses the delimiter, then FlatFileAnalyzer reads the file again using that delimiter and the
 * double quote as the quote character.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import javax.xml.namespace.QName;

public class CSVTreeMetadataExtractor implements ITreeMetadataFileExtractor {

	@Override
	public TreeMetadataElement extract(File file, QName name) throws Exception {		
			// Quoted strings are assumed by default.
			return extract(file, name, true);
	}
	
	public TreeMetadataElement extract(File file, QName name, boolean quotedStrings) throws Exception {
		TreeMetadataElement metadata = new TreeMetadataElement(
				new ListMetadataType(ElementMetadataType.get()), name);

		FlatFileAnalyzer analyzer = new FlatFileAnalyzer();
		Reader reader = new FileReader(file);
		Character delim = null;
		try{
			delim = DelimitedFlatFileHeuristics.analyzeDelimitedWithHeuristic(reader);
		}
		finally{
			reader.close();
		}
		// When no delimiter is found, the empty list metadata carrying the caller's name is
		// returned.
		if (delim == null) {
			return metadata;
		}
		String delimiter = delim.toString();
		// The first reader was consumed and closed by the heuristic, so the file is opened again.
		reader = new FileReader(file);
		try {
			metadata = analyzer.analyze(reader, quotedStrings, '\"', delimiter);
			// Sets the caller's name on the analyzer's result.
			metadata.setQname(name);		
		}
		finally{
			reader.close();
		}
		return metadata;
	}

}
