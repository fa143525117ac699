// Stand-in for the runtime host's ComponentTracer.
package org.mule.runtime.tracer.api.component;

public interface ComponentTracer<T> {}
