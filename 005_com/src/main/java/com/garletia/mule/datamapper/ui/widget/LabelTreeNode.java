// generated-own
package com.garletia.mule.datamapper.ui.widget;

public class LabelTreeNode extends org.eclipse.jface.viewers.TreeNode {
  public LabelTreeNode() { }
  public LabelTreeNode(java.lang.String p0, java.lang.String p1, java.lang.Object p2) { }
  public LabelTreeNode(org.aldetec.ctl.extensions.TLFunctionDescriptor p0, java.lang.String p1, java.lang.Object p2) { }
  public org.eclipse.swt.graphics.Image getIcon() { return null; }
  public com.tordarel.gui.model.primitive.ExString getLabel() { return null; }
  public java.lang.Object setChildren(org.eclipse.jface.viewers.TreeNode[] p0) { return null; }
  public java.lang.Object setParent(com.garletia.mule.datamapper.ui.widget.LabelTreeNode p0) { return null; }
}
