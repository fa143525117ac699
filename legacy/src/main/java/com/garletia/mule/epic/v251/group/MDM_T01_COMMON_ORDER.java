package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Group MDM_T01_COMMON_ORDER of the Epic model: the standard v2.5.1 group MDM_T01_COMMON_ORDER under this model's name.
 */
public class MDM_T01_COMMON_ORDER extends ca.uhn.hl7v2.model.v251.group.MDM_T01_COMMON_ORDER {

    public MDM_T01_COMMON_ORDER(Group parent, ModelClassFactory factory) {
        // The group's structure is entirely that of the v2.5.1 superclass.
        super(parent, factory);
    }
}
