// Stand-in for the runtime host's GracefulShutdownParticipantRegistry.
package org.mule.runtime.core.api.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
/** Holds the participants that a graceful shutdown waits for. */
public class GracefulShutdownParticipantRegistry {
  private final List<GracefulShutdownParticipant> participants = new CopyOnWriteArrayList<>();
  public void register(GracefulShutdownParticipant participant) { participants.add(participant); }
  public void unregister(GracefulShutdownParticipant participant) { participants.remove(participant); }
  public List<GracefulShutdownParticipant> getParticipants() { return participants; }
  /** Lets each participant drain within what is left of the timeout. */
  public void awaitDrain(long timeoutMillis) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    for (GracefulShutdownParticipant p : participants) {
      p.awaitDrain(Math.max(0, deadline - System.currentTimeMillis()));
    }
  }
}
