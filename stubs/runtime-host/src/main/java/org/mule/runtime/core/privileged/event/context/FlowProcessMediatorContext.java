// Stand-in for the runtime host type org.mule.runtime.core.privileged.event.context.FlowProcessMediatorContext: called members only.
package org.mule.runtime.core.privileged.event.context;

public interface FlowProcessMediatorContext {}
