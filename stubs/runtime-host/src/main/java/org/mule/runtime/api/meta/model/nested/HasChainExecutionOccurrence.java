// Stand-in for the runtime host type org.mule.runtime.api.meta.model.nested.HasChainExecutionOccurrence: called members only.
package org.mule.runtime.api.meta.model.nested;

public interface HasChainExecutionOccurrence {
  ChainExecutionOccurrence getChainExecutionOccurrence();
}
