// Stand-in for the older-generation host's org.mule.tck.junit4.AbstractMuleTestCase: called members only.
package org.mule.tck.junit4;

/** Base of the first commit's test cases. */
public abstract class AbstractMuleTestCase {
}
