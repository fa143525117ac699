package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Group MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED of the Epic model: the standard v2.5.1 group MDM_T02_OBSERVATION under this model's name.
 */
public class MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED extends ca.uhn.hl7v2.model.v251.group.MDM_T02_OBSERVATION {

    public MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED(Group parent, ModelClassFactory factory) {
        // The class name differs from its superclass, but the group's structure is entirely the
        // superclass's.
        super(parent, factory);
    }
}
