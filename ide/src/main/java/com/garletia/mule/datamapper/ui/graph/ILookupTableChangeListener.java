/*
 * Receives callbacks for edits to an ILookupTable: a field added or removed, the table renamed, or
 * a field's name, key flag or type changed. The name and type callbacks pass the old value.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface ILookupTableChangeListener {

  public void onFieldAdded(ILookupTable table, ILookupField lookupField);

  public void onFieldRemoved(ILookupTable table, ILookupField lookupField);

  public void onNameChanged(ILookupTable table, String oldName);

  public void onFieldNameChanged(ILookupTable table, ILookupField keyField, String oldName);

  /**
   * The key flag arrives as a boxed Boolean, so it can be null, unlike the primitive boolean used
   * by ILookupField.setKey.
   */
  public void onFieldKeyChanged(ILookupTable table, ILookupField keyField, Boolean key);

  public void onFieldTypeChanged(ILookupTable table, ILookupField keyField, IMetadataType oldType);

}
