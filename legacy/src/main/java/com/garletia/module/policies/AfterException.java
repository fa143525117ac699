/*
 * Policy element whose order is always null; only processors are kept.
 */
package com.garletia.module.policies;

import java.util.List;

public class AfterException extends AbstractPolicyElement {
    public AfterException(List messageProcessorList)
    {
        super(null, messageProcessorList);
    }
}
