/*
 * Represents one node of a metadata tree: a random UUID string as the node value, its own ordered
 * child list, a metadata type, a qualified name, and format details (format string, CSV delimiter
 * policy, width, implementation class). Children are exposed only when the type is an element or a
 * list of elements, so field-typed nodes always appear as leaves even if their list holds entries.
 * addChild, addChildAt, addChildAfter, replaceChild and removeChild update the parent link
 * together with the list. setChildren and addChildren change only the list. getPath walks the
 * parent links to build an XPath from the root down.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.TreeNode;

public class TreeMetadataElement extends TreeNode {
	private List<TreeMetadataElement> children;
	private IMetadataType type;
	private QName qname;
	private String format;
	private ICSVFormatProperties.IDelimiterPolicy delimiter;
	/**
	 * Each node starts with a width of 10 until setWidth is called, for example from a field size
	 * during flat conversion.
	 */
	private long width = 10;
	private String implementationClass;

	@Override
	public TreeMetadataElement getParent() {
		return (TreeMetadataElement) super.getParent();
	}

	public TreeMetadataElement() {
		// The random UUID gives each node created here a distinct value, even when two nodes share
		// a name and type.
		super(UUID.randomUUID().toString());
		children = new ArrayList<TreeMetadataElement>();
	}

	public TreeMetadataElement(IMetadataType type, QName qname) {
		this();
		this.type = type;
		this.setQname(qname);
	}

	/**
	 * Recurses up to the root, so the qname of this node and of every ancestor must be non-null,
	 * since getPrefix is called at each level.
	 */
	public XPath getPath() {
		if (this.getParent() == null) {
			return new XPath(this.getQname(), this.getQname().getPrefix());
		}

		return new XPath(this.getParent().getPath(), this.getQname(), this.getQname().getPrefix());
	}

	@Override
	public TreeMetadataElement[] getChildren() {
		// Returns a new array on each call, so changing the array never changes the children;
		// non-element types always give an empty array.
		return isElement(this.type) ? children.toArray(new TreeMetadataElement[children.size()]) : new TreeMetadataElement[0];
	}

	/**
	 * Copies the given array into a new mutable list but sets no parent links on these children.
	 */
	public void setChildren(TreeMetadataElement[] children) {
		this.children = new ArrayList<TreeMetadataElement>(Arrays.asList(children));
	}

	/**
	 * Appends without setting the children's parent, unlike addChild.
	 */
	public void addChildren(Collection<TreeMetadataElement> children) {
		this.children.addAll(children);
	}

	public void addChild(TreeMetadataElement child) {
		child.setParent(this);
		children.add(child);
	}

	public void addChildAt(TreeMetadataElement child, int index) {
		child.setParent(this);
		children.add(index, child);
	}

	/**
	 * When ref is not a child, the new child is not added and its parent is left unchanged.
	 */
	public void addChildAfter(TreeMetadataElement child, TreeMetadataElement ref) {
		int idx = children.indexOf(ref);
		if (idx >= 0) {
			child.setParent(this);
			children.add(idx + 1, child);
		}
	}

	/**
	 * The old child's parent is cleared and the new one's set only when oldChild is found;
	 * otherwise nothing changes.
	 */
	public void replaceChild(TreeMetadataElement oldChild, TreeMetadataElement newChild) {
		int idx = children.indexOf(oldChild);
		if (idx >= 0) {
			oldChild.setParent(null);
			newChild.setParent(this);
			children.set(idx, newChild);
		}
	}

	public void removeChild(TreeMetadataElement child) {
		if (children.remove(child)) {
			child.setParent(null);
		}
	}

	/**
	 * Loops over the array copy returned by getChildren, so removing from the donor's list inside
	 * the loop is allowed; children keep their order and get this node as parent.
	 */
	public void adoptChildren(TreeMetadataElement element) {
		if (element.hasChildren()) {
			for (final TreeMetadataElement child : element.getChildren()) {
				element.removeChild(child);
				this.addChild(child);
			}
		}
	}

	public boolean isElement() {
		return isElement(this.getType());
	}

	/**
	 * Unwraps list types recursively, so a list of elements counts as an element; a null type
	 * gives false.
	 */
	public static boolean isElement(IMetadataType type) {
		if (type instanceof ElementMetadataType)
			return true;
		if (type instanceof com.garletia.mule.datamapper.ui.graph.ListMetadataType)
			return isElement(((com.garletia.mule.datamapper.ui.graph.ListMetadataType) type).getSimpleType());

		return false;
	}

	public boolean hasChildren() {
		if (isElement(this.type) && !children.isEmpty())
			return true;
		return false;
	}

	public boolean isField() {
		return isField(this.type);
	}

    /**
     * Unlike isElement, a list of elements does not count here.
     */
    public boolean isSimpleElement() {
        return this.type instanceof ElementMetadataType;
    }

    public boolean isListElement() {
		if (this.type instanceof ListMetadataType) {
			return isElement(((ListMetadataType) type).getSimpleType());
		}
		return false;
	}

    public boolean isList() {
		if (this.type instanceof ListMetadataType) {
			return true;
		}
		return false;
	}

	/**
	 * Gives the item type of a list type, or null for any other type.
	 */
	public IMetadataType getListType() {
		if (this.type instanceof ListMetadataType) {
			return ((ListMetadataType) type).getSimpleType();
		}
		return null;
	}

	/**
	 * Mirrors isElement: a simple field type, or a list whose item type is a field type, gives
	 * true.
	 */
	public static boolean isField(IMetadataType type) {
		if (type instanceof SimpleMetadataFieldType)
			return true;
		if (type instanceof com.garletia.mule.datamapper.ui.graph.ListMetadataType)
			return isField(((com.garletia.mule.datamapper.ui.graph.ListMetadataType) type).getSimpleType());

		return false;
	}

	/**
	 * Needs a non-null qname; reverses the escaping applied by setName.
	 */
	public String getName() {
		return QNameUtils.unEscapeName(qname.getLocalPart());
	}

	/**
	 * Keeps the prefix and namespace of the current qname; with no qname yet, the prefix is empty
	 * and QName turns the null namespace into the empty namespace URI.
	 */
	public void setName(String name) {
		QName oldQName = qname;
		String prefix = oldQName != null ? oldQName.getPrefix() : "";
		String namespaceuri = oldQName != null ? oldQName.getNamespaceURI() : null;
		this.qname = new QName(namespaceuri, QNameUtils.escapeName(name), prefix);
	}

	/**
	 * Starts at index 1, so the first child or a non-child gives null; with children [a, b, c],
	 * childBefore(c) returns b.
	 */
	public TreeMetadataElement childBefore(TreeMetadataElement child) {
		for (int i = 1; i < children.size(); i++) {
			if (children.get(i).equals(child)) {
				return children.get(i - 1);
			}
		}
		return null;
	}

	public IMetadataType getType() {
		return type;
	}

	public void setType(IMetadataType type) {
		this.type = type;
	}

	public void setQname(QName qname) {
		this.qname = qname;
	}

	public QName getQname() {
		return qname;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void setDelimiter(ICSVFormatProperties.IDelimiterPolicy delimiter) {
		this.delimiter = delimiter;
	}

	public ICSVFormatProperties.IDelimiterPolicy getDelimiter() {
		return this.delimiter;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public Long getWidth() {
		return width;
	}

    public String getImplementationClass() {
        return implementationClass;
    }

    public void setImplementationClass(String implementationClass) {
        this.implementationClass = implementationClass;
    }
}
