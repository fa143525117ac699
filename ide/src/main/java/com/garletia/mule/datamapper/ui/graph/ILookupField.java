/*
 * A mutable lookup field made of a name, a key flag and an IMetadataType, each with its own getter
 * and setter.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface ILookupField {

  public String getName();

  public void setName(String name);

  public boolean isKey();

  public void setKey(boolean key);

  public IMetadataType getType();

  public void setType(IMetadataType type);


}
