package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.segment.PV1;
import com.garletia.mule.epic.v251.segment.PV2;

/**
 * Visit group for ORU_R01: one PV1 followed by repeating PV2, both optional.
 */
public class ORU_R01_VISIT extends AbstractGroup  {

	public ORU_R01_VISIT(Group parent, ModelClassFactory factory){
	   super(parent, factory);
	   init(factory);
	}

	private void init(ModelClassFactory factory) {
	  try {
	      // PV1 must be added before PV2 so that it comes first in the group.
	      this.add(PV1.class, false, false, false);
	      this.add(PV2.class, false, true, false);
	  } catch(HL7Exception e) {
	     // The error is only logged; PV2 is never registered if PV1 fails to add.
	     log.error("Unexpected error creating ORU_R01_VISIT - this is probably a bug in the source code generator.", e);
	  }
	}

	/** 
	 * Returns
	 * PV1 (PV1) <br> OE 
	 */
	public PV1 getPV1() { 
		PV1 retVal = this.getTyped("PV1", PV1.class);
		return retVal;
	}

	/** 
	 * Returns
	 * PV2 (PV2) <br> OR Multiple 
	 */
	public PV2 getPV2() { 
		// Same as getPV2(0), and creates that repetition if it is absent.
		PV2 retVal = this.getTyped("PV2", PV2.class);
		return retVal;
	}

	/** 
	 * Returns a specific repetition of
	 * PV2 (PV2) <br> OR Multiple 
	 * * @param rep The repetition index (0-indexed)
	 */
	public PV2 getPV2(int rep) { 
		PV2 retVal = this.getTyped("PV2", rep, PV2.class);
		return retVal;
	}

	/** 
	 * Returns a count of the current number of repetitions of
	 * PV2 (PV2) <br> OR Multiple 
	 */
	public int getPV2Reps() { 
		int retVal = this.getReps("PV2");
		return retVal;
	} 

	/** 
	 * Returns a "typed" list of all PV2 instances<br> OR Multiple 
	 */
	public java.util.List<PV2> getPV2All() throws HL7Exception { 
		return getAllAsList("PV2", PV2.class);
	} 

	/** 
	 * Inserts a specific repetition of PV2 (PV2) <br> OR Multiple 
	 * @see AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertPV2(PV2 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "PV2", structure, rep) ;
	} 
	/** 
	 * Inserts a specific repetition of PV2 (PV2) <br> OR Multiple 
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public PV2 insertPV2(int rep) throws HL7Exception { 
		// Creates a new PV2 at rep, and existing repetitions from rep onward move up by one.
		return (PV2)super.insertRepetition("PV2", rep) ;
	} 


	/** Removes a specific repetition of PV2 (PV2) <br> OR Multiple */
	public PV2 removePV2(int rep) throws HL7Exception { 
		// Later PV2 repetitions move down by one after removal.
		return (PV2)super.removeRepetition("PV2", rep) ;
	}
	
	/** Returns "2.5.1" */
	public String getVersion() {
		return "2.5.1";
	}


}
