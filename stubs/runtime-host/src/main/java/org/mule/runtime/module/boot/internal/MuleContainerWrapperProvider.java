// Stand-in for the runtime host's wrapper lookup: one wrapper per process.
package org.mule.runtime.module.boot.internal;

public class MuleContainerWrapperProvider {

  private static final DefaultMuleContainerWrapper WRAPPER = new DefaultMuleContainerWrapper();

  public static MuleContainerWrapper getMuleContainerWrapper() {
    return WRAPPER;
  }

  private MuleContainerWrapperProvider() {}
}
