// Stand-in for org.aldetec.graph.runtime.IThreadManager (the ETL engine): runs the threads of graph nodes.
package org.aldetec.graph.runtime;

public interface IThreadManager {
    void executeNode(Runnable node);
    void releaseNodeThreads(int nodeThreadsToRelease);
}
