/*
 * A tree node keyed by an XPath whose children are other links or HierarchicalFieldTE fields. Each
 * addChild points the child's parent at this link before storing it, and a child already present
 * by equals is ignored, so no duplicates appear.
 */
package com.garletia.mule.datamapper.ui.editor.transform;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchicalFieldTELink
{
	/**
	 * Typed Object because setParent accepts any value, though addChild only ever stores a
	 * HierarchicalFieldTELink here.
	 */
	private Object parent;
	private XPath path;
	private List<Object> children = new ArrayList<Object>();

	public HierarchicalFieldTELink(XPath path)
	{
		this.path = path;
	}

	public void addChild(HierarchicalFieldTELink child)
	{
		if (!children.contains(child))
		{
			child.setParent(this);
			children.add(child);
		}
	}

	public void addChild(HierarchicalFieldTE child)
	{
		if (!children.contains(child))
		{
			child.setParent(this);
			children.add(child);
		}
	}

	public List<Object> getChildren()
	{
		// Read-only view, so children can only be added through addChild, which keeps each child's
		// parent in step.
		return Collections.unmodifiableList(children);
	}

	public Object getParent()
	{
		return parent;
	}

	public void setParent(Object parent)
	{
		this.parent = parent;
	}

	public XPath getPath()
	{
		return path;
	}
}
