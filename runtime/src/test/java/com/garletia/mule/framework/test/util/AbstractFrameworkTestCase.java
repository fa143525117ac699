/*
 * Base for JUnit 4 tests that prints a header with the running method's name before each test and
 * bounds each test with a timeout wrapped by ThreadDumpOnTimeOut. Subclasses adjust the header via
 * getTestHeader and the limit via getTestTimeoutSecs.
 */
package com.garletia.mule.framework.test.util;

import com.garletia.mule.framework.test.util.report.ThreadDumpOnTimeOut;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.DisableOnDebug;
import org.junit.rules.RuleChain;
import org.junit.rules.TestName;
import org.junit.rules.TestRule;
import org.junit.rules.Timeout;

public class AbstractFrameworkTestCase {

    public static final int DEFAULT_TEST_TIMEOUT_SECS = 180;

    @Rule
    public TestName name = new TestName();

    // The thread dump rule wraps the timeout rule
    @Rule
    public final TestRule chain = RuleChain.outerRule(new ThreadDumpOnTimeOut()).around(createTestTimeoutRule());

    @Before
    public final void initializeMuleTest() {
        printTestHeader();
    }

    private void printTestHeader() {
        System.out.println(" => " + getTestHeader());
    }

    protected String getTestHeader() {
        return "Testing: " + name.getMethodName();
    }

    protected TestRule createTestTimeoutRule() {
        // The default 180 becomes 180000 ms.
        int millisecondsTimeout = getTestTimeoutSecs() * 1000;
        // DisableOnDebug drops the limit while the JVM runs under a debugger.
        return new DisableOnDebug(Timeout.millis(millisecondsTimeout));
    }

    public int getTestTimeoutSecs() {
        return DEFAULT_TEST_TIMEOUT_SECS;
    }

}
