package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.segment.IN1;
import com.garletia.mule.epic.v251.segment.IN2;
import com.garletia.mule.epic.v251.segment.ZIN;

/**
 * <p>Represents a ADT_A06_G3O group structure (a Group object).
 * This is a group containing fields: </p>
 * <ul>
		 * <li>0: IN1 <b>optional </b> </li>
		 * <li>1: IN2 <b>optional </b> </li>
		 * <li>2: ZIN <b>optional </b> </li>
 * </ul>
 */
public class ADT_A06_G3O extends AbstractGroup {

	/** 
	 * Creates a new ADT_A06_G3O group
	 */
	public ADT_A06_G3O(Group parent, ModelClassFactory factory) {
	   super(parent, factory);
	   init(factory);
	}

	private void init(ModelClassFactory factory) {
	  try {
			// The order of these add calls is the order in which segments are matched. The first
			// flag false makes each member optional. The second flag false allows at most one
			// repetition.
			this.add(IN1.class, false, false, false);
			this.add(IN2.class, false, false, false);
			this.add(ZIN.class, false, false, false);
	  } catch(HL7Exception e) {
		// The failure is only logged, so the constructor still returns a group that may lack the
		// members after the failing add.
		log.error("Unexpected error creating ADT_A06_G3O - this is probably a bug in the source code generator.", e);
	  }
	}

    /** 
     * {@inheritDoc}
     */
    public String getVersion() {
        // This is the version the group reports. Keep it the same as the segment classes it holds.
        return "2.5.1";
    }


	
	/**
	 * Returns IN1 ()
	 */
	public IN1 getIN1() { 
        // The lookup is by the name registered in init. The name and the class must agree.
        IN1 retVal = this.getTyped("IN1", IN1.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns IN2 ()
	 */
	public IN2 getIN2() { 
        IN2 retVal = this.getTyped("IN2", IN2.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns ZIN ()
	 */
	public ZIN getZIN() { 
        ZIN retVal = this.getTyped("ZIN", ZIN.class);
        return retVal;
    }

}
