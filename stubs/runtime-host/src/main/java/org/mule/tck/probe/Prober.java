// Stand-in for the host test kit's prober: checks a probe until it is satisfied.
package org.mule.tck.probe;

public interface Prober {

  void check(Probe probe);
}
