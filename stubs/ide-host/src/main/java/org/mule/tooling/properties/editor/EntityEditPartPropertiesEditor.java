// Stand-in for org.mule.tooling.properties.editor.EntityEditPartPropertiesEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.editor;

public class EntityEditPartPropertiesEditor {
}
