// Stand-in for the older-generation host's org.mule.api.execution.ExecutionCallback: called members only.
package org.mule.api.execution;

public interface ExecutionCallback<T> {
    T process() throws Exception;
}
