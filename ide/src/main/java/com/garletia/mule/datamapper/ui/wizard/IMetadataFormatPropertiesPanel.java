/*
 * Contract for a wizard panel that gathers one side's format settings and generates metadata from
 * them. It reports completeness, forwards modify listeners, fills reader or writer properties,
 * exposes the sample file and metadata name, and links to the opposite side's panel.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

import org.eclipse.swt.events.ModifyListener;

public interface IMetadataFormatPropertiesPanel extends IMetadataGenerator {

	String NAME_LABEL = "Name";

	boolean isComplete();

	void setModifyListener(ModifyListener listener);

	void removeModifyListener(ModifyListener listener);

	void setReaderProperties(IMappingFormatProperties info);

	void setWriterProperties(IMappingFormatProperties info);

	String getSampleAbsoluteFilePath();

	void setOpositeEditorAccessor(IOpositeMetadataFormatPropertiesPanelAccessor fixedWidthEditor);

	void beforeGenerateMetadata();

	String getMetadataName();

}
