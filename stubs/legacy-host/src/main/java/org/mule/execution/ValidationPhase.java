// Stand-in for the older-generation host's org.mule.execution.ValidationPhase: called members only.
package org.mule.execution;

/** The host's phase that validates a message before the others. */
public class ValidationPhase implements MessageProcessPhase<MessageProcessTemplate> {
    /**
     * Always declines and only reports success; the host's phase validates the message first.
     */
    public boolean supportsTemplate(MessageProcessTemplate t) { return false; }
    public void runPhase(MessageProcessTemplate t, MessageProcessContext c, PhaseResultNotifier n) { n.phaseSuccessfully(); }
}
