/*
 * Finds mapping formats by id, building the list of all available formats on first request. The
 * list holds the connector format first, then the enum constants in declaration order, then
 * plugin-contributed formats from the extension registry. It is cached in the singleton and
 * returned unmodifiable.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class MappingFormatManager {

	private static MappingFormatManager defaultInstance = new MappingFormatManager();
	private List<IMappingFormat> formats;

	public static MappingFormatManager getDefault() {
		return defaultInstance;
	}

	public List<IMappingFormat> getAllFormats() {
		if (formats == null) {
			formats = loadFormats();
		}
		return formats;
	}

	private List<IMappingFormat> loadFormats() {
		List<IMappingFormat> result = new ArrayList<IMappingFormat>();
		result.add(new MetaDataModelMappingFormat());
		result.addAll(Arrays.asList(MappingFormat.values()));

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElementsFor = registry
				.getConfigurationElementsFor("org.mule.tooling.datamapper.core.format");
		// A contribution whose class cannot be created is printed and skipped, so one failing
		// plugin does not remove the other formats.
		for (IConfigurationElement configElement : configurationElementsFor) {
			try {
				result.add((IMappingFormat) configElement.createExecutableExtension("class"));
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		return Collections.unmodifiableList(result);

	}

	/**
	 * Returns the first format whose id equals the argument, so a plugin format reusing a built-in
	 * id such as "CSV" is never returned. When nothing matches, it throws rather than returning
	 * null.
	 */
	public IMappingFormat searchFormatById(String id) {
		List<IMappingFormat> allFormats = getAllFormats();
		for (IMappingFormat mappingFormat : allFormats) {
			if (mappingFormat.getId().equals(id)) {
				return mappingFormat;
			}
		}
		throw new RuntimeException("Data Mapper Format " + id + " is not installed, check you have the required plugins.");
	}
}
