package com.garletia.mule.framework.test.util.report;

import com.garletia.mule.framework.test.util.probe.ThreadDumper;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.junit.runners.model.TestTimedOutException;

/**
 * Logs a dump of every thread when the test it wraps times out, then lets the timeout fail the test.
 */
public class ThreadDumpOnTimeOut implements TestRule {

  @Override
  public Statement apply(Statement base, Description description) {
    return new Statement() {

      @Override
      public void evaluate() throws Throwable {
        try {
          base.evaluate();
        } catch (TestTimedOutException e) {
          ThreadDumper.logThreadDump();
          throw e;
        }
      }
    };
  }
}
