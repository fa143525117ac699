// generated
// Stand-in for org.mule.common.Result (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common;

public class Result<T> {
  public static java.lang.Object Status;
  public boolean get() { return false; }
  public java.lang.Object getStatus() { return null; }
}
