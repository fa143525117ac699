// Stand-in for org.mule.tooling.properties.editor.IPropertiesTitle (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.editor;

public interface IPropertiesTitle {
  void setDescription(java.lang.String description);
  void setImage(org.eclipse.swt.graphics.Image image);
  void setTitleMessage(java.lang.String message);
}
