/*
 * Feeds a JFace tree viewer with input and output ports whose fields are grouped by their paths.
 * Ports are the top elements. The first time a port is expanded, its flat field list is turned
 * into a tree of HierarchicalFieldTELink nodes, one per path prefix, and the result is cached for
 * that port until inputChanged swaps in new ports and clears the cache. Plain fields stay at the
 * port's top level, next to the grouped ones.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.IInputOutputPorts;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.transform.HierarchicalFieldTE;
import com.garletia.mule.datamapper.ui.editor.transform.HierarchicalFieldTELink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MetadataStructureAwarePortContentProvider implements ITreeContentProvider {

	private static final Object[] EMPTY_CHILDREN = new Object[] { };

	private IInputOutputPorts ports;
	
	/**
	 * Child list for each port, cached after the first build; inputChanged clears it.
	 */
	private Map<PortTE, List<Object>> portChildrenByPort = new HashMap<PortTE, List<Object>>();

	public MetadataStructureAwarePortContentProvider(IInputOutputPorts ports) {
		this.ports = ports;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface
	 * .viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The new input must be an IInputOutputPorts; the cache is cleared because its keys belong
		// to the old ports.
		this.ports = (IInputOutputPorts) newInput;
		portChildrenByPort.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java
	 * .lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		return this.ports.getPorts();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.
	 * Object)
	 */
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof PortTE) {
			PortTE portTE = (PortTE) parentElement;
			// Each PortTE has its own cached children, built the first time it is expanded.
			List<Object> portChildren = portChildrenByPort.get(portTE);
			if (portChildren == null) {
				portChildren = buildTree(portTE);
				portChildrenByPort.put(portTE, portChildren);
			}
			return portChildren.toArray();
		} else if (parentElement instanceof HierarchicalFieldTELink) {
			HierarchicalFieldTELink fieldTE = ((HierarchicalFieldTELink) parentElement);
			return fieldTE.getChildren().toArray();
		}
		return EMPTY_CHILDREN;
	}

	/**
	 * Builds the tree in three passes: it splits fields into plain and hierarchical ones, hangs
	 * each hierarchical field under a node for its parent path and chains that node up to the top,
	 * then picks the top level. For fields at a/b/x and a/c/y, nodes a/b and a/c are created, both
	 * are added under node a, and a becomes the only root.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> buildTree(PortTE port) {
		List<Object> result = new ArrayList<Object>();
		Map<XPath, HierarchicalFieldTE> hfields = new HashMap<XPath, HierarchicalFieldTE>();
		for (FieldTE field : port.getFields()) {
			if (field instanceof HierarchicalFieldTE) {
				HierarchicalFieldTE hfield = (HierarchicalFieldTE) field;
				// Fields that share a path overwrite each other here, so only the last field with
				// a given path is kept.
				hfields.put(hfield.getPath(), hfield);
			} else {
				result.add(field);
			}
		}
		Map<XPath, HierarchicalFieldTELink> links = new HashMap<XPath, HierarchicalFieldTELink>(); 
		for (Map.Entry<XPath, HierarchicalFieldTE> fieldEntry : hfields.entrySet()) {
		    XPath fieldPath = fieldEntry.getKey();
			XPath path = fieldPath.getParentPath();
			HierarchicalFieldTELink link = links.get(path);
			if (link == null) {
			  link = new HierarchicalFieldTELink(path);
			  links.put(path, link);
			}
			link.addChild(fieldEntry.getValue());
			XPath xp = path;
			// Walks up to the top, creating missing ancestor nodes and adding each node to its
			// parent once; the contains check stops duplicates when several fields share an
			// ancestor.
			while (xp.getParentPath() != null) {
				HierarchicalFieldTELink current = links.get(xp);
				HierarchicalFieldTELink levelUp = links.get(xp.getParentPath());
				if (levelUp == null) {
					levelUp = new HierarchicalFieldTELink(xp.getParentPath());
					links.put(levelUp.getPath(), levelUp);
				}
				if (!levelUp.getChildren().contains(current)) {
					levelUp.addChild(current);
				}
				xp = xp.getParentPath();
			}
		}
		List<HierarchicalFieldTELink> roots = new ArrayList<HierarchicalFieldTELink>(); 
	    // Roots are the nodes whose path has no parent.
	    for (HierarchicalFieldTELink link : links.values()) {
		    if (link.getPath().getParentPath() == null) {
				roots.add(link);	
			}
		}
	    /**
	     * single root: skip down through links that have only one link child
	     */
	    if (roots.size() == 1) {
	    	HierarchicalFieldTELink root = roots.get(0);
	    	// With one root a whose only child is a/b, and a/b holding several fields, the port
	    	// shows a/b's children directly; descent stops at a node with several children or
	    	// whose only child is a field.
	    	while (root.getChildren().size() == 1) {
	    		Object child = root.getChildren().get(0);
	    		if (child instanceof HierarchicalFieldTELink) {
	    			root = (HierarchicalFieldTELink) child;
	    		} else {
	    			break;
	    		}
	    	}
	    	result.addAll(root.getChildren());
	    } else {
	    	// With several roots they are shown as top-level nodes; with none, only the plain
	    	// fields appear.
	    	result.addAll(roots);
	    }
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object
	 * )
	 */
	public Object getParent(Object element) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object
	 * )
	 */
	public boolean hasChildren(Object element) {
		// A port counts as expandable as soon as it has any field, before its tree has been built.
		if (element instanceof HierarchicalFieldTELink) {
			HierarchicalFieldTELink fieldTE = ((HierarchicalFieldTELink) element);
			return !fieldTE.getChildren().isEmpty();
		} else if (element instanceof PortTE) {
			PortTE portTE = (PortTE) element;
			return !portTE.getFieldsAsList().isEmpty();
		}
		return false;
	}
}
