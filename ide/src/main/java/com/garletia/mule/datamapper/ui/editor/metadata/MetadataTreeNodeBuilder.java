/*
 * Builds a forest of MetadataTreeNode objects from GraphMetadata records so they can be shown in a
 * JFace tree. Metadata carrying a "__sourcePath" property is laid out by XPath, and any ancestor
 * path with no node yet gets a placeholder node wrapping a MetadataXPathElement. Metadata without
 * that property becomes a flat node with one level of field children. While walking, parent links
 * are set at once but child lists only collect in childrenLookup, so populateChildren must run
 * last to give each parent its children array. Every node is kept in treeNodeLookup by XPath, and
 * each step throws CancellationException once the progress monitor reports cancellation.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeNode;

public class MetadataTreeNodeBuilder {

	/**
	 * Holds every node built, both real and placeholder, keyed by XPath; the tree layout finds
	 * existing ancestors here, so a node must be registered before its descendants are added.
	 */
	private Map<XPath,MetadataTreeNode> treeNodeLookup = new HashMap<XPath,MetadataTreeNode>();
	
	/**
	 * Collects each parent's children in the order they are attached; nothing reaches the nodes
	 * themselves until populateChildren copies these lists into them.
	 */
	private Map<MetadataTreeNode,List<MetadataTreeNode>> childrenLookup = new HashMap<MetadataTreeNode,List<MetadataTreeNode>>();

	/**
	 * The pool that TreeMetadataUtils.getChildren searches for nested metadata; it must be set
	 * before any walk begins.
	 */
	private List<GraphMetadata> availableMetadataList;

	private IProgressMonitor progressMonitor;

	/**
	 * The monitor stays set on this builder, so later builds on the same instance also check it
	 * for cancellation.
	 */
	public MetadataTreeNode[] createTreeMetadata(List<GraphMetadata> metadataList, IProgressMonitor progressMonitor) {
		
		setProgressMonitor(progressMonitor);
		
		List<TreeNode> treeNodeList = createTreeMetadataAsList(metadataList);
		return treeNodeList.toArray(new MetadataTreeNode[treeNodeList.size()]);
	}

	/**
	 * Different roots can return the same node, because the tree layout returns the topmost
	 * ancestor: roots at paths /a/b and /a/c both return the node for /a, and the contains check
	 * keeps it only once.
	 */
	public List<TreeNode> createTreeMetadataAsList(List<GraphMetadata> metadataList) {
		
		clear();
		
		this.availableMetadataList = metadataList;
		List<TreeNode> toReturn = new ArrayList<TreeNode>();

		//find any metadata trees
		for (GraphMetadata graphMetadata : TreeMetadataUtils.getRootMetadata(availableMetadataList)) {
			TreeNode topNode = createTreeNodesForMetadata(graphMetadata, null);
			if (!toReturn.contains(topNode)) {
				toReturn.add(topNode);
			}
		}
		
		// This runs only after every root is walked, because a parent can still gain children from
		// a later root.
		populateChildren();
		return toReturn;
	}
	
	public void clear(){
		treeNodeLookup.clear();
		childrenLookup.clear();
	}

	/**
	 * The pool holds only the given metadata, so nested metadata is found only among that one
	 * element.
	 */
	public MetadataTreeNode[] createTreeMetadata(GraphMetadata metadata) {
		GraphMetadata graphMetadata = metadata;
		this.availableMetadataList = Arrays.asList(graphMetadata);
		
		//find any metadata trees
		List<MetadataTreeNode> toReturn = new ArrayList<MetadataTreeNode>();
	
			toReturn.add(createTreeNodesForMetadata(graphMetadata, null));
		
		populateChildren();
		return toReturn.toArray(new MetadataTreeNode[toReturn.size()]);
	}

	/**
	 * Method to create a single MetadataTreeNode without any of its children 
	 * @param metadata
	 */
	public static MetadataTreeNode createSimpleMetadataTreeNodeForMetadata(GraphMetadata metadata) {
		// Builds a standalone node that is not recorded in either lookup; its xpath stays unset
		// when the property is absent.
		ExString path = (ExString) metadata.getPropertyValue("__sourcePath");
		
		MetadataTreeNode result = new MetadataTreeNode(metadata);
		if (path != null) {
			XPath xpath = XPath.fromString(path.getValue());
			result.setXpath(xpath);
		}
		return result;
	}
	
	/**
	 * Method to create a single MetadataTreeNode for the given field without any of its children 
	 * @param field
	 */
	public static MetadataTreeNode createSimpleMetadataTreeNodeForField(FieldMetadata field) {
		MetadataTreeNode treeNode = new MetadataTreeNode(field);
		ExString path = (ExString) field.getPropertyValue("__sourcePath");
		if (path != null) {
			XPath xpath = XPath.fromString(path.getValue());
			treeNode.setXpath(xpath);
		}
		return treeNode;
	}
	
	/**
	 * The presence of "__sourcePath" decides the layout: XPath tree when present, flat otherwise.
	 */
	private MetadataTreeNode createTreeNodesForMetadata(GraphMetadata graphMetadata, MetadataTreeNode rootNode) {
		if (getProgressMonitor().isCanceled()) {
			throw new CancellationException();
		}
		MetadataTreeNode toReturn;
		ExString path = (ExString) graphMetadata.getPropertyValue("__sourcePath");
		if (path != null) {
			toReturn = createTreeStructureForMetadata(graphMetadata, rootNode, path);
		}else{
			toReturn = createFlatStructureForMetadata(graphMetadata, rootNode);
		}
		
		return toReturn;
	}

	private MetadataTreeNode createFlatStructureForMetadata(GraphMetadata rootData, MetadataTreeNode rootNode) {
		if (getProgressMonitor().isCanceled()) {
			throw new CancellationException();
		}
		// The root key is the metadata name with an empty second argument, the same form
		// getNodeForMetadataGraph uses as its fallback.
		XPath parentPath = new XPath(new QName(rootData.getName().toString()),"");
		MetadataTreeNode toReturn = createFlatTreeNode(rootData, parentPath, rootNode);
		
		// Only the first field's child fields are shown, so the metadata must have at least one
		// field or get(0) throws; internal fields are skipped.
		FieldMetadata rootField = (FieldMetadata) rootData.getFields().get(0);
		List<FieldMetadata> childFields = rootField.getChildFields();
		for (FieldMetadata fieldMetadata : childFields) {
			if (!TreeMetadataUtils.isInternalField(fieldMetadata)) {
				createFlatTreeNode(fieldMetadata, new XPath(parentPath, new QName(fieldMetadata.getName().toString()), ""), toReturn);
			}
		}
		return toReturn;
		
	}

	/**
	 * Flat nodes are registered under their XPath but, unlike tree nodes, never have their own
	 * xpath property set.
	 */
	private MetadataTreeNode createFlatTreeNode(ElementBase domainObject, XPath xpath, MetadataTreeNode parentNode) {
		if (getProgressMonitor().isCanceled()) {
			throw new CancellationException();
		}
		MetadataTreeNode treeNode = new MetadataTreeNode(domainObject);
		if (parentNode != null) {
			treeNode.setParent(parentNode);
			addChild(parentNode, treeNode);
		}
		treeNodeLookup.put(xpath, treeNode);
		return treeNode;
	}
	/**
	 * Order matters here: the metadata node is registered first so that its fields and any nested
	 * metadata find it as their XPath ancestor instead of creating a placeholder.
	 */
	private MetadataTreeNode createTreeStructureForMetadata(GraphMetadata rootData, MetadataTreeNode rootNode, ExString path) {
		if (getProgressMonitor().isCanceled()) {
			throw new CancellationException();
		}
		XPath xpath = XPath.fromString(path.getValue());
		/*
		 * Create the root node to return, to which all other nodes will eventually link.
		 * Missing parent nodes along the path are created in getTreeNode()
		 */
		MetadataTreeNode toReturn = createTreeTreeNode(rootData, xpath, rootNode);
		
		/*
		 * Create the child fields
		 */
		FieldMetadata rootField = (FieldMetadata) rootData.getFields().get(0);
		List<FieldMetadata> childFields = rootField.getChildFields();
		for (FieldMetadata fieldMetadata : childFields) {
			if (!TreeMetadataUtils.isInternalField(fieldMetadata)) {
				createTreeNodesForField(fieldMetadata, toReturn);
			}
		}
		
		/*
		 * Now create the sub metadata (if any)
		 */
		List<GraphMetadata> childMetadataList = TreeMetadataUtils.getChildren(rootData, availableMetadataList);
		// Nested metadata recurse with this node passed along; the node they return is dropped,
		// because they attach themselves through their own XPath.
		for (GraphMetadata currentGraphMetadata : childMetadataList) {
			createTreeNodesForMetadata(currentGraphMetadata, toReturn);
		}
		return toReturn;
	}


	
	/**
	 * Each non-internal field reached here is expected to carry "__sourcePath", because its value
	 * is read directly.
	 */
	private MetadataTreeNode createTreeNodesForField(FieldMetadata fieldMetadata, MetadataTreeNode rootNode) {
		if (getProgressMonitor().isCanceled()) {
			throw new CancellationException();
		}
		ExString path = (ExString) fieldMetadata.getPropertyValue("__sourcePath");
		XPath xpath = XPath.fromString(path.getValue());
		
		MetadataTreeNode toReturn = createTreeTreeNode(fieldMetadata, xpath, rootNode);  

		return toReturn;
	}

	/**
	 * Returns the topmost ancestor rather than the new node. For example, /a/b/c with nothing
	 * registered yet makes placeholders for /a/b and /a, links c under b under a, and returns the
	 * node for /a.
	 */
	private MetadataTreeNode createTreeTreeNode(ElementBase domainObject, XPath xpath, MetadataTreeNode rootNode) {
		MetadataTreeNode treeNode = new MetadataTreeNode(domainObject);
		treeNode.setXpath(xpath);
		treeNodeLookup.put(xpath, treeNode);
		
		if (xpath.getParentPath() != null) {
			MetadataTreeNode parent = getTreeNode(xpath.getParentPath(), rootNode, domainObject);
			treeNode.setParent(parent);
			addChild(parent, treeNode);
		}
		while(treeNode.getParent() != null){
			treeNode = treeNode.getParent();
		}
		return treeNode;
	}
	
	/**
	 * Finds the node for a path or builds a placeholder for it. The placeholder is registered
	 * before the method recurses to its parent path, and the recursion stops at a registered
	 * ancestor or at a path without a parent.
	 */
	private MetadataTreeNode getTreeNode(XPath key, MetadataTreeNode rootNode, ElementBase domainObject) {
		MetadataTreeNode node =  getNodeByXPath(key);
		if (node == null) {
		
			//Some metadata has no fields but may only store the path - the tree node itself will have to be created otherwise the tree will be broken
			GraphMetadata parentMetadata;
			// Callers pass only GraphMetadata or FieldMetadata, so a non-metadata domain object is
			// a field and supplies the placeholder's owning metadata through getParentMetadata.
			if (domainObject instanceof GraphMetadata) {
				parentMetadata = (GraphMetadata)domainObject;
			}else{
				parentMetadata = ((FieldMetadata)domainObject).getParentMetadata();
			}
			MetadataXPathElement value = new MetadataXPathElement(key, QNameUtils.unEscapeName(key.getLastPathElementName()), parentMetadata, TreeMetadataUtils.getSchemaType(domainObject));
			node = new MetadataTreeNode(value );
			node.setXpath(key);
			treeNodeLookup.put(key, node);
			if (key.getParentPath() != null) {
				MetadataTreeNode parent = getTreeNode(key.getParentPath(), rootNode, domainObject);
				node.setParent(parent);
				addChild(parent, node);
			}
		}
		return node;
	}

	public MetadataTreeNode getNodeByXPath(XPath xpath) {
		return treeNodeLookup.get(xpath);
	}

	/**
	 * Looks up the node of the given metadata by its xpath, or by its name if it has none; null if no node is found
	 * @param graphMetadata
	 */
	public MetadataTreeNode getNodeForMetadataGraph(GraphMetadata graphMetadata) {
		XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(graphMetadata);
		if (metadataXPath == null) {
			// Metadata without an XPath is looked up by the same name-based key the flat layout
			// registers.
			metadataXPath = new XPath(new QName(graphMetadata.getName().toString()),"");
		}
		return getNodeByXPath(metadataXPath);
	}

	private void addChild(MetadataTreeNode parent, MetadataTreeNode child) {
		// A field labelled "text()" placed under a placeholder becomes that placeholder's default
		// field, before it is added as an ordinary child.
		if((parent.getValue() instanceof MetadataXPathElement) && (child.getValue() instanceof FieldMetadata)){
			MetadataXPathElement xpathElement = (MetadataXPathElement) parent.getValue();
			FieldMetadata fieldMetadata = (FieldMetadata) child.getValue();
			if("text()".equals(fieldMetadata.getLabel().toString())){
				xpathElement.setDefaultField(fieldMetadata);
			}
		}
		List<MetadataTreeNode> children = childrenLookup.get(parent);
		// Lists are created on first use, and the same child added twice would appear twice.
		if (children == null) {
			children = new ArrayList<MetadataTreeNode>();
			childrenLookup.put(parent, children);
		}
		children.add(child);
	}
	
	/**
	 * Replaces each recorded parent's children array with its collected list; nodes never used as
	 * a parent keep their existing children.
	 */
	private void populateChildren(){
		for (Map.Entry<MetadataTreeNode, List<MetadataTreeNode>> entry : childrenLookup.entrySet()) {
			List<MetadataTreeNode> list = entry.getValue();
			entry.getKey().setChildren(list.toArray(new MetadataTreeNode[list.size()]));
		}
	}

	/**
	 * Returns the live map, so changes by callers affect later lookups.
	 */
	public Map<XPath, MetadataTreeNode> getTreeNodeLookup() {
		return treeNodeLookup;
	}

	public IProgressMonitor getProgressMonitor() {
		// Falls back to a NullProgressMonitor, which reports no cancellation unless told
		// otherwise, so the cancellation checks work when no monitor was given.
		if (progressMonitor == null) {
			progressMonitor = new NullProgressMonitor(); 
		}
		return progressMonitor;
	}

	public void setProgressMonitor(IProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}
	
}
