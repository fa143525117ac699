// Stand-in for the runtime host type org.mule.runtime.api.meta.model.ConnectableComponentModel: called members only.
package org.mule.runtime.api.meta.model;

public interface ConnectableComponentModel extends ComponentModel {
  boolean supportsStreaming();
  boolean requiresConnection();
}
