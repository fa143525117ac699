// Stand-in for the runtime host's InitialSpanInfo.
package org.mule.runtime.tracer.api.span.info;

public interface InitialSpanInfo { String getName(); }
