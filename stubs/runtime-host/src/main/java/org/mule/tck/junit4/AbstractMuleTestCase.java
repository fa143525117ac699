// Stand-in for the host test kit base test class.
package org.mule.tck.junit4;

public abstract class AbstractMuleTestCase {
}
