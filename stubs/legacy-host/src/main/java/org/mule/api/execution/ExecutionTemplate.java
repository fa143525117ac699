// Stand-in for the older-generation host's org.mule.api.execution.ExecutionTemplate: called members only.
package org.mule.api.execution;

public interface ExecutionTemplate<T> {
    T execute(ExecutionCallback<T> callback) throws Exception;
}
