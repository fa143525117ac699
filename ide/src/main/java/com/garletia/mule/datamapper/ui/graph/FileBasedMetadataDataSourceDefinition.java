/*
 * Describes metadata taken from a file that is either a sample or a schema, according to its
 * FileType. A null type makes both checks false. The path is stored as given and resolved against
 * the project by FilePathUtils on each getFilePath call.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.utils.FilePathUtils;

import org.eclipse.core.resources.IProject;

public class FileBasedMetadataDataSourceDefinition implements IMetadataDataSourceDefinition {

	public static enum FileType {
		SAMPLE, SCHEMA
	}

	private String filePath;
	private IProject project;
	private FileType fileType;

	public FileBasedMetadataDataSourceDefinition(String filePath, FileType fileType, IProject project) {
		this.filePath = filePath;
		this.fileType = fileType;
		this.project = project;
	}

	public boolean isSchemaFile() {
		if (fileType == FileType.SCHEMA) {
			return true;
		}
		return false;
	}

	public boolean isSampleFile() {
		if (fileType == FileType.SAMPLE) {
			return true;
		}
		return false;
	}

	public String getFilePath() {
		return FilePathUtils.toAbsolutePath(filePath, project);
	}

}
