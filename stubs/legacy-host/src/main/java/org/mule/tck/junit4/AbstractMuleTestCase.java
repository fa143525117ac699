// Stand-in for the older-generation host's org.mule.tck.junit4.AbstractMuleTestCase: called members only.
package org.mule.tck.junit4;

/** Base of the host's JUnit 4 test cases. */
public abstract class AbstractMuleTestCase {
}
