package com.garletia.mule.datamapper.ui.editor.metadata;

import javax.xml.XMLConstants;

/**
 * An XML namespace that an element may be put in: its URI and prefix. The default one has
 * neither.
 */
public class NameSpaceDefinition {

	private final String namespace;
	private final String prefix;

	/**
	 * Null arguments become the empty URI and empty prefix, so equals and hashCode never meet a
	 * null field.
	 */
	public NameSpaceDefinition(String namespace, String prefix) {
		this.namespace = namespace == null ? XMLConstants.NULL_NS_URI : namespace;
		this.prefix = prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix;
	}

	public static NameSpaceDefinition createDefault() {
		return new NameSpaceDefinition(XMLConstants.NULL_NS_URI, XMLConstants.DEFAULT_NS_PREFIX);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public boolean equals(Object obj) {
		// Both URI and prefix must match, so one URI under two prefixes gives two separate
		// entries.
		return obj instanceof NameSpaceDefinition && namespace.equals(((NameSpaceDefinition) obj).namespace)
				&& prefix.equals(((NameSpaceDefinition) obj).prefix);
	}

	@Override
	public int hashCode() {
		return namespace.hashCode() * 31 + prefix.hashCode();
	}
}
