// Stand-in for the runtime host's flow: called members only.
package org.mule.runtime.core.api.construct;

public interface Flow {

  String getName();

  org.mule.runtime.core.api.MuleContext getMuleContext();
}
