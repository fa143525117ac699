package com.garletia.mule.debugger.properties;

/**
 * Contains all the properties available for configuration of the Debugger.
 */
public final class MuleDebuggerProperties {

    /**
     * Private constructor that always throws, so the class holds constants only and even
     * reflective instantiation fails.
     */
    private MuleDebuggerProperties() {
        throw new IllegalStateException("Not meant to be instanciated");
    }

    /**
     * Used when no port is configured under MULE_DEBUG_PORT.
     */
    public static final int DEFAULT_PORT = 6666;

    /**
     * The key of the property used to configure the Port for the debugger.
     */
    public static final String MULE_DEBUG_PORT = "mule.debug.port";

    /**
     * The boolean property key which defines whether the debugger should be initialised for local or not.
     */
    public static final String MULE_DEBUG_ENABLE = "mule.debug.enable";

    /**
     * The boolean property key which defines whether the debugger should be suspended on startup or not.
     */
    public static final String MULE_DEBUG_SUSPEND = "mule.debug.suspend";

    /**
     * The maximum depth which a value can be deployed.
     */
    public static final String MULE_DEBUG_MAX_DEPTH = "mule.debug.max_depth";

    /**
     * The default maximum depth define in case no custom maximum is provided.
     */
    public static final int DEFAULT_MAX_DEPTH_PROPERTY = Integer.getInteger(MULE_DEBUG_MAX_DEPTH, 1);

    /**
     * The maximum elements that can be sent of an array. If an array has more elements then only the amount defined
     * by this property will be sent.
     */
    public static final String MULE_DEBUG_MAX_LENGTH = "mule.debug.max_length";

    /**
     * The default maximum array elements define in case no custom maximum is provided.
     */
    public static final int DEFAULT_MAX_ARRAY_PROPERTY = Integer.getInteger(MULE_DEBUG_MAX_LENGTH, 100);

    /**
     * The size of the maximum data stored in memory extracting information from a stream.
     */
    public static final long DEFAULT_MULE_DEBUG_MAX_CONSUME_STREAM_SIZE = 2 * 1024 * 1024;
    /**
     * Key for the stream limit; the default above is 2 * 1024 * 1024 = 2097152 bytes.
     */
    public static final String MULE_DEBUG_MAX_CONSUME_STREAM_SIZE = "mule.debug.max.consume.stream.size";
}
