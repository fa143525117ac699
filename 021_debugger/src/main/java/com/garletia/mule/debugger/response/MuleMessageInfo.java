/*
 * Mutable holder for what the debugger reports about a message: application name, correlation id,
 * the processor it is at, and a list of field definitions. Setters and addDefinition fill it in,
 * and getters hand the same objects back.
 */
package com.garletia.mule.debugger.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MuleMessageInfo implements Serializable {

    private static final long serialVersionUID = -7337034373228131775L;
    private MessageProcessorInfo messageProcessorInfo;
    private String appName;
    /**
     * Starts empty so addDefinition works right after construction; getDefinitions returns this
     * live list, not a copy.
     */
    private List<ObjectFieldDefinition> definitions = new ArrayList<>();
    private String correlationId;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void addDefinition(ObjectFieldDefinition def) {
        definitions.add(def);
    }

    public List<ObjectFieldDefinition> getDefinitions() {
        return definitions;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public MessageProcessorInfo getMessageProcessorInfo() {
        return this.messageProcessorInfo;
    }

    public void setMessageProcessorInfo(MessageProcessorInfo messageProcessorInfo) {
        this.messageProcessorInfo = messageProcessorInfo;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
}
