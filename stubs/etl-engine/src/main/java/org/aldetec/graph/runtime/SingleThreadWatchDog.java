// Stand-in for org.aldetec.graph.runtime.SingleThreadWatchDog (the ETL engine): a WatchDog run on the
// caller's own thread.
package org.aldetec.graph.runtime;

import org.aldetec.graph.TransformationGraph;

public class SingleThreadWatchDog extends WatchDog {
    public SingleThreadWatchDog(TransformationGraph graph, GraphRuntimeContext context) {
        super(graph, context);
    }
}
