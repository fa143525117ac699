package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.segment.GT1;
import com.garletia.mule.epic.v251.segment.IN1;
import com.garletia.mule.epic.v251.segment.SPM;

/**
 * Group of an ORR_O02 response: a PATIENT group, then GT1, then repeating IN1 and SPM, all
 * optional, in that order.
 */
public class ORR_O02_RESPONSE extends AbstractGroup  {

	public ORR_O02_RESPONSE(Group parent, ModelClassFactory factory){
	   super(parent, factory);
	   init(factory);
	}

	/**
	 * The order of the add calls sets the order of the children, so the PATIENT group must come
	 * before the GT1, IN1 and SPM segments.
	 */
	private void init(ModelClassFactory factory) {
	  try {
	      // The three flags read as required, repeating and choice; PATIENT is neither required
	      // nor repeating.
	      this.add(ORR_O02_PATIENT.class, false, false, false);
	      this.add(GT1.class, false, false, false);
	      // IN1 and SPM are the only repeating children here, so only they get the rep, insert and
	      // remove accessors below.
	      this.add(IN1.class, false, true, false);
	      this.add(SPM.class, false, true, false);
	  } catch(HL7Exception e) {
	     // A failure here is only logged, so the object is still built but may be missing every
	     // child after the one that failed.
	     log.error("Unexpected error creating ORR_O02_RESPONSE - this is probably a bug in the source code generator.", e);
	  }
	}

	/** 
	 * Returns
	 * ORR_O02_PATIENT (PATIENT) <br> OE 
	 */
	public ORR_O02_PATIENT getPATIENT() { 
		// The PATIENT group is created on first access even though it is optional, so reading it
		// marks the group as present.
		ORR_O02_PATIENT retVal = this.getTyped("PATIENT", ORR_O02_PATIENT.class);
		return retVal;
	}

	/** 
	 * Returns
	 * GT1 (GT1) <br> OE 
	 */
	public GT1 getGT1() { 
		GT1 retVal = this.getTyped("GT1", GT1.class);
		return retVal;
	}

	/** 
	 * Returns
	 * IN1 (IN1) <br> OR Multiple
	 */
	public IN1 getIN1() { 
		IN1 retVal = this.getTyped("IN1", IN1.class);
		return retVal;
	}

	/** 
	 * Returns a specific repetition of
	 * IN1 (IN1) <br> OR Multiple
	 * * @param rep The repetition index (0-indexed)
	 */
	public IN1 getIN1(int rep) { 
		// The rep index is 0-based; index 0 is the same IN1 that getIN1() returns.
		IN1 retVal = this.getTyped("IN1", rep, IN1.class);
		return retVal;
	}

	/** 
	 * Returns a count of the current number of repetitions of
	 * IN1 (IN1) <br> OR Multiple
	 */
	public int getIN1Reps() { 
		int retVal = this.getReps("IN1");
		return retVal;
	} 

	/** 
	 * Returns a "typed" list of all IN1 instances<br> OR Multiple
	 */
	public java.util.List<IN1> getIN1All() throws HL7Exception { 
		return getAllAsList("IN1", IN1.class);
	} 

	/** 
	 * Inserts a specific repetition of IN1 (IN1) <br> OR Multiple 
	 * @see AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertIN1(IN1 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "IN1", structure, rep) ;
	} 
	/** 
	 * Inserts a specific repetition of IN1 (IN1) <br> OR Multiple 
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public IN1 insertIN1(int rep) throws HL7Exception { 
		// Inserting at rep pushes any later IN1 repetitions up by one index.
		return (IN1)super.insertRepetition("IN1", rep) ;
	} 


	/** Removes a specific repetition of IN1 (IN1) <br> OR Multiple */
	public IN1 removeIN1(int rep) throws HL7Exception { 
		// Removing at rep drops the later IN1 repetitions down by one, so indexes held by callers
		// shift.
		return (IN1)super.removeRepetition("IN1", rep) ;
	}
	/** 
	 * Returns
	 * SPM (SPM) <br> OR Multiple 
	 */
	public SPM getSPM() { 
		SPM retVal = this.getTyped("SPM", SPM.class);
		return retVal;
	}

	/** 
	 * Returns a specific repetition of
	 * SPM (SPM) <br> OR Multiple 
	 * * @param rep The repetition index (0-indexed)
	 */
	public SPM getSPM(int rep) { 
		SPM retVal = this.getTyped("SPM", rep, SPM.class);
		return retVal;
	}

	/** 
	 * Returns a count of the current number of repetitions of
	 * SPM (SPM) <br> OR Multiple 
	 */
	public int getSPMReps() { 
		int retVal = this.getReps("SPM");
		return retVal;
	} 

	/** 
	 * Returns a "typed" list of all SPM instances<br> OR Multiple 
	 */
	public java.util.List<SPM> getSPMAll() throws HL7Exception { 
		return getAllAsList("SPM", SPM.class);
	} 

	/** 
	 * Inserts a specific repetition of SPM (SPM) <br> OR Multiple 
	 * @see AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertSPM(SPM structure, int rep) throws HL7Exception { 
		// The structure passed in is placed at index rep, and later SPM repetitions move up by
		// one.
		super.insertRepetition( "SPM", structure, rep) ;
	} 
	/** 
	 * Inserts a specific repetition of SPM (SPM) <br> OR Multiple 
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public SPM insertSPM(int rep) throws HL7Exception { 
		return (SPM)super.insertRepetition("SPM", rep) ;
	} 


	/** Removes a specific repetition of SPM (SPM) <br> OR Multiple */
	public SPM removeSPM(int rep) throws HL7Exception { 
		return (SPM)super.removeRepetition("SPM", rep) ;
	}
	
	/** Returns "2.5.1" */
	public String getVersion() {
		return "2.5.1";
	}


}
