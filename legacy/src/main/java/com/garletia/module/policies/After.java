/*
 * Policy element keeping both an order and a processor list, stored unchanged.
 */
package com.garletia.module.policies;

import java.util.List;

public class After extends AbstractPolicyElement {
    public After(Integer order, List<String> messageProcessorList)
    {
        super(order, messageProcessorList);
    }
}
