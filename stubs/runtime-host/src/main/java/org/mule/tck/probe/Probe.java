// Stand-in for the host test kit condition that a prober polls.
package org.mule.tck.probe;

public interface Probe {

  boolean isSatisfied();

  String describeFailure();
}
