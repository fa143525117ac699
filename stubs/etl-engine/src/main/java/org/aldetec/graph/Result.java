// Stand-in for org.aldetec.graph.Result (the ETL engine): the outcome of a graph run.
package org.aldetec.graph;

public enum Result {
    N_A, READY, RUNNING, FINISHED_OK, ERROR, ABORTED
}
