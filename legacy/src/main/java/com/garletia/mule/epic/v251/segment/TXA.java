package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * HL7 v2.5.1 TXA segment of the Epic model: the standard segment, found by the custom model class
 * factory under this package.
 */
public class TXA extends ca.uhn.hl7v2.model.v251.segment.TXA {

    public TXA(Group parent, ModelClassFactory factory) {
        // The fields are those declared by the v2.5.1 superclass.
        super(parent, factory);
    }
}
