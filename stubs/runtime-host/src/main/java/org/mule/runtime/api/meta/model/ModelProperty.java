// Stand-in for the runtime host type org.mule.runtime.api.meta.model.ModelProperty: called members only.
package org.mule.runtime.api.meta.model;

public interface ModelProperty {
  String getName();
}
