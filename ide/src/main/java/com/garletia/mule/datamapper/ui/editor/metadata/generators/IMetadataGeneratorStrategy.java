/*
 * Metadata generator that also reports whether its inputs suffice for generating metadata.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.wizard.IMetadataGenerator;

public interface IMetadataGeneratorStrategy extends IMetadataGenerator {

	boolean isComplete();
}
