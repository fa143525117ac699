// Stand-in for the older-generation host's org.mule.execution.FlowProcessingPhase: called members only.
package org.mule.execution;

/** The host's phase that runs the flow, after the others. */
public class FlowProcessingPhase implements MessageProcessPhase<MessageProcessTemplate> {
    /**
     * Always declines and only reports success; the host's phase takes flow templates and runs the
     * flow.
     */
    public boolean supportsTemplate(MessageProcessTemplate t) { return false; }
    public void runPhase(MessageProcessTemplate t, MessageProcessContext c, PhaseResultNotifier n) { n.phaseSuccessfully(); }
}
