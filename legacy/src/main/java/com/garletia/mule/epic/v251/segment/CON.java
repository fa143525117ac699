package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * CON: Consent segment (defined from v2.6 on) with no standard v2.5.1 definition. Its fields are not declared: each one read or
 * parsed is kept as it is (Varies).
 */
public class CON extends AbstractSegment {

    public CON(Group parent, ModelClassFactory factory) {
        // No field is added here, so the segment declares no field types.
        super(parent, factory);
    }

    @Override
    protected Type createNewTypeWithoutReflection(int field) {
        return null;
    }
}
