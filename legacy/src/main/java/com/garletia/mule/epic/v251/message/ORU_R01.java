package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ORU_R01_PATIENT_RESULT;
import com.garletia.mule.epic.v251.segment.MSH;

import java.util.List;

/**
<p>Represents an HL7 ORU_R01 message (Unsolicited Observation Result). </p>This message has the following structure: <pre>
                   ORU_R01 : Observation message - unsolicited
   MSH              : Message Header
   {PATIENT_RESULT} : Patient result
</pre>
 * @version 2.5.1
 * Above segments and groups are shown in the context of the parent message while child/component segments (fields) are not.
 */

@SuppressWarnings("unused")
public class ORU_R01 extends AbstractMessage  {

	/**
	 * Creates a new ORU_R01 message with DefaultModelClassFactory.
	 */
    public ORU_R01() { 
       this(new DefaultModelClassFactory());
    }

	/**
	 * Creates a new ORU_R01 message with custom ModelClassFactory.
	 */
    public ORU_R01(ModelClassFactory factory) {
       super(factory);
       init(factory);
    }

	private void init(ModelClassFactory factory) {
		try {
			// The order of these add calls sets the expected order when parsing and encoding. Each
			// call passes two flags: required, then repeating.
			this.add(MSH.class, true, false);
			// PATIENT_RESULT is required and repeating, so a valid message has at least one of
			// these groups.
			this.add(ORU_R01_PATIENT_RESULT.class, true, true);
		} catch(HL7Exception e) {
			// The error is logged and not rethrown, so the constructor always returns.
			log.error("Unexpected error creating ORU_R01 - this is probably a bug in the source code generator.", e);
		}
	}

	
	/** 
	 * Returns the HL7 version of this message, 2.5.1
	 */
	public String getVersion() {
		return "2.5.1";
	}


    // ============================== ACCESSORS ===============================

	/** 
	 * Returns
	 * MSH (Message Header) - creates it if necessary
	 */
	public MSH getMSH() { 
		MSH ret = null;
		ret = (MSH)this.getTyped("MSH", MSH.class);
		return ret;
	}
	

	/**
	 * Returns
	 * ORU_R01_PATIENT_RESULT (a Group object) - creates a new one if required.
	 */
	public ORU_R01_PATIENT_RESULT getPATIENT_RESULT() { 
		ORU_R01_PATIENT_RESULT ret = null;
	    // This returns repetition 0 of PATIENT_RESULT, creating it if necessary.
	    ret = (ORU_R01_PATIENT_RESULT)this.getTyped("PATIENT_RESULT", ORU_R01_PATIENT_RESULT.class);			
		return ret;
	}


	/**
	 * Returns a specific repetition of
	 * ORU_R01_PATIENT_RESULT (a Group object) - creates a new one if required.
	 */
	public ORU_R01_PATIENT_RESULT getPATIENT_RESULT(int rep) { 
		ORU_R01_PATIENT_RESULT ret = null;
		ret = (ORU_R01_PATIENT_RESULT)this.getTyped("PATIENT_RESULT", rep, ORU_R01_PATIENT_RESULT.class);			
		return ret;
	}

   /** 
    * Returns a count of the current number of PATIENT_RESULT in this message.
    */
    public int getPATIENT_RESULTReps() {
        return this.getReps("PATIENT_RESULT");
    }


    /** 
     * Returns a non-modifiable List containing current existing instances of PATIENT_RESULT.
     * Does not create a new instance if none exist.
     */
    public List<ORU_R01_PATIENT_RESULT> getPATIENT_RESULTAll() throws HL7Exception {
        // No instance is created here, so the result is an empty list when no PATIENT_RESULT
        // exists.
        return getAllAsList("PATIENT_RESULT", ORU_R01_PATIENT_RESULT.class);
    }

	/** 
	 * Inserts the given PATIENT_RESULT (ORU_R01_PATIENT_RESULT) as a specific repetition
	 */
	public void insertPATIENT_RESULT(ORU_R01_PATIENT_RESULT structure, int rep) throws HL7Exception { 
		super.insertRepetition( "PATIENT_RESULT", structure, rep);
	}

	/** 
	 * Inserts a specific repetition of PATIENT_RESULT (ORU_R01_PATIENT_RESULT) - creates it if necessary
	 */
	public ORU_R01_PATIENT_RESULT insertPATIENT_RESULT(int rep) throws HL7Exception { 
		return (ORU_R01_PATIENT_RESULT)super.insertRepetition("PATIENT_RESULT", rep);
	}


	/** 
	 * Removes a specific repetition of PATIENT_RESULT (ORU_R01_PATIENT_RESULT)
	 */
	public ORU_R01_PATIENT_RESULT removePATIENT_RESULT(int rep) throws HL7Exception { 
		// The removed group is returned and later repetitions shift down by one.
		return (ORU_R01_PATIENT_RESULT)super.removeRepetition("PATIENT_RESULT", rep);
	}


	
}
