// Stand-in for the runtime host's named object.
package org.mule.runtime.api.meta;

public interface NamedObject {
  String getName();
}
