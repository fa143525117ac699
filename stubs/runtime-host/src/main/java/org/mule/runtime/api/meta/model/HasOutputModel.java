// Stand-in for the runtime host type org.mule.runtime.api.meta.model.HasOutputModel: called members only.
package org.mule.runtime.api.meta.model;

public interface HasOutputModel {
  OutputModel getOutput();
}
