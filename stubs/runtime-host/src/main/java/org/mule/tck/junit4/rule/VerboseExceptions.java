// Stand-in for the host test kit rule that turns verbose exceptions on or off for a test (the system property
// MuleException.isVerboseExceptions() reads) and restores the former setting afterwards.
package org.mule.tck.junit4.rule;

public class VerboseExceptions extends SystemProperty {

  public VerboseExceptions(boolean verbose) {
    super("mule.verbose.exceptions", Boolean.toString(verbose));
  }
}
