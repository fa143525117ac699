/*
 * A FileSelector that also reports the XML Schema global element the user chose.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import org.apache.xmlbeans.SchemaGlobalElement;

public interface XMLFileSelector extends FileSelector {
	
	SchemaGlobalElement getSelectedElement();

}
