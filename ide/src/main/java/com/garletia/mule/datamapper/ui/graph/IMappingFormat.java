/*
 * Identifies one mapping format by label, id and SWT icon, and gives access to the
 * IMappingFormatFactory that creates its supporting objects.
 */
package com.garletia.mule.datamapper.ui.graph;

import org.eclipse.swt.graphics.Image;

public interface IMappingFormat {

  String getLabel();

  String getId();

  Image getIcon();

  IMappingFormatFactory getFactory();

}
