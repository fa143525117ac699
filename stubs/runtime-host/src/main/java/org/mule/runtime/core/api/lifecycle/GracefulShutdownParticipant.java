// Stand-in for the runtime host's GracefulShutdownParticipant.
package org.mule.runtime.core.api.lifecycle;

public interface GracefulShutdownParticipant { void awaitDrain(long timeoutMillis); }
