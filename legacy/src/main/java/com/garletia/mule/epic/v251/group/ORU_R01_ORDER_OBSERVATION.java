package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Group ORU_R01_ORDER_OBSERVATION of the Epic model: the standard v2.5.1 group ORU_R01_ORDER_OBSERVATION under this model's name.
 */
public class ORU_R01_ORDER_OBSERVATION extends ca.uhn.hl7v2.model.v251.group.ORU_R01_ORDER_OBSERVATION {

    public ORU_R01_ORDER_OBSERVATION(Group parent, ModelClassFactory factory) {
        // The group's structure is entirely that of the v2.5.1 superclass.
        super(parent, factory);
    }
}
