/*
 * Turns a list of metadata associations into the XML text of a tree-reader mapping.
 * generateTreeMapping keeps only the first association for each input id and hands them to
 * createMappingContext, which sorts them by tree level and builds one MappingContext per
 * association with its field and rule mappings. Each context is nested under the context of its
 * nearest mapped ancestor, and a DOM visitor serializes the resulting tree. Per-call settings live
 * in instance fields, so helper methods depend on generateTreeMapping having set them first. The
 * protected methods are hooks for rewriting paths.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.aldetec.component.tree.reader.mappping.FieldMapping;
import org.aldetec.component.tree.reader.mappping.MappingContext;
import org.aldetec.component.tree.reader.mappping.MappingElement;
import org.mule.tooling.core.runtime.server.ServerDefinition;
import org.w3c.dom.Document;

/**
 * This class is not thread safe
 *
 */
public class TreeReaderMappingProducer implements ITreeMappingProducer {
	
	private IMappingFormat format;
	private boolean namespaceAware;
	/**
	 * Holds each association's context. Parent contexts are looked up here while nesting, and
	 * getTopLevelContexts reads it afterwards; as a HashMap, its iteration order is unspecified.
	 */
	private Map<IMetadataAssociation, MappingContext> contextByAssociation = new HashMap<IMetadataAssociation, MappingContext>();
	/**
	 * Holds the kept associations, sorted by ascending level; getParentAssociation scans a
	 * reversed copy of this list.
	 */
	private List<IMetadataAssociation> mappings = new ArrayList<IMetadataAssociation>();
	private IMetadataContainer metadataAccessor;
	private ServerDefinition serverDefinition;
	private IMappingFormatProperties formatProperties;
	
	/**
	 * namespaceAware decides whether namespace bindings are copied from paths onto contexts and
	 * field mappings.
	 */
	public TreeReaderMappingProducer(boolean namespaceAware) {
		super();
		this.namespaceAware = namespaceAware;
	}

	
	@Override
	public String generateTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMappingFormat format, IMappingFormatProperties formatProperties, IMetadataContainer metadataAccessor) {
		this.formatProperties = formatProperties;
		setServerDefinition(serverDefinition);
		this.format = format;
		this.metadataAccessor = metadataAccessor;
		// The fields above are already overwritten at this point, but an empty list returns before
		// the maps are cleared, so getTopLevelContexts still reports the previous call's contexts.
		if (mappings.isEmpty())
			return "";
		contextByAssociation.clear();
		this.mappings.clear();
		List<IMetadataAssociation> filteredAssociations = new ArrayList<IMetadataAssociation>();
		
		// Deduplicates by input id, keeping the first occurrence: associations with inputs A, B, A
		// keep only the first A and B.
		Set<String> metadatas = new HashSet<String>();
		for (IMetadataAssociation mapping : mappings) {
			if (!metadatas.contains(mapping.getInput().getId())) {
				metadatas.add(mapping.getInput().getId());
				filteredAssociations.add(mapping);
			}
		}
		
		MappingContext context = createMappingContext(filteredAssociations);
		StringWriter writer = null;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The visitor fills the empty document from the context tree, and the transformer then
			// writes it out indented by two spaces.
			context.acceptVisitor(new MappingSerializingVisitor(document));
			writer = new StringWriter();
		
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		    transformer.transform(new DOMSource(document), new StreamResult(writer));
	    	return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	
	/**
	 * Sorting by level ensures a parent association is handled before its children, so the
	 * parent's context is already in contextByAssociation when a child looks it up.
	 * Collections.sort is stable, so equal levels keep their input order. All associations are
	 * added before the loop because getParentAssociation searches the whole list.
	 */
	private MappingContext createMappingContext(List<IMetadataAssociation> associations) {
		mappings.addAll(associations);
		Collections.sort(mappings, new Comparator<IMetadataAssociation>() {

			@Override
			public int compare(IMetadataAssociation a1, IMetadataAssociation a2) {
				return TreeMetadataUtils.getLevel(a1.getInput(), metadataAccessor) - TreeMetadataUtils.getLevel(a2.getInput(), metadataAccessor);
			}
		});
		for (IMetadataAssociation association : mappings) {
			MappingContext context = createContext(association);
			contextByAssociation.put(association, context);
			IMetadataAssociation parentAssociation = getParentAssociation(association);
			if (parentAssociation != null) {
				MappingContext parentContext = contextByAssociation.get(parentAssociation);
				parentContext.addChild(context);
				if (format == MappingFormat.JAVA)
					adaptXPathForMultidimensionalArrays(association, context, parentAssociation);
			}
		}
		// With several roots, a synthetic context with xpath "." wraps them all. A single root is
		// returned as is, and topContext stays null when there is none.
		MappingContext topContext = null; 
	    Map<IMetadataAssociation, MappingContext> topLevels = getTopLevelContexts();
	    if (topLevels.size() > 1) {
	    	topContext = new MappingContext();
	    	topContext.setXPath(".");
	    	for (Entry<IMetadataAssociation, MappingContext> entry : topLevels.entrySet()) {
	    		topContext.addChild(entry.getValue());
	    	}
	    } else if (topLevels.size() == 1){
	    	topContext = topLevels.values().iterator().next(); 
	    }
	    topContext = setRelativeXPathToContexts(topContext, topLevels);
		return topContext;
	}
	
	/**
	 * Hook that returns the root unchanged by default.
	 */
	protected MappingContext setRelativeXPathToContexts(MappingContext topContext, Map<IMetadataAssociation, MappingContext> topLevels) {
		return topContext;
	}
		

	/**
	 * Hook that returns the path unchanged by default; isFromField is true for input and field
	 * paths and false for rule paths.
	 */
	protected String adaptXPath(String xpath, boolean isFromField) {
		return xpath;
	}
	
	/**
	 * When the parent input is a multi-dimensional collection and the child is any collection, the
	 * child's relative path is replaced by "." (or ".[cond]" with a filter), so the child context
	 * reads the parent's own node.
	 */
	private void adaptXPathForMultidimensionalArrays(IMetadataAssociation association, MappingContext context, IMetadataAssociation parentAssociation) {
		DataStructure dataStructure = getDataStructure(association.getInput());
		DataStructure parentDataStructure = getDataStructure(parentAssociation.getInput());
		if (
				parentDataStructure == DataStructure.MULTI_DIMENSIONAL_COLLECTION
				 &&
				 (dataStructure == DataStructure.SINGLE_DIMENSIONAL_COLLECTION || dataStructure == DataStructure.MULTI_DIMENSIONAL_COLLECTION)
		) {
			context.setXPath(buildPathForMappingContext(parentAssociation.getInput(), ".", association));
		}
	}

	
	/**
	 * Takes the sequence field from the input's "_id" property. For a nested association, the
	 * parent keys come from the parent's "_id" field and the generated keys from the input's
	 * "_parent_id" field. The xpath is made relative to the parent's path, for example parent
	 * "/a/b" and input "/a/b/c" give "c".
	 */
	private MappingContext createContext(IMetadataAssociation association) {
		MappingContext context = new MappingContext();
		context.setOutputPort(association.getOutputPort());
		FieldMetadata keyField = getKeyField(association.getInput());
		if (keyField != null) {
			context.setSequenceField(keyField.getName().getValue());
		}
		IMetadataAssociation parentAssociation = getParentAssociation(association);
		GraphMetadata parentMetadata = parentAssociation == null ? null : parentAssociation.getInput();
		if (parentAssociation != null) {
			// Both key fields are dereferenced directly, so a nested input must have a parent
			// carrying an "_id" field and must itself carry a "_parent_id" field.
			FieldMetadata parentPrimaryKey = getKeyField(parentMetadata);			
			context.setParentKeys(new String[] {parentPrimaryKey.getName().getValue()});
			FieldMetadata foreignKey = getParentKeyField(association.getInput());
			context.setGeneratedKeys(new String[] {foreignKey.getName().getValue()});
		}
		XPath inputPath = getPath(association.getInput());
		if (parentMetadata == null) {
			context.setXPath(buildPathForMappingContext(parentMetadata, inputPath.getExpression(), association));
			// A root context collects bindings along the whole path up to the document root; a
			// nested one stops before the parent's path.
			if (isNamespaceAware())
				addNamespaces(context, inputPath);
		} else {			
			XPath parentPath = getPath(parentMetadata);
			String relativePath = makeXpathRelativeToContext(parentPath.getExpression(), inputPath.getExpression());
			context.setXPath(buildPathForMappingContext(parentMetadata, relativePath, association));
			if (isNamespaceAware())
				addNamespaces(context, inputPath, parentPath);
		}
		addFieldMappings(association, context);
		return context;
	}


	/**
	 * Adds one FieldMapping per mapped field, skipping fields that are system managed, XPath-bound
	 * or without a source path. It then adds one per rule of the association. Each path is made
	 * relative to the input's path, for example input "/r/item" and field "/r/item/name" give
	 * "name".
	 */
	private void addFieldMappings(IMetadataAssociation association, MappingContext context) {
		GraphMetadata input = association.getInput();
		XPath inputPath = getPath(input);
		String inputPathExpression = adaptXPath(inputPath.getExpression(), true);
		for (FieldMetadata field : TreeMetadataUtils.getFields(input)) {
			if (!isSystemManaged(field) && !TreeMetadataUtils.isXPathBoundField(field)) {
				XPath fieldPath = getPath(field);
				if (fieldPath != null) {
					FieldMapping fieldMapping = new FieldMapping();
					// Trim is set only when the format properties support it; otherwise the
					// FieldMapping keeps its own default.
					if (formatProperties instanceof ITrimPropertyAware) {
						fieldMapping.setTrim(((ITrimPropertyAware) formatProperties).isTrim());
					}
					context.addChild(fieldMapping);
					fieldMapping.setCloverField(field.getName().getValue());
				
					String xpath = fieldPath.getExpression();
					xpath = adaptXPath(xpath, true);
					String fieldPathExpression = makeXpathRelativeToContext(inputPathExpression, xpath);
					
					// In the JAVA format, a field whose path has a function reads the current node
					// itself.
					if (MappingFormat.JAVA == format  && fieldPath.getFunction() != null)
						fieldPathExpression = ".";
					
					fieldMapping.setXPath(fieldPathExpression);
					// Field bindings come from the field path up to, but not including, the input
					// path.
					if (isNamespaceAware())
						addNamespaces(fieldMapping, fieldPath, inputPath);
				}
			}
		}
		for (IMetadataRule rule : association.getRules()) {
			XPath ruleXPath = XPath.fromString(rule.getXPath());
			FieldMetadata ruledField = TreeMetadataUtils.getRule(input, rule.getName());
			
			FieldMapping fieldMapping = new FieldMapping();
			if (formatProperties instanceof ITrimPropertyAware) {
				fieldMapping.setTrim(((ITrimPropertyAware) formatProperties).isTrim());
			}
			context.addChild(fieldMapping);
			fieldMapping.setCloverField(ruledField.getName().getValue());
		
			String xpath = ruleXPath.getExpression();
			xpath = adaptXPath(xpath, false);
			xpath = makeXpathRelativeToContext(inputPathExpression, xpath);
			fieldMapping.setXPath(xpath);
			if (isNamespaceAware())
				addNamespaces(fieldMapping, ruleXPath);
		}
	}

	/**
	 * Strips the context path as a character prefix and then one leading slash: ("/a/b",
	 * "/a/b/c/d") gives "c/d", while ("/x", "/a/c") returns "/a/c" unchanged. The match is by
	 * characters, not by path steps.
	 */
	protected String makeXpathRelativeToContext(String inputPathExpression, String xpath) {
		String fieldPathExpression = substringAfter(xpath, inputPathExpression);
		if (fieldPathExpression.startsWith("/"))
			fieldPathExpression = fieldPathExpression.substring(1);
		return fieldPathExpression;
	}
	

	/**
	 * Returns the field named by the "_id" property, or null when the property is absent.
	 */
	private FieldMetadata getKeyField(GraphMetadata metadata) {
		ExString keyFieldProp = (ExString) metadata.getPropertyValue("_id");
		if (keyFieldProp != null) {
			return TreeMetadataUtils.getField(metadata, keyFieldProp.getValue());
		}
		return null;
	}
	
	/**
	 * A context counts as top level when nesting left it without a parent.
	 */
	public Map<IMetadataAssociation, MappingContext> getTopLevelContexts() {
		Map<IMetadataAssociation, MappingContext> result = new LinkedHashMap<IMetadataAssociation, MappingContext>();
		for (Entry<IMetadataAssociation, MappingContext> entry : contextByAssociation.entrySet()) {
			if (entry.getValue().getParent() == null)
				result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}


	private FieldMetadata getParentKeyField(GraphMetadata metadata) {
		ExString parentKeyFieldProp = (ExString) metadata.getPropertyValue("_parent_id");
		if (parentKeyFieldProp != null) {
			return TreeMetadataUtils.getField(metadata, parentKeyFieldProp.getValue());
		}
		return null;
	}

	
	private boolean isNamespaceAware() {
		return namespaceAware;
	}
	

	/**
	 * The loop ends only on equality, so stopPath must be path itself or one of its ancestors; the
	 * stop path's own binding is not added.
	 */
	private void addNamespaces(MappingElement mapping, XPath path, XPath stopPath) {
		for (XPath xp = path; !xp.equals(stopPath); xp = xp.getParentPath()) {
			addNamespaceBinding(xp, mapping);
		}
	}
	
	private void addNamespaces(MappingElement mapping, XPath path) {
		for (XPath xp = path; xp != null; xp = xp.getParentPath()) {
			addNamespaceBinding(xp, mapping);
		}
	}
	
	/**
	 * A prefixed name gives a prefix binding, and an unprefixed name gives a default namespace. A
	 * missing or empty URI adds nothing.
	 */
	private void addNamespaceBinding(XPath path, MappingElement mapping) {
		if (path.getName() != null && path.getName().getNamespaceURI() != null && !path.getName().getNamespaceURI().isEmpty()) {
			if (path.getPrefix() != null && !path.getPrefix().isEmpty())
				mapping.addNamespaceBinding(path.getPrefix(), path.getName().getNamespaceURI());
			else
				mapping.addDefaultNamespace(path.getName().getNamespaceURI());
		}
	}


	/**
	 * Reads the "__sourcePath" property and returns null when the element has none.
	 */
	protected XPath getPath(ElementBase element) {
		ExString pathProperty = (ExString) element.getPropertyValue("__sourcePath");
		if (pathProperty != null) {
			return XPath.fromString(pathProperty.getValue());
		}
		return null;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so other values count
	 * as not system managed.
	 */
	private boolean isSystemManaged(FieldMetadata metadata) {
		ExString sysMngtProp = (ExString) metadata.getPropertyValue("__systemManaged");
		if (sysMngtProp != null) {
			return Boolean.parseBoolean(sysMngtProp.getValue());
		}
		return false;
	}
	

	private String substringAfter(String elementXPath, String parentXPath) {
		if (elementXPath.startsWith(parentXPath)) {
			return elementXPath.substring(parentXPath.length());
		} else {
			return elementXPath;
		}
	}

	protected String buildPathForMappingContext(GraphMetadata parentMetadata, String path, IMetadataAssociation association) {
		if (association.getFilterCondition() != null) {
			return path + "[" + association.getFilterCondition() + "]";
		} else {
			return path;
		}
	}
	
	
	private DataStructure getDataStructure(GraphMetadata metadata) {
		return TreeMetadataUtils.getDataStructure(metadata);
	}
	
	/**
	 * Finds the association of the nearest mapped ancestor. The method scans the level-sorted list
	 * from deepest to shallowest, climbing parentMetadata until its level is no longer above the
	 * candidate's level. For example, an input at level 3 with an unmapped parent at level 2 and a
	 * mapped grandparent at level 1 climbs to the grandparent when the level-1 candidate is
	 * reached and returns it. It returns null when the input has no parent or the climb passes the
	 * root.
	 */
	private IMetadataAssociation getParentAssociation(IMetadataAssociation association) {
		int level = TreeMetadataUtils.getLevel(association.getInput(), metadataAccessor) - 1;
		GraphMetadata parentMetadata = TreeMetadataUtils.getParent(association.getInput(), metadataAccessor);
		if (parentMetadata == null)
			return null;
		List<IMetadataAssociation> mappings = new ArrayList<IMetadataAssociation>(this.mappings);
		Collections.reverse(mappings);
		for (IMetadataAssociation mapping : mappings) {
			while (level > TreeMetadataUtils.getLevel(mapping.getInput(), metadataAccessor)) {
				level--;
				parentMetadata = TreeMetadataUtils.getParent(parentMetadata, metadataAccessor);
				if (parentMetadata == null) {
					return null;
				}
			}
			if (parentMetadata.equals(mapping.getInput())) {
				return mapping;
			}
		}
		return null;
	}


	public ServerDefinition getServerDefinition() {
		return serverDefinition;
	}


	public void setServerDefinition(ServerDefinition serverDefinition) {
		this.serverDefinition = serverDefinition;
	}

}
