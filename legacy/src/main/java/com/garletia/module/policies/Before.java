/*
 * Policy element storing the given order and message processor list unchanged through the base
 * constructor.
 */
package com.garletia.module.policies;

import java.util.List;

/**
 * Policy definition elements
 *
 */
public class Before extends AbstractPolicyElement {


    public Before(Integer order, List messageProcessorList)
    {
        super(order, messageProcessorList);
    }

}
