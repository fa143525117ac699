// generated
// Stand-in for org.mule.tooling.properties.editor.IPropertiesTitle (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.editor;

public interface IPropertiesTitle {
  default java.lang.Object setTitleMessage(java.lang.Object p0) { return null; }
}
