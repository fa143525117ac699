// Stand-in for the profiling data consumer (no members called).
package org.mule.runtime.api.profiling;

public interface ProfilingDataConsumer<T> {
}
