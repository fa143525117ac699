/*
 * Stores a JSON format's metadata source on the wrapped graph component as a file path under
 * jsonSchemaURL, plus a flag telling whether that file is a schema or an example.
 * getDataSourceDefinition turns these into a file-based definition resolved against the project.
 * When data sense is on, it instead defers to the subclass's getDataSenseMetadata.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;

import org.eclipse.core.resources.IProject;

/**
 * @see IJSONFormatProperties
 * 
 */
public abstract class AbstractJsonFormatProperties extends MappingFormatProperties implements IJSONFormatProperties {

	/**
	 * Property holding the schema flag, stored as an ExString of "true" or "false".
	 */
	private static final String IS_JSON_SCHEMA = "__isJsonSchema";
	private IProject project;


	public AbstractJsonFormatProperties(ETLGraph flow, IProject project) {
		super(flow);
		this.project = project;
	}


	@Override
	public void initDefaults() {
		setEncoding(Encoding.getDefault());
	}


	/**
	 * Both setters write the same path property, so only the flag tells an example file from a
	 * schema; each call overwrites the previous path.
	 */
	public void setJsonExampleFile(String filePath) {
		getComponent().setPropertyValue("jsonSchemaURL", new ExString(filePath));
		getComponent().setPropertyValue(IS_JSON_SCHEMA, new ExString("false"));
	}


	public void setJsonSchemaFile(String filePath) {
		getComponent().setPropertyValue("jsonSchemaURL", new ExString(filePath));
		getComponent().setPropertyValue(IS_JSON_SCHEMA, new ExString("true"));
	}


	/**
	 * A missing flag, or any text other than "true" in any letter case, reads as false, meaning an
	 * example file.
	 */
	public boolean isJsonSchemaFile() {
		ExString propertyValue = (ExString) getComponent().getPropertyValue(IS_JSON_SCHEMA);
		if (propertyValue != null)
			return Boolean.parseBoolean(propertyValue.toString());
		return false;
	}


	/**
	 * Returns an empty string rather than null when no path is set; getDataSourceDefinition relies
	 * on this to return null.
	 */
	public String getDataSourceFile() {
		Object jsonURL = getComponent().getPropertyValue("jsonSchemaURL");
		return jsonURL == null ? "" : jsonURL.toString();
	}


	@Override
	public IMetadataDataSourceDefinition getDataSourceDefinition() {
		if (isDataSense()) {
			return getDataSenseMetadata();
		} else {
			FileBasedMetadataDataSourceDefinition.FileType fileType = isJsonSchemaFile() ? FileBasedMetadataDataSourceDefinition.FileType.SCHEMA : FileBasedMetadataDataSourceDefinition.FileType.SAMPLE;
			// With no file path the result is null; otherwise the flag picks SCHEMA or SAMPLE, and
			// the path is resolved against the current project.
			return StringUtils.isEmpty(getDataSourceFile()) ? null : new FileBasedMetadataDataSourceDefinition(getDataSourceFile(), fileType, project);
		}
	}


	protected abstract IMetadataDataSourceDefinition getDataSenseMetadata();


	public IProject getProject() {
		return project;
	}


	/**
	 * Replacing the project changes where later file-based definitions resolve their path.
	 */
	public void setProject(IProject project) {
		this.project = project;
	}
}
