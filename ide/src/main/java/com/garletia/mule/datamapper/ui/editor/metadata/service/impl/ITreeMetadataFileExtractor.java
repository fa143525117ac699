/*
 * Contract for building a named TreeMetadataElement from a sample file; implementations may throw
 * any exception.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;

import java.io.File;

import javax.xml.namespace.QName;

public interface ITreeMetadataFileExtractor {

	TreeMetadataElement extract(File file, QName name) throws Exception;
}
