/*
 * System property names and defaults for the debugger; the depth and length defaults are read from
 * system properties once, when the interface is initialized.
 */
package com.garletia.mule.debugger.server;

public interface MuleDebuggerProperties {

    int DEFAULT_PORT = 6666;
    String MULE_DEBUG_PORT = "mule.debug.port";
    String MULE_DEBUG_ENABLE = "mule.debug.enable";
    String MULE_DEBUG_SUSPEND = "mule.debug.suspend";

    String MULE_DEBUG_MAX_DEPTH = "mule.debug.max_depth";
    int DEFAULT_MAX_DEPTH_PROPERTY = Integer.getInteger(MULE_DEBUG_MAX_DEPTH, 1);

    String MULE_DEBUG_MAX_LENGTH = "mule.debug.max_length";
    int DEFAULT_MAX_ARRAY_PROPERTY = Integer.getInteger(MULE_DEBUG_MAX_LENGTH, 100);

    /**
     * 2 * 1024 * 1024 = 2097152.
     */
    long DEFAULT_MULE_DEBUG_MAX_CONSUME_STREAM_SIZE = 2 * 1024 * 1024;
    String MULE_DEBUG_MAX_CONSUME_STREAM_SIZE = "mule.debug.max.consume.stream.size";

}
