/*
 * Holds shared debugger constants; MEDIA_TYPE_NAME is a caret-prefixed name string.
 */
package com.garletia.mule.debugger.util;

public class DebuggerConstants {

  private DebuggerConstants() {}

  public static final String MEDIA_TYPE_NAME = "^mediaType";
}
