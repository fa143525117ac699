package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Group ORR_O02_ORDER of the Epic model: the standard v2.5.1 group ORR_O02_ORDER under this model's name.
 */
public class ORR_O02_ORDER extends ca.uhn.hl7v2.model.v251.group.ORR_O02_ORDER {

    public ORR_O02_ORDER(Group parent, ModelClassFactory factory) {
        // The group's structure is entirely that of the v2.5.1 superclass.
        super(parent, factory);
    }
}
