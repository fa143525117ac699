package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.DT;
import ca.uhn.hl7v2.model.v251.datatype.NM;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * <p>Represents an HL7 ZG1 message segment.</p>
 * 
 */
public class ZG1 extends AbstractSegment {

	/** 
	 * Creates a ZG1 segment object that belongs to any message.
	 */
	public ZG1(Group parent, ModelClassFactory factory) {
		super(parent, factory);
		init(factory);
	}

	/**
	 * This registers three fields in order, so ZG1-1 to ZG1-3 follow the order of these calls.
	 * None of them is required or repeats.
	 */
	private void init(ModelClassFactory factory) {
		try {
			// A DT holds up to 8 characters, which fits a date with no time part.
			add(DT.class, false, 1, 8, new Object[]{ getMessage() }, "FPL Effective From Date");
			add(DT.class, false, 1, 8, new Object[]{ getMessage() }, "FPL Effective To Date");
			add(NM.class, false, 1, 16, new Object[]{ getMessage() }, "FPL Percentage");
		} catch(HL7Exception e) {
			// The constructor does not throw, so a segment may be left with fewer than three
			// fields after a logged error.
			log.error("Unexpected error creating ZG1 - this is probably a bug in the source code generator.", e);
		}
	}

	/**
	 * Returns
	 * ZG1-1: "FPL Effective From Date" - creates it if necessary
	 */
	public DT getFPLEffectiveFromDate() { 
		DT retVal = this.getTypedField(1, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZG1-1: "FPL Effective From Date" - creates it if necessary
	 */
	public DT getZg11_FPLEffectiveFromDate() { 
		DT retVal = this.getTypedField(1, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZG1-2: "FPL Effective To Date" - creates it if necessary
	 */
	public DT getFPLEffectiveToDate() { 
		DT retVal = this.getTypedField(2, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZG1-2: "FPL Effective To Date" - creates it if necessary
	 */
	public DT getZg12_FPLEffectiveToDate() { 
		DT retVal = this.getTypedField(2, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZG1-3: "FPL Percentage" - creates it if necessary
	 */
	public NM getFPLPercentage() { 
		NM retVal = this.getTypedField(3, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZG1-3: "FPL Percentage" - creates it if necessary
	 */
	public NM getZg13_FPLPercentage() { 
		NM retVal = this.getTypedField(3, 0);
		return retVal;
	}




    /**
     * {@inheritDoc}
     */
    protected Type createNewTypeWithoutReflection(int field) {
       // The index is zero-based, so case 2 builds ZG1-3, the NM percentage. Any other index
       // returns null.
       switch (field) {
          case 0: return new DT(getMessage());
          case 1: return new DT(getMessage());
          case 2: return new NM(getMessage());
          default: return null;
       }
   }


}
