// Stand-in for the runtime host type org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence: called members only.
package org.mule.runtime.api.meta.model.nested;

public enum ChainExecutionOccurrence { ONCE, ONCE_OR_NONE, MULTIPLE_OR_NONE, AT_LEAST_ONCE, UNKNOWN }
