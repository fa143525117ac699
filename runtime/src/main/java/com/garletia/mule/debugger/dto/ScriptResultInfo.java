package com.garletia.mule.debugger.dto;

import java.io.Serializable;

/**
 * Result of a script evaluated against the message stopped at a breakpoint.
 */
public class ScriptResultInfo implements Serializable {

  private static final long serialVersionUID = -4415826432946474880L;

  private final MuleMessageInfo muleMessageInfo;
  private final ObjectFieldDefinition result;
  private final String resultClassName;
  /**
   * The typed value is held as a String next to its mimeType, not as a TypedValue.
   */
  private final String typedValue;
  private final String mimeType;

  /**
   * Every value is stored as given and none is checked, so any getter may return null.
   */
  public ScriptResultInfo(MuleMessageInfo muleMessageInfo, ObjectFieldDefinition result, String resultClassName,
                          String typedValue, String mimeType) {
    this.muleMessageInfo = muleMessageInfo;
    this.result = result;
    this.resultClassName = resultClassName;
    this.typedValue = typedValue;
    this.mimeType = mimeType;
  }

  public MuleMessageInfo getMuleMessageInfo() {
    return muleMessageInfo;
  }

  public ObjectFieldDefinition getResult() {
    return result;
  }

  public String getResultClassName() {
    return resultClassName;
  }

  public String getTypedValue() {
    return typedValue;
  }

  public String getMimeType() {
    return mimeType;
  }
}
