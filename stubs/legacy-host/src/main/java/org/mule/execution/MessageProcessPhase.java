// Stand-in for the older-generation host's org.mule.execution.MessageProcessPhase: called members only.
package org.mule.execution;

public interface MessageProcessPhase<Template extends MessageProcessTemplate> {
    boolean supportsTemplate(MessageProcessTemplate messageProcessTemplate);
    void runPhase(Template messageProcessTemplate, MessageProcessContext messageProcessContext, PhaseResultNotifier phaseResultNotifier);
}
