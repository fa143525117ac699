// Stand-in for the runtime host's SplittingStrategy.
package org.mule.runtime.core.internal.routing.split;

public interface SplittingStrategy<I, O> { O split(I input); }
