// Stand-in for the runtime host type org.mule.runtime.api.meta.model.ComposableModel: called members only.
package org.mule.runtime.api.meta.model;

import java.util.List;
public interface ComposableModel {
  List<?> getNestedComponents();
}
