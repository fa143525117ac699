// Stand-in for the runtime host type org.mule.runtime.core.privileged.event.MuleSession: called members only.
package org.mule.runtime.core.privileged.event;

public interface MuleSession extends java.io.Serializable {}
