/*
 * A condition: isSatisfied tests it; describeFailure gives text when it fails.
 */
package com.garletia.mule.framework.test.util.probe;

public interface Probe {

    boolean isSatisfied();

    String describeFailure();

}
