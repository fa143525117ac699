package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.ObjectFieldDefinition;

/**
 * Generic interface to give support to evaluate scripts and extract values as the result
 */
public interface ScriptEvaluator {

	/**
     * Execute the script thru some expression evaluator and return the result.
     * @param script the script to be executed.
     * @return the result that must be an {@link ObjectFieldDefinition}
     */
    ObjectFieldDefinition eval(String script);
}
