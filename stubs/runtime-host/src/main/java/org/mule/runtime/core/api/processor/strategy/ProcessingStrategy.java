// Stand-in for the runtime host's ProcessingStrategy.
package org.mule.runtime.core.api.processor.strategy;

public interface ProcessingStrategy {}
