/*
 * Gives a format a read-write encoding held as an IEncodingModel.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.editor.properties.IEncodingModel;

public interface IEncodingPropertyAware {

	public IEncodingModel getEncoding();

	public void setEncoding(IEncodingModel encoding) ;
}
