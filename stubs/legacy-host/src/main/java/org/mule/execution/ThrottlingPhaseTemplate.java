// Stand-in for the older-generation host's org.mule.execution.ThrottlingPhaseTemplate: called members only.
package org.mule.execution;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public interface ThrottlingPhaseTemplate extends MessageProcessTemplate {
    MuleEvent getMuleEvent() throws MuleException;
    void discardMessageOnThrottlingExceeded() throws MuleException;
    void setThrottlingPolicyStatistics(long remainingRequestInCurrentPeriod, long maximumRequestCountPerPeriod, long msUntilNextPeriod);
}
