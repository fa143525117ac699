/*
 * Checks a Probe; how long it waits and how it fails depend on the implementation.
 */
package com.garletia.mule.framework.test.util.probe;

public interface Prober {

    void check(Probe probe);

}
