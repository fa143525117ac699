// Stand-in for org.aldetec.ctl.extensions.TLFunctionDescriptor (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl.extensions;

public class TLFunctionDescriptor {
  public java.lang.String getDescription() { return null; }
  public org.aldetec.ctl.data.TLType[] getFormalParameters() { return null; }
  public org.aldetec.ctl.extensions.TLFunctionDescriptor.Library getLibrary() { return null; }
  public java.lang.String getName() { return null; }
  public org.aldetec.ctl.data.TLType getReturnType() { return null; }
  public boolean isDeprecated() { return false; }
  public static class Library {
    public java.lang.String getName() { return null; }
  }
}
