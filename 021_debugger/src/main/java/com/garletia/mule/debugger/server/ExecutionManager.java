/*
 * Step, resume and run-to-location controls that DebuggerManagerImpl keeps for each stacked
 * session.
 */
package com.garletia.mule.debugger.server;

public interface ExecutionManager {

    void stepIn();

    void resume();

    void nextStep();

    void runToLocation(String location);
}
