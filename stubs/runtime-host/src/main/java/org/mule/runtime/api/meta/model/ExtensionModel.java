// Stand-in for the runtime host type org.mule.runtime.api.meta.model.ExtensionModel: called members only.
package org.mule.runtime.api.meta.model;

public interface ExtensionModel {
  String getName();
  String getVersion();
  String getVendor();
}
