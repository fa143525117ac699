// Stand-in for org.aldetec.graph.runtime.WatchDog (the ETL engine): runs one graph to its end and reports
// the result; the thread manager gives it the thread.
package org.aldetec.graph.runtime;

import java.util.concurrent.Callable;

import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;

public class WatchDog implements Callable<Result> {
    private final TransformationGraph graph;
    private final GraphRuntimeContext context;
    private IThreadManager threadManager;
    private volatile Result status = Result.N_A;
    private Throwable causeException;

    public WatchDog(TransformationGraph graph, GraphRuntimeContext context) {
        this.graph = graph;
        this.context = context;
    }

    public void setThreadManager(IThreadManager threadManager) { this.threadManager = threadManager; }

    public void init() { status = Result.READY; }

    @Override
    public Result call() {
        status = Result.RUNNING;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        if (context != null && context.getClassLoader() != null) thread.setContextClassLoader(context.getClassLoader());
        try {
            graph.run();
            status = Result.FINISHED_OK;
        } catch (Throwable e) {
            causeException = e;
            status = Result.ERROR;
        } finally {
            thread.setContextClassLoader(previous);
        }
        return status;
    }

    public Result getStatus() { return status; }

    public Throwable getCauseException() { return causeException; }
}
