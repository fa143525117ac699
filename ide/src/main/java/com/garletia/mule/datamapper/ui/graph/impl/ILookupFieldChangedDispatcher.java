/*
 * A callback for reporting that a lookup field's name, key flag or type has changed. Each method
 * receives the field and its new value.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

public interface ILookupFieldChangedDispatcher {

  void notifyNameChanged(ILookupField lookupField, String newName);

  void notifyKeyChanged(ILookupField lookupField, Boolean newKey);

  void notifyTypeChanged(ILookupField lookupField, IMetadataType newType);

}
