package com.garletia.mule.debugger.request;

/**
 * Enum containing the current set of operations the debugger listens for.
 */
public enum DebugOperation {

    /**
     * Adds a new breakpoint, parameter {@link com.garletia.mule.debugger.dto.BreakpointData}
     */
    ADD_BP,
    /**
     * Enables/Disables breakpoints on exceptions, parameter {@code boolean}
     */
    EXCEPTION_BP,
    /**
     * Reports an error, parameter {@link Exception}
     */
    ERROR,
    /**
     * Executes a script, parameter {@link String}
     */
    EXECUTE_SCRIPT,
    /**
     * Exits the debugger, parameter {@code void}
     */
    EXIT,
    /**
     * Loads the content of an inner field, parameter {@link com.garletia.mule.debugger.dto.FieldPath}
     */
    LOAD_INNER_FIELDS,
    /**
     * Jumps to the next step, parameter {@link com.garletia.mule.debugger.dto.MuleMessageInfoId}
     */
    NEXT_STEP,
    /**
     * Pauses the given messages, parameter list of {@link com.garletia.mule.debugger.dto.MuleMessageInfoId}
     */
    PAUSE,
    /**
     * Removes an existing breakpoint, parameter {@link com.garletia.mule.debugger.dto.BreakpointData}
     */
    REMOVE_BP,
    /**
     * Resumes the execution of a message, parameter {@link com.garletia.mule.debugger.dto.MuleMessageInfoId}
     */
    RESUME,
    /**
     * Runs to a given Message Processor, parameter {@link RunToProcessorDebuggerRequest}
     */
    RUN_TO,
    /**
     * Start, stop or tell a scheduler to execute its triggerer, parameter {@link SchedulerRequest}
     */
    SCHEDULER,
    /**
     * Updates the content of a field, parameter {@link UpdateFieldRequest}
     */
    UDPATE_FIELDS
}
