/*
 * Policy element that stores only processors; its base order is always null.
 */
package com.garletia.module.policies;

import java.util.List;

public class BeforeException extends AbstractPolicyElement {


    public BeforeException(List messageProcessorList)
    {
        super(null, messageProcessorList);
    }

}
