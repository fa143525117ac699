/*
 * Builds a tree-writer mapping document, serialized as an XML string, from a list of metadata
 * associations. generateTreeMapping sorts the associations by output metadata level and indexes
 * them by output and by input metadata. It then builds a MetadataAssociationTree and walks it
 * depth first. Each tree node becomes a metadata container, a field value node or a plain object
 * node, attached under the container recorded for its parent path in seenPaths. Namespace prefixes
 * are declared on the node that first needs them and pruned from its descendants. All per-call
 * inputs are kept in fields, so each call overwrites the previous call's state; subclasses change
 * the output through the protected hooks.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;
import com.garletia.mule.datamapper.ui.graph.IWriteNullValuesAware;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.CollectionNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.model.design.TreeWriterMappingUtil;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.metadata.DataFieldContainerType;
import org.mule.tooling.core.runtime.server.ServerDefinition;

public class TreeWriterMappingProducer implements ITreeMappingProducer{

	/**
	 * Associations grouped by their output metadata, rebuilt on each generateTreeMapping call and
	 * read by getAssociationsTargettingTo.
	 */
	private Map<GraphMetadata, List<IMetadataAssociation>> metaToAssocMap = new HashMap<GraphMetadata, List<IMetadataAssociation>>();

	/**
	 * Associations grouped by their input metadata, rebuilt on each generateTreeMapping call.
	 */
	private Map<GraphMetadata, List<IMetadataAssociation>> inputMetaToAssocMap = new HashMap<GraphMetadata, List<IMetadataAssociation>>();

	protected IMappingFormat format;

	/**
	 * Maps each visited path to the container created for it, so later nodes can find their
	 * parent; field nodes are never recorded here.
	 */
	private Map<XPath, ContainerNode> seenPaths;

	private IMetadataContainer accessor;

	private IMappingFormatProperties formatProperties;
	
	private ServerDefinition serverDefinition;

	@Override
	public String generateTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> associations, IMappingFormat format, IMappingFormatProperties formatProperties, IMetadataContainer accessor) {
		this.serverDefinition = serverDefinition;
		this.formatProperties = formatProperties;
		this.accessor = accessor;
		// An empty list returns "" before format is set or anything is sorted, though the server,
		// properties and accessor fields are already replaced.
		if (associations.isEmpty()) return "";//with no data we return no mapping
		this.format = format;
		associations = TreeMetadataUtils.sortAssociationsByOutputMetadataLevel(associations, accessor);
		collectUsedGraphMetadata(associations);
		TreeWriterMapping mapping = new TreeWriterMapping();
		createMapping(associations, mapping);
		
		// Runs after the whole tree is built, so removeNameSpaceFromChildren cannot prune these
		// declarations; each top-level container gets the clover prefix at index 0.
		for (AbstractNode child : mapping.getRootElement().getChildren()) {
			if (child instanceof ContainerNode) {
				((ContainerNode)child).addNamespace(0, "clover", "http://www.tordarel.com/ns/xmlmapping");
			}
		}
		return serialize(mapping);
	}
	
	public ServerDefinition getServerDefinition() {
		return this.serverDefinition;
	}

	private void createMapping(List<IMetadataAssociation> sortedAssociationsByLevel, TreeWriterMapping writerHandler) {
		// Reset per call, so paths from an earlier mapping never act as parents.
		seenPaths = new HashMap<XPath, ContainerNode>();
		MetadataAssociationTree tree = MetadataAssociationTree.create(sortedAssociationsByLevel, accessor);
		new DepthFirstTreeTraversal().traverse(tree, new Predicate() {
			
			@Override
			public void start(Node<?> node) {
				Object value = node.getValue();
				IMetadataAssociation mapping = node.getMapping();
				XPath path = node.getPath();
				// Depth-first order means a parent path has normally been recorded before its
				// children are visited.
				ContainerNode parent = getParent(writerHandler, path);
				if (value instanceof GraphMetadata) {
					@SuppressWarnings("unchecked")
					ContainerNode xmlNode = createMetadataContainer((Node<GraphMetadata>) node, parent, path.getLastPathElementName());
					addNamespacePrefixToNodeIfNotAlreadyDeclared(path, xmlNode);
					seenPaths.put(path, xmlNode);
					// Structural nodes can have no association, in which case no INPUT_PORT is
					// set.
					if (mapping != null) {
						xmlNode.setProperty(MappingProperty.INPUT_PORT, mapping.getInputPort().toString());
					}
				} else if (value instanceof FieldMetadata) {
					FieldMetadata field = (FieldMetadata) value;
					// Fields are written as value nodes under the resolved parent and not added to
					// seenPaths, so nothing can nest under them.
					createMappingForField(field, path, parent, mapping.getInputPort().toString());
				} else {
					// Any other value becomes a plain named object node that later paths can use
					// as their parent.
					ObjectNode objectNode = new ObjectNode(parent);
					setNodeName(objectNode, path.getLastPathElementName());
					addNamespacePrefixToNodeIfNotAlreadyDeclared(path, objectNode);
					seenPaths.put(path, objectNode);
				}
				
			}

			// Falls back to the mapping root when the parent path was never recorded, such as for
			// top-level paths.
			private ContainerNode getParent(TreeWriterMapping writerHandler, XPath path) {
				ContainerNode currentParent = writerHandler.getRootElement();
				if (seenPaths.containsKey(path.getParentPath())) {
					currentParent = seenPaths.get(path.getParentPath());
				}
				return currentParent;
			}
			
			@Override
			public void end(Node<?> association) {
				//nothing to do
			}
		});
	}

	protected void setNodeName(ContainerNode node, String lastPathElementName) {
		node.setProperty(MappingProperty.NAME, asXPathElementName(lastPathElementName));
	}

	/**
	 * Pairs the field named by the child's "_parent_id" property with the field named by the
	 * parent's "_id" property; returns null when the child has no "_parent_id" or no parent
	 * metadata was found.
	 */
	private ParentKeyReference extractParentKeyReference(GraphMetadata metadata, GraphMetadata parentReferenceMetadata) {
		ExString parentKeyFieldProperty = (ExString) metadata.getPropertyValue("_parent_id");
		if (parentKeyFieldProperty != null) {
			FieldMetadata parentKeyField = TreeMetadataUtils.getField(metadata, parentKeyFieldProperty.getValue());
			if (parentReferenceMetadata != null) {
				ExString parentPrimaryKeyFieldProperty = (ExString) parentReferenceMetadata.getPropertyValue("_id");
				FieldMetadata parentPrimaryKeyField = TreeMetadataUtils.getField(parentReferenceMetadata, parentPrimaryKeyFieldProperty.getValue());
				return new ParentKeyReference(parentKeyField, parentPrimaryKeyField);
			}
		}
		return null;
	}
	
	/**
	 * The node shape follows the metadata's data structure; any other structure yields null.
	 */
	protected ContainerNode createMetadataContainer(Node<GraphMetadata> node, ContainerNode parentContainer, String xpathName) {
		GraphMetadata metadata = node.getValue();
		switch (getDataStructure(metadata)) {
			case OBJECT:
				// simple object, just create and add object node with name
				ParentReferences parentReferences = new ParentReferences(metadata, parentContainer);
				
				ObjectNode container = new ObjectNode(parentContainer);
				setNodeName(container, xpathName);
				setupParentKeyReferenceIfNeeded(container, node, parentReferences.metadata);
				return container;
			case SINGLE_DIMENSIONAL_COLLECTION:
				// collection of objects, add collection node with name, then object node with
				// name item

				ContainerNode collection = TreeWriterMappingUtil.getFirstContainerNode(asXPathElementName(xpathName), parentContainer);
				if (collection == null) {
					collection = new CollectionNode(parentContainer);
					setNodeName(collection, xpathName);
				}
				parentContainer = collection;

				// The wrapper holds the collection itself, so parentContainer is unchanged here.
				parentReferences = new ParentReferences(metadata, parentContainer);
				parentContainer = parentReferences.containerNode;

				ObjectNode item = new ObjectNode(parentContainer);
				item.setProperty(MappingProperty.NAME, "item");

				setupParentKeyReferenceIfNeeded(item, node, parentReferences.metadata);

				return item;
			case MULTI_DIMENSIONAL_COLLECTION:
				parentReferences = new ParentReferences(metadata, parentContainer);
				parentContainer = parentReferences.containerNode;
				// Unlike the single-dimensional case, the collection itself is returned and no
				// "item" object is created.
				collection = TreeWriterMappingUtil.getFirstContainerNode(xpathName, parentContainer);
				if (collection == null) {
					collection = new CollectionNode(parentContainer);
					setNodeName(collection, xpathName);
				}
				return collection;
		}
		return null;
	}

	protected String asXPathElementName(String xpathName) {
		return xpathName;
	}

	/**
	 * Only non-root nodes with an association get keys: the loop climbs ancestors until one has an
	 * association and metadata value, stopping at an ancestor whose value is null.
	 */
	protected void setupParentKeyReferenceIfNeeded(ObjectNode container, Node<GraphMetadata> node, GraphMetadata parentMetadata) {
		if (node.getValue() != null && !node.isRootAssociation() && node.getMapping() != null) {
			GraphMetadata mappingParent = null;
			Node<?> parentNode = node.getParent();
			while(parentNode.getValue() != null && mappingParent == null) {
				if (parentNode.getMapping() != null &&  parentNode.getValue() instanceof GraphMetadata) {
					mappingParent = (GraphMetadata) parentNode.getValue();
				} else {
					parentNode = parentNode.getParent();
				}
			}
			ParentKeyReference parentKeyReference = extractParentKeyReference(node.getValue(), mappingParent);
			if (parentKeyReference != null) {
				// KEY names the child's parent-id field and PARENT_KEY the parent's id field.
				container.setProperty(MappingProperty.KEY, parentKeyReference.parentKeyField.getName().getValue());
				container.setProperty(MappingProperty.PARENT_KEY, parentKeyReference.parentPrimaryKeyField.getName().getValue());
			}
		}
	}
	
	private DataStructure getDataStructure(GraphMetadata metadata) {
		return TreeMetadataUtils.getDataStructure(metadata);
	}

	/**
	 * Returns an empty list when nothing targets the metadata; meaningful only after
	 * generateTreeMapping has filled the index.
	 */
	public List<IMetadataAssociation> getAssociationsTargettingTo(GraphMetadata targetMetadata) {
		List<IMetadataAssociation> result = metaToAssocMap.get(targetMetadata);
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}

	
	/**
	 * Three cases: an attribute on the parent object, a value directly in the parent for "text()",
	 * or a value inside a named child container that is reused when one already exists.
	 */
	protected AbstractNode createMappingForField(FieldMetadata field, XPath fieldXPath, ContainerNode metadataRootElement, String portIndex) {
	    ContainerNode parentElement = metadataRootElement;
	    ContainerNode namespaceParent = parentElement;
	    AbstractNode created = null;
	    if (fieldXPath.isAttribute()) {
			// simply create the attribute and set it to the object node
	    	ObjectNode attributeParent = (ObjectNode) parentElement;
			Attribute attribute = new Attribute((ObjectNode) parentElement);
			attribute.setProperty(MappingProperty.NAME, fieldXPath.getLastPathElementName());
			// Index 0 places the new attribute before those already present.
			attributeParent.addAttribute(0, attribute);
	    	created = attribute;
	    } else if (fieldXPath.getLastPathElementName().equals("text()")) {
	    	// simply create the text node and set it
	    	created = createTextNode(parentElement, field);
	    } else {
	    	namespaceParent = TreeWriterMappingUtil.getFirstContainerNode(fieldXPath.getLastPathElementName(), parentElement);
	    	 if (namespaceParent == null) {
	    		namespaceParent = createContainerNodeForField(field, parentElement);
		 		setNodeName(namespaceParent, fieldXPath.getLastPathElementName());
	    	}
	    	created = createTextNode(namespaceParent, field);
	    }
	    
	    // The value is an expression of port and field name, for example port 0 and field "name"
	    // give "$0.name".
	    created.setProperty(MappingProperty.VALUE, new StringBuilder("$").append(portIndex).append(".").append(field.getName()).toString());
	    
	    if (formatProperties instanceof IWriteNullValuesAware) {
	    	boolean writeNullValues = ((IWriteNullValuesAware) formatProperties).isWriteNullValues();
	    	if (writeNullValues) {
	    		// Set only when true; for attribute and text() fields namespaceParent is the
	    		// parent element itself.
	    		namespaceParent.setProperty(MappingProperty.WRITE_NULL_ELEMENT, String.valueOf(writeNullValues));
	    	}
	    }

	    addNamespacePrefixToNodeIfNotAlreadyDeclared(fieldXPath, namespaceParent);
	    
	    return created;
	}


	protected AbstractNode createTextNode(ContainerNode parentElement, FieldMetadata field) {
		return new Value(parentElement);
	}
		
	protected ContainerNode createContainerNodeForField(FieldMetadata field, ContainerNode parentElement) {
		// A field with no container type is treated as SINGLE; LIST gives a collection and any
		// other type throws.
		ExString cardinalityProperty = field.getContainerType();
		DataFieldContainerType cardinality = DataFieldContainerType.SINGLE;
		if (cardinalityProperty != null) {
			cardinality = DataFieldContainerType.fromString(cardinalityProperty.getValue());
		}
		switch (cardinality) {
		case SINGLE:
			return new ObjectNode(parentElement);
		case LIST:
			return new CollectionNode(parentElement);
		default:
			throw new  IllegalArgumentException("Unsupported cardinality type");
		}
	}
	
	protected void addNamespacePrefixToNodeIfNotAlreadyDeclared(XPath xpath, ContainerNode namespaceParent) {
		QName name = xpath.getNameWithPrefix();
		addNamespacePrefixToNodeIfNotAlreadyDeclared(name, namespaceParent);
	}
	
	/**
	 * Declares the prefix only when both prefix and URI are non-empty and the prefix is not yet
	 * available to the node; descendants then drop their own copy so it is declared once, higher
	 * up.
	 */
	protected void addNamespacePrefixToNodeIfNotAlreadyDeclared(QName name, ContainerNode namespaceParent) {
		String prefix = name.getPrefix();
		if (!StringUtils.isEmpty(prefix) && !StringUtils.isEmpty(name.getNamespaceURI()) && !TreeWriterMappingUtil.isNamespacePrefixAvailable(namespaceParent, prefix)) {
			namespaceParent.addNamespace(0, prefix, name.getNamespaceURI());
			removeNameSpaceFromChildren(namespaceParent, prefix);
		}
	}

	/**
	 * Recurses through every container descendant and removes at most the first matching
	 * declaration per node; the break stops iterating a list that was just modified.
	 */
	protected void removeNameSpaceFromChildren(ContainerNode namespaceParent, String prefix) {
		List<AbstractNode> children = namespaceParent.getChildren();
		for (AbstractNode childNode : children) {
			if (childNode instanceof ContainerNode) {
				ContainerNode containerNode = (ContainerNode) childNode;
				List<Namespace> namespaces = containerNode.getNamespaces();
				int i = 0;
				for (Namespace namespace : namespaces) {
					String otherPrefix = namespace.getProperty(MappingProperty.NAME);
					if (prefix != null && prefix.equals(otherPrefix)) {
						containerNode.removeNamespace(i);
						break;
					} else {
						i++;
					}
				}
				this.removeNameSpaceFromChildren(containerNode, prefix);
			}
		}
	}

	/**
	 * XMLStreamException is rethrown unchecked; bytes are decoded with the platform default
	 * charset.
	 */
	private String serialize(TreeWriterMapping mapping) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			mapping.toXml(outStream);
		} catch (XMLStreamException e) {
			throw new RuntimeException("Failed to serialize tree writer mapping", e);
		}
		return outStream.toString();
	}
	
	private void collectUsedGraphMetadata(List<IMetadataAssociation> associations) {
		// Cleared first so associations from a previous call do not linger.
		metaToAssocMap.clear();
		inputMetaToAssocMap.clear();

		for (IMetadataAssociation assoc : associations) {
			registerAssociationToMetadata(assoc, assoc.getOutput(), metaToAssocMap);
			registerAssociationToMetadata(assoc, assoc.getInput(), inputMetaToAssocMap);
		}
	}

	/**
	 * The map parameter shadows the field of the same name; lists keep associations in input order
	 * and a null metadata key is allowed by HashMap.
	 */
	private void registerAssociationToMetadata(IMetadataAssociation assoc, GraphMetadata outputMetadata, 
			Map<GraphMetadata, List<IMetadataAssociation>> metaToAssocMap) {
		
		List<IMetadataAssociation> list = metaToAssocMap.get(outputMetadata);
		
		if (list == null) {
			list = new ArrayList<IMetadataAssociation>();
			metaToAssocMap.put(outputMetadata, list);
		}
		
		list.add(assoc);
	}
	
	/**
	 * Pairs a child's parent-id field with the referenced parent's id field.
	 */
	protected static class ParentKeyReference {
		public FieldMetadata parentKeyField;
		public FieldMetadata parentPrimaryKeyField;
		
		public ParentKeyReference(FieldMetadata parentKeyField, FieldMetadata parentPrimaryKeyField) {
			super();
			this.parentKeyField = parentKeyField;
			this.parentPrimaryKeyField = parentPrimaryKeyField;
		}
	}

	/**
	 * Pairs the metadata with the container that new nodes should be added to.
	 */
	protected static class ParentReferences {
		public final GraphMetadata metadata;
		public final ContainerNode containerNode;
		
		public ParentReferences(GraphMetadata metadata, ContainerNode containerNode) {
			this.metadata = metadata;
			this.containerNode = containerNode;
		}
	}
	
}
