/*
 * Names the kinds of processor path: processors, subprocessors, es or unknown.
 */
package com.garletia.mule.debugger.commons;

public enum MessageProcessorPathType
{
    processors, subprocessors, es, unknown
}
