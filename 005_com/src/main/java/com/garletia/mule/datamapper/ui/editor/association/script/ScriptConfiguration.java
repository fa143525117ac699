// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script;

public class ScriptConfiguration extends org.eclipse.jface.text.source.SourceViewerConfiguration {
  public ScriptConfiguration() { }
  public ScriptConfiguration(org.mule.tooling.utils.eventbus.EventBus p0, org.eclipse.jface.text.source.projection.ProjectionAnnotationModel p1) { }
}
