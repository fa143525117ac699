/*
 * Contract for opening, saving and closing a data mapping flow in an editor.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

public interface IDataMapperEditor {
	
	void open(IDataMapperFlow flow);
	
	void save();
	
	void close();
	
}
