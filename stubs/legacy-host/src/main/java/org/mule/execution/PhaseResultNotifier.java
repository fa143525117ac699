// Stand-in for the older-generation host's org.mule.execution.PhaseResultNotifier: called members only.
package org.mule.execution;

public interface PhaseResultNotifier {
    void phaseSuccessfully();
    void phaseFailure(Exception reason);
    void phaseConsumedMessage();
}
