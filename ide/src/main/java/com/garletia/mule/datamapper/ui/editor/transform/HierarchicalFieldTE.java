/*
 * A FieldTE that also carries the XPath it was built for and a back-reference to the
 * HierarchicalFieldTELink holding it. The link sets that reference in its addChild, so getParent
 * returns null until the field has been added to a link.
 */
package com.garletia.mule.datamapper.ui.editor.transform;

import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

public class HierarchicalFieldTE extends FieldTE
{

	private HierarchicalFieldTELink parent;
	private XPath path;

	public HierarchicalFieldTE(XPath path, FieldMetadata field, PortTE parent, TransformMappingModelTE model)
	{
		super(field, parent, model);
		this.path = path;
	}

	public void setParent(HierarchicalFieldTELink parent)
	{
		this.parent = parent;
	}

	public HierarchicalFieldTELink getParent()
	{
		return parent;
	}

	public XPath getPath()
	{
		return path;
	}

}
