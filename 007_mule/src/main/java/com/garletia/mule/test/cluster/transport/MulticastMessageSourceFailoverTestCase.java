/*
 * Runs the inherited source failover tests unchanged, adding no members of its own.
 */
package com.garletia.mule.test.cluster.transport;

public class MulticastMessageSourceFailoverTestCase extends AbstractSourceFailoverTestCase {

}
