/*
 * A script with a read-only ScriptType and editable code; only the code has a setter.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IScript {

  String TRANSFORM_CLASS = "transformClass";

  public ScriptType getType();

  public String getCode();

  public void setCode(String transformationCode);

}
