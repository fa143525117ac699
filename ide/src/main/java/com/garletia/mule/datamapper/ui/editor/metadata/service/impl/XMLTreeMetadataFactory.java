/*
 * Turns an XMLBeans schema type into data-mapper tree metadata by walking its properties depth
 * first. Each repeating complex element becomes its own list record, and every record created is
 * collected in the result list. Attributes, simple elements and single complex elements become
 * fields of the nearest enclosing record; a single complex element's children are reached through
 * a longer XPath. Substitution group members of each property are expanded as if declared in its
 * place. Namespace URIs get prefixes from a shared map, so one URI keeps one prefix for the whole
 * run, and the inherited type stack is pushed and popped around each descent so validateRecursion
 * can check it.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.DefaultFilter;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.ITreeMetadataFilter;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.core.runtime.IProgressMonitor;

public class XMLTreeMetadataFactory extends AbstractXMLTreeMetadataProcessor {

	/**
	 * Name of the field that holds an element's own text when it has simple content and the walk
	 * generated no child element fields for it.
	 */
	public static final String TEXT_NODE_NAME = "text()";

	/**
	 * Maps a namespace URI to its prefix; its size feeds the generated "nsN" names, so replacing
	 * the map restarts the numbering.
	 */
	private Map<String, String> uriToGeneratedPrefixesMap;

	private ITreeMetadataFactory metadataFactory;
	private IProgressMonitor progressMonitor;
	private SchemaGlobalElement[] definedGlobalElements;
	private ITreeMetadataFilter filter;
	/**
	 * Records produced, in creation order; only the constructor and the root-element entry point
	 * start a fresh list, so the other overloads append to it.
	 */
	private List<GraphMetadata> result;

	public XMLTreeMetadataFactory(ITreeMetadataFactory metadataFactory, DataMapperPreferences preferences) {
		super(preferences);
		this.metadataFactory = metadataFactory;
		this.uriToGeneratedPrefixesMap = new HashMap<String, String>();
		this.result = new ArrayList<GraphMetadata>();
	}

	/**
	 * Entry point for a global element: resets the result and prefix map, creates the root record,
	 * then walks the element's type. The schema type is recorded only when the type is named,
	 * since an anonymous type has a null QName. The filtered flag is true only when the caller
	 * passed a filter, even though a null filter is later replaced by DefaultFilter.
	 */
	public List<GraphMetadata> generateMetadata(SchemaGlobalElement[] definedGlobalElements, SchemaGlobalElement rootNode, IProgressMonitor progressMonitor, ITreeMetadataFilter filter) {
		this.result = new ArrayList<GraphMetadata>();
		this.setUriToGeneratedPrefixesMap(new HashMap<String, String>());
		QName name = createQNameWithPrefix(rootNode.getName());
		GraphMetadata rootMetadata = this.metadataFactory.createSimpleMetadata(null, null, name);
		QName typeName = rootNode.getType().getName();
		if (typeName != null) {
			TreeMetadataUtils.setSchemaType(rootMetadata, createQNameWithPrefix(typeName));
		}
		TreeMetadataUtils.setFilteredMetadata(rootMetadata, filter != null);
		this.result.add(rootMetadata);
		SchemaType type = rootNode.getType();

		return generateMetadata(rootMetadata, type, definedGlobalElements, progressMonitor, filter);
	}

	/**
	 * Continues under an existing record from that record's own XPath; the record itself is not
	 * added to the result, so callers must add it themselves.
	 */
	public List<GraphMetadata> generateMetadata(GraphMetadata rootMetadata, SchemaType type, SchemaGlobalElement[] definedGlobalElements, IProgressMonitor progressMonitor, ITreeMetadataFilter filter) {
		XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(rootMetadata);
		return generateMetadata(rootMetadata, metadataXPath, type, definedGlobalElements, progressMonitor, filter);
	}

	/**
	 * Global elements, filter and monitor are kept in fields because the recursive helpers read
	 * them. The outer type is pushed first so recursion checks in nested elements see it, and
	 * popped afterwards to keep the stack balanced.
	 */
	public List<GraphMetadata> generateMetadata(GraphMetadata parentMetadata, XPath parentXPath, SchemaType type, SchemaGlobalElement[] definedGlobalElements, IProgressMonitor progressMonitor, ITreeMetadataFilter filter) {
		this.definedGlobalElements = definedGlobalElements;
		this.filter = filter == null ? new DefaultFilter() : filter;
		this.progressMonitor = progressMonitor;
		pushType(type);
		generateMetadata(type, parentMetadata, parentXPath);
		popType();
		return this.result;
	}

	private void generateMetadata(SchemaType type, GraphMetadata parent, XPath parentXPath) {
		// Checked at each nested type, so cancelling stops a long walk promptly with an unchecked
		// CancellationException.
		if (this.progressMonitor.isCanceled())
			throw new CancellationException();

		// Decides whether a text() field is added after all properties are processed.
		boolean childrenAdded = false;
		SchemaProperty[] properties = type.getProperties();
		for (int i = 0; i < properties.length; i++) {
			boolean childrenWasAdded;
			SchemaProperty property = properties[i];
			SchemaType propertyType = property.getType();
			QName qName = createQNameWithPrefix(property.getName());
			if (!propertyType.isAbstract()) {
				childrenAdded = generateMetadata(qName, parent, type, parentXPath, property, propertyType);
			}
			// Substitution members are expanded even when the declared property itself is abstract
			// and skipped above.
			List<SchemaGlobalElement> searchSubstitutables = searchSubstitutables(property.getName());
			for (SchemaGlobalElement schemaGlobalElement : searchSubstitutables) {
				qName = createQNameWithPrefix(schemaGlobalElement.getName());
				propertyType = schemaGlobalElement.getType();
				if (!schemaGlobalElement.isAbstract()) {
					childrenWasAdded = generateMetadata(qName, parent, type, parentXPath, property, propertyType);
					childrenAdded = childrenWasAdded || childrenAdded;
				}
			}
		}
		// Example: an element with simple content and only attributes gets false from every
		// attribute, so a text() field is added next to them.
		if (hasSimpleContent(type) && !childrenAdded) {
			FieldMetadata addField = this.metadataFactory.addField(parent, parentXPath, new QName(TEXT_NODE_NAME), SimpleMetadataFieldType.String,
					true);
			TreeMetadataUtils.setSchemaType(addField, type.getName());
		}
	}

	/**
	 * Chooses how one property is represented; returns true for every element form and false for
	 * attributes.
	 */
	protected boolean generateMetadata(QName qName, GraphMetadata parent, SchemaType parentType,
	                                   XPath parentXPath, SchemaProperty property, SchemaType propertyType) {
		boolean childrenAdded = false;
		SimpleMetadataFieldType fieldType = getFieldType(propertyType);
		if (property.isAttribute()) {
			processAttribute(qName, parent, parentType, parentXPath, fieldType, true);
		} else {
			boolean isList = isList(property);
			boolean isSimpleType = isSimpleType(propertyType, fieldType);
			// Example: an xs:string element with maxOccurs unbounded becomes one list-typed field,
			// not a record.
			if (isSimpleType && isList) {
				processListAttribute(qName, parent, parentType, parentXPath, fieldType);
				childrenAdded = true;
			} else if (isList) {
				processElementList(qName, parent, parentXPath, propertyType);
				childrenAdded = true;
			} else if (hasSimpleContentOnly(propertyType)) {
				processAttribute(qName, parent, parentType, parentXPath, fieldType, false);
				childrenAdded = true;
			} else {
				// A single complex element adds no record; its children are flattened into the
				// current parent.
				processElement(qName, parent, parentXPath, propertyType);
				childrenAdded = true;
			}
		}
		return childrenAdded;
	}

	/**
	 * Children land on the parent record under the container XPath, for example parent/a/b. A
	 * filter rejecting that XPath prunes the whole subtree, and the pop runs whether or not the
	 * recursion check passes.
	 */
	protected void processElement(QName qName, GraphMetadata parent, XPath parentXPath,
	                              SchemaType propertyType) {
		if (!propertyType.isAbstract()) {
			pushType(propertyType);
			if (validateRecursion(propertyType)) {
				XPath containerXPath = new XPath(parentXPath, qName, qName.getPrefix());
				if (this.filter.accept(containerXPath)) {
					generateMetadata(propertyType, parent, containerXPath);
				}
			}
			popType();
		}
	}

	/**
	 * Same push, check and pop bracket as processElement, but the repeated element gets its own
	 * record.
	 */
	protected void processElementList(QName qName, GraphMetadata parent, XPath parentXPath,
	                                  SchemaType propertyType) {
		if (!propertyType.isAbstract()) {
			pushType(propertyType);
			if (validateRecursion(propertyType)) {
				addList(parent, qName, parentXPath, propertyType);
			}
			popType();
		}
	}

	/**
	 * The field type wraps the item type, while the recorded schema type is the owning type's
	 * name.
	 */
	protected void processListAttribute(QName qName, GraphMetadata parent, SchemaType parentType,
	                                    XPath parentXPath, SimpleMetadataFieldType fieldType) {
		FieldMetadata addField = this.metadataFactory.addField(parent, parentXPath, qName, new ListMetadataType(
				fieldType));
		TreeMetadataUtils.setSchemaType(addField, parentType.getName());
	}

	protected void processAttribute(QName qName, GraphMetadata parent, SchemaType parentType, XPath parentXPath,
	                                SimpleMetadataFieldType fieldType, boolean isAttribute) {
		// Falls back to String when no field type was derived for the property.
		if (fieldType == null) {
			fieldType = SimpleMetadataFieldType.String;
		}
		FieldMetadata addField = this.metadataFactory.addField(parent, parentXPath, qName, fieldType, isAttribute);
		TreeMetadataUtils.setSchemaType(addField, parentType.getName());
	}

	/**
	 * Children are generated into the new list record, using the list element's XPath as their
	 * parent path.
	 */
	protected void addList(GraphMetadata parent, QName listName, XPath parentXPath, SchemaType schemaType) {

		if (this.filter.accept(new XPath(parentXPath, listName, listName.getPrefix()))) {

			GraphMetadata createListMetadata = handleListElement(parent, listName, parentXPath, schemaType);
			generateMetadata(schemaType, createListMetadata, new XPath(parentXPath, listName, listName.getPrefix()));

		}
	}

	protected GraphMetadata handleListElement(GraphMetadata parent, QName listName, XPath parentXPath,
	                                          SchemaType schemaType) {
		GraphMetadata createListMetadata = this.metadataFactory.createListMetadata(parent, parentXPath,
				listName);
		// Only named types are recorded, since anonymous types have no QName.
		if (schemaType.getName() != null) {
			TreeMetadataUtils.setSchemaType(createListMetadata, createQNameWithPrefix(schemaType.getName()));
		}
		// Appended to the result so callers receive every list record created during the walk.
		this.result.add(createListMetadata);
		return createListMetadata;
	}


	/**
	 * Returns an empty list when the element is not among the global elements. It reads
	 * definedGlobalElements, so a generateMetadata overload must have run first.
	 */
	public List<SchemaGlobalElement> searchSubstitutables(QName element) {
		List<SchemaGlobalElement> result = new ArrayList<SchemaGlobalElement>();
		SchemaGlobalElement searchElement = searchElement(element);
		if (searchElement != null) {
			QName[] substitutionGroupMembers = searchElement.substitutionGroupMembers();
			for (QName substitutionMember : substitutionGroupMembers) {
				// A member whose name is not found among the global elements is skipped.
				SchemaGlobalElement member = searchElement(substitutionMember);
				if (member != null) {
					result.add(member);
				}
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Linear scan by QName equality, which compares namespace URI and local part but not prefix.
	 */
	protected SchemaGlobalElement searchElement(QName element) {
		for (SchemaGlobalElement globalElement : this.definedGlobalElements) {
			if (globalElement.getName().equals(element)) {
				return globalElement;
			}
		}
		return null;
	}

	/**
	 * Names without a namespace are returned unchanged; otherwise the cached prefix is used, or
	 * generatePrefix creates and stores one.
	 */
	private QName createQNameWithPrefix(QName name) {
		String namespaceURI = name.getNamespaceURI();
		if (StringUtils.isEmpty(namespaceURI)) {
			return name;
		}
		String prefix = getUriToGeneratedPrefixesMap().get(namespaceURI);
		if (prefix == null) {
			prefix = generatePrefix(name);
		}
		return new QName(name.getNamespaceURI(), name.getLocalPart(), prefix);
	}

	/**
	 * Example: with an empty map, a URI whose name has no prefix gets "ns0" and the next new one
	 * "ns1". A name that already has a prefix keeps it and registers it for its URI. Seeded
	 * entries count towards the size, so with two declared URIs the first generated prefix is
	 * "ns2".
	 */
	private String generatePrefix(QName name) {
		if (name.getNamespaceURI().isEmpty()) {
			return "";
		}
		if (StringUtils.isEmpty(name.getPrefix())) {
			String prefix = "ns" + getUriToGeneratedPrefixesMap().size();
			getUriToGeneratedPrefixesMap().put(name.getNamespaceURI(), prefix);
			return prefix;
		}
		String prefix = name.getPrefix();
		getUriToGeneratedPrefixesMap().put(name.getNamespaceURI(), prefix);
		return prefix;

	}

	public Map<String, String> getUriToGeneratedPrefixesMap() {
		return this.uriToGeneratedPrefixesMap;
	}

	public void setUriToGeneratedPrefixesMap(Map<String, String> uriToGeneratedPrefixesMap) {
		this.uriToGeneratedPrefixesMap = uriToGeneratedPrefixesMap;
	}

}
