package com.garletia.mule.test.cache;

import org.mule.functional.junit4.MuleArtifactFunctionalTestCase;

/**
 * Cache tests
 *
 */
public class AbstractCacheFunctionalTestCase extends MuleArtifactFunctionalTestCase {

}
