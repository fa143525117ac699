package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Group of ORU_R01 results for one patient: an optional PATIENT group followed by at least one
 * ORDER_OBSERVATION group.
 */
public class ORU_R01_PATIENT_RESULT extends AbstractGroup  {

	public ORU_R01_PATIENT_RESULT(Group parent, ModelClassFactory factory){
	   super(parent, factory);
	   init(factory);
	}

	private void init(ModelClassFactory factory) {
	  try {
	      // PATIENT is added first and is neither required nor repeating.
	      this.add(ORU_R01_PATIENT.class, false, false, false);
	      // ORDER_OBSERVATION is both required and repeating, so a valid group holds at least one
	      // of them.
	      this.add(ORU_R01_ORDER_OBSERVATION.class, true, true, false);
	  } catch(HL7Exception e) {
	     // The error is only logged, so ORDER_OBSERVATION may be missing if the PATIENT add fails.
	     log.error("Unexpected error creating ORU_R01_PATIENT_RESULT - this is probably a bug in the source code generator.", e);
	  }
	}

	/** 
	 * Returns
	 * ORU_R01_PATIENT (PATIENT) <br> OE 
	 */
	public ORU_R01_PATIENT getPATIENT() { 
		ORU_R01_PATIENT retVal = this.getTyped("PATIENT", ORU_R01_PATIENT.class);
		return retVal;
	}

	/** 
	 * Returns
	 * ORU_R01_ORDER_OBSERVATION (ORDER_OBSERVATION) <br> MR Multiple
	 */
	public ORU_R01_ORDER_OBSERVATION getORDER_OBSERVATION() { 
		// Same as getORDER_OBSERVATION(0); creates the first repetition if none exists yet.
		ORU_R01_ORDER_OBSERVATION retVal = this.getTyped("ORDER_OBSERVATION", ORU_R01_ORDER_OBSERVATION.class);
		return retVal;
	}

	/** 
	 * Returns a specific repetition of
	 * ORU_R01_ORDER_OBSERVATION (ORDER_OBSERVATION) <br> MR Multiple
	 * * @param rep The repetition index (0-indexed)
	 */
	public ORU_R01_ORDER_OBSERVATION getORDER_OBSERVATION(int rep) { 
		ORU_R01_ORDER_OBSERVATION retVal = this.getTyped("ORDER_OBSERVATION", rep, ORU_R01_ORDER_OBSERVATION.class);
		return retVal;
	}

	/** 
	 * Returns a count of the current number of repetitions of
	 * ORU_R01_ORDER_OBSERVATION (ORDER_OBSERVATION) <br> MR Multiple
	 */
	public int getORDER_OBSERVATIONReps() { 
		// May return 0 on a freshly built group even though at least one repetition is required;
		// the count only reflects what has been created.
		int retVal = this.getReps("ORDER_OBSERVATION");
		return retVal;
	} 

	/** 
	 * Returns a "typed" list of all ORU_R01_ORDER_OBSERVATION instances<br> MR Multiple
	 */
	public java.util.List<ORU_R01_ORDER_OBSERVATION> getORDER_OBSERVATIONAll() throws HL7Exception { 
		return getAllAsList("ORDER_OBSERVATION", ORU_R01_ORDER_OBSERVATION.class);
	} 

	/** 
	 * Inserts a specific repetition of ORU_R01_ORDER_OBSERVATION (ORDER_OBSERVATION) <br> MR Multiple 
	 * @see AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertORDER_OBSERVATION(ORU_R01_ORDER_OBSERVATION structure, int rep) throws HL7Exception { 
		super.insertRepetition( "ORDER_OBSERVATION", structure, rep) ;
	} 
	/** 
	 * Inserts a specific repetition of ORU_R01_ORDER_OBSERVATION (ORDER_OBSERVATION) <br> MR Multiple 
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public ORU_R01_ORDER_OBSERVATION insertORDER_OBSERVATION(int rep) throws HL7Exception { 
		return (ORU_R01_ORDER_OBSERVATION)super.insertRepetition("ORDER_OBSERVATION", rep) ;
	} 


	/** Removes a specific repetition of ORU_R01_ORDER_OBSERVATION (ORDER_OBSERVATION) <br> MR Multiple */
	public ORU_R01_ORDER_OBSERVATION removeORDER_OBSERVATION(int rep) throws HL7Exception { 
		// Removing the last repetition can leave the group with none, even though the element is
		// required.
		return (ORU_R01_ORDER_OBSERVATION)super.removeRepetition("ORDER_OBSERVATION", rep) ;
	}
	
	/** Returns "2.5.1" */
	public String getVersion() {
		return "2.5.1";
	}


}
