/*
 * Base holder pairing an optional order with a raw list of message processor names; subclasses
 * differ only in the constructor arguments they pass.
 */
package com.garletia.module.policies;

import java.util.List;

/**
 * Policy definition elements
 *
 */
public abstract class AbstractPolicyElement {


    private Integer order;
    private List messageProcessorList;

    AbstractPolicyElement(Integer order, List messageProcessorList)
    {
        this.order = order;
        this.messageProcessorList = messageProcessorList;
    }

    public Integer getOrder()
    {
        return order;
    }

    public List<String> getMessageProcessorList()
    {
        return messageProcessorList;
    }
}
