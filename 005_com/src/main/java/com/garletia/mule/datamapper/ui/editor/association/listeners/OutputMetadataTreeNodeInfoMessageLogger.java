// generated-own
package com.garletia.mule.datamapper.ui.editor.association.listeners;

public class OutputMetadataTreeNodeInfoMessageLogger {
  public OutputMetadataTreeNodeInfoMessageLogger() { }
  public OutputMetadataTreeNodeInfoMessageLogger(com.garletia.mule.datamapper.ui.widget.InfoMessage p0, org.mule.tooling.utils.eventbus.EventBus p1) { }
}
