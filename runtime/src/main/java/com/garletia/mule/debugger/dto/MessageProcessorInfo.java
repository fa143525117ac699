/*
 * Serializable description of a message processor: class name, path, an optional identifier and
 * its fields. The three-argument constructor delegates to the four-argument one with a null
 * identifier; only className can be changed after construction.
 */
package com.garletia.mule.debugger.dto;

import java.io.Serializable;
import java.util.List;

public class MessageProcessorInfo implements Serializable {
    public static final String SYNTHETIC_OPERATION_ROOT = "SYNTHETIC_OPERATION_ROOT";
    public static final String SYNTHETIC_OPERATION_ERROR_ROOT = "SYNTHETIC_OPERATION_ERROR_ROOT";
    private static final long serialVersionUID = -8839509787087664738L;
    private String className;
    private String path;
    private String identifier;
    /**
     * Stored as given; getFields returns the same list, not a copy.
     */
    private List<ObjectFieldDefinition> fields;

    /**
     * @Deprecated, moved to {@link #MessageProcessorInfo(String, String, List, String)}
     */
    @Deprecated
    public MessageProcessorInfo(String className, String path, List<ObjectFieldDefinition> fields) {
        // Objects built this way report a null identifier.
        this(className, path, fields, null);
    }

    public MessageProcessorInfo(String className, String path, List<ObjectFieldDefinition> fields, String identifier) {
        this.className = className;
        this.path = path;
        this.fields = fields;
        this.identifier = identifier;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<ObjectFieldDefinition> getFields() {
        return fields;
    }

    public String getPath() {
        return path;
    }

    /**
     * Null when the deprecated constructor was used.
     */
    public String getIdentifier() {
        return identifier;
    }
}
