/*
 * Mutable, serializable snapshot of a message as the debugger reports it: application name,
 * processor info, an identifier and a list of field definitions. An instance starts empty and is
 * filled through the setters and addDefinition in any order, and no field is required. Equality
 * and hashing cover all four fields, with the definitions compared in insertion order.
 */
package com.garletia.mule.debugger.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MuleMessageInfo implements Serializable
{

    private static final long serialVersionUID = -7337034373228131775L;
    private MessageProcessorInfo messageProcessorInfo;
    private String appName;
    /**
     * Created once in the constructor and final, so it is never null; only its contents change.
     */
    private final List<ObjectFieldDefinition> definitions;
    private MuleMessageInfoId muleMessageInfoId;

    public MuleMessageInfo()
    {
        this.definitions = new ArrayList<>();
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public void addDefinition(ObjectFieldDefinition def)
    {
        this.definitions.add(def);
    }

    /**
     * Returns the live list, so changes made through it show up in this object and in its equals
     * and hashCode.
     */
    public List<ObjectFieldDefinition> getDefinitions()
    {
        return this.definitions;
    }

    public MessageProcessorInfo getMessageProcessorInfo()
    {
        return messageProcessorInfo;
    }

    public void setMessageProcessorInfo(MessageProcessorInfo messageProcessorInfo)
    {
        this.messageProcessorInfo = messageProcessorInfo;
    }

    public MuleMessageInfoId getMuleMessageInfoId()
    {
        return muleMessageInfoId;
    }

    public void setMuleMessageInfoId(MuleMessageInfoId muleMessageInfoId)
    {
        this.muleMessageInfoId = muleMessageInfoId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MuleMessageInfo that = (MuleMessageInfo) o;
        return Objects.equals(messageProcessorInfo, that.messageProcessorInfo) &&
               Objects.equals(appName, that.appName) &&
               Objects.equals(definitions, that.definitions) &&
               Objects.equals(muleMessageInfoId, that.muleMessageInfoId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(messageProcessorInfo, appName, definitions, muleMessageInfoId);
    }
}
