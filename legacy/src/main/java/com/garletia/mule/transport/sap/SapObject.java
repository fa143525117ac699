/*
 * Holds a SAP value (for example a JCo function, an IDoc, a stream or a collection) together with
 * its SapType, plus optional IDoc and XML versions that parsers and the message receiver read.
 */
package com.garletia.mule.transport.sap;

import java.io.InputStream;
import java.util.Collection;

public class SapObject {

  private Object   value;
  private SapType  type;
  /**
   * Null unless set explicitly; neither constructor assigns it.
   */
  private Character idocVersion;
  /**
   * Null unless set; SapMessageReceiver passes it to the function parser factory when writing
   * replies.
   */
  private Integer xmlVersion;

  public SapObject() {
    this(null, null);
  }

  public SapObject(Object value, SapType type) {
    setValue(value);
    setType(type);
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public SapType getType() {
    return type;
  }

  public void setType(SapType type) {
    this.type = type;
  }

  public boolean isStream() {
    return (value instanceof InputStream);
  }

  public boolean isCollectionOfStreams() {
    // Only the value's type is checked, not the type of its elements
    return value instanceof Collection;
  }

  @Override
  public String toString() {
    // Prints the type's string name and the value's class, or "null" when there is no value.
    return String.format("SAP Object [%s] represented by object of class: %s", type,
                         (getValue() != null ? getValue().getClass().getName() : "null"));
  }

  public Character getIdocVersion() {
    return idocVersion;
  }

  public void setIdocVersion(Character idocVersion) {
    this.idocVersion = idocVersion;
  }
  
  public Integer getXmlVersion() {
    return xmlVersion;
  }

  public void setXmlVersion(Integer xmlVersion) {
    this.xmlVersion = xmlVersion;
  }

}
