// Stand-in for org.aldetec.ctl.extensions.TLFunctionPluginRepository (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl.extensions;

public class TLFunctionPluginRepository {
  public static java.util.Map<java.lang.String,java.util.List<org.aldetec.ctl.extensions.TLFunctionDescriptor>> getAllFunctions() { return new java.util.HashMap<>(); }
}
