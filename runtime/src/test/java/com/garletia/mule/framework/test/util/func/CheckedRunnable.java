/*
 * Lets a lambda that throws checked exceptions act as a Runnable; run rethrows any Throwable,
 * Errors included, wrapped in RuntimeException.
 */
package com.garletia.mule.framework.test.util.func;

@FunctionalInterface
public interface CheckedRunnable extends Runnable {

    @Override
    default public void run() {
        try {
            runChecked();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    void runChecked() throws Exception;
}
