// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script;

public class ScriptEditor extends org.eclipse.swt.widgets.Control {
  public ScriptEditor() { }
  public ScriptEditor(org.eclipse.swt.widgets.Composite p0, int p1, org.mule.tooling.utils.eventbus.EventBus p2, org.eclipse.gef.commands.CommandStack p3) { }
  public java.lang.Object setLayoutData(org.eclipse.swt.layout.GridData p0) { return null; }
}
