/*
 * Declares three execution controls: resume, advance one step, and run to a location.
 */
package com.garletia.mule.debugger.server;

public interface IExecutionManager {

    void resume();

    void nextStep();

    void runToLocation(String location);
}
