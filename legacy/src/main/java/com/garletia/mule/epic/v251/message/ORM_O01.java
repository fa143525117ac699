package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ORM_O01_ORDER;
import com.garletia.mule.epic.v251.group.ORM_O01_PATIENT;
import com.garletia.mule.epic.v251.segment.MSH;
import com.garletia.mule.epic.v251.segment.SPM;

import java.util.List;

/**
<p>Represents an HL7 ORM_O01 message (General Order Message).</p>This message has the following structure: <pre>
                   ORM_O01 : General order message
   MSH              : Message Header
   [PATIENT]        : Patient
   {ORDER}          : Order
   [{SPM}]          : Specimen
</pre>
 * @version 2.5.1
 * Above segments and groups are shown in the context of the parent message while child/component segments (fields) are not.
 */

@SuppressWarnings("unused")
public class ORM_O01 extends AbstractMessage  {

	/**
	 * Creates a new ORM_O01 message with DefaultModelClassFactory.
	 */
    public ORM_O01() { 
       this(new DefaultModelClassFactory());
    }

	/**
	 * Creates a new ORM_O01 message with custom ModelClassFactory.
	 */
    public ORM_O01(ModelClassFactory factory) {
       super(factory);
       init(factory);
    }

	private void init(ModelClassFactory factory) {
		try {
			// The order of these add calls sets the expected order when parsing and encoding. Each
			// call passes two flags: required, then repeating.
			this.add(MSH.class, true, false);
			// The PATIENT group is optional and does not repeat, so it has only a single accessor
			// and no rep variants.
			this.add(ORM_O01_PATIENT.class, false, false);
			// ORDER is required and repeating, so at least one ORDER group must be present.
			this.add(ORM_O01_ORDER.class, true, true);
			this.add(SPM.class, false, true);
		} catch(HL7Exception e) {
			// The error is logged and not rethrown, so the constructor always returns. Structures
			// added before the failure stay registered.
			log.error("Unexpected error creating ORM_O01 - this is probably a bug in the source code generator.", e);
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
	 * ORM_O01_PATIENT (a Group object) - creates a new one if required.
	 */
	public ORM_O01_PATIENT getPATIENT() { 
		ORM_O01_PATIENT ret = null;
	    ret = (ORM_O01_PATIENT)this.getTyped("PATIENT", ORM_O01_PATIENT.class);			
		return ret;
	}


	/**
	 * Returns
	 * ORM_O01_ORDER (a Group object) - creates a new one if required.
	 */
	public ORM_O01_ORDER getORDER() { 
		ORM_O01_ORDER ret = null;
	    // This returns repetition 0 of ORDER, creating it if necessary.
	    ret = (ORM_O01_ORDER)this.getTyped("ORDER", ORM_O01_ORDER.class);			
		return ret;
	}


	/**
	 * Returns a specific repetition of
	 * ORM_O01_ORDER (a Group object) - creates a new one if required.
	 */
	public ORM_O01_ORDER getORDER(int rep) { 
		ORM_O01_ORDER ret = null;
		ret = (ORM_O01_ORDER)this.getTyped("ORDER", rep, ORM_O01_ORDER.class);			
		return ret;
	}

   /** 
    * Returns a count of the current number of ORDER in this message.
    */
    public int getORDERReps() {
        return this.getReps("ORDER");
    }


    /** 
     * Returns a non-modifiable List containing current existing instances of ORDER.
     * Does not create a new instance if none exist.
     */
    public List<ORM_O01_ORDER> getORDERAll() throws HL7Exception {
        // No instance is created here, so the result is an empty list when no ORDER exists.
        return getAllAsList("ORDER", ORM_O01_ORDER.class);
    }

	/** 
	 * Inserts the given ORDER (ORM_O01_ORDER) as a specific repetition
	 */
	public void insertORDER(ORM_O01_ORDER structure, int rep) throws HL7Exception { 
		super.insertRepetition( "ORDER", structure, rep);
	}

	/** 
	 * Inserts a specific repetition of ORDER (ORM_O01_ORDER) - creates it if necessary
	 */
	public ORM_O01_ORDER insertORDER(int rep) throws HL7Exception { 
		return (ORM_O01_ORDER)super.insertRepetition("ORDER", rep);
	}


	/** 
	 * Removes a specific repetition of ORDER (ORM_O01_ORDER)
	 */
	public ORM_O01_ORDER removeORDER(int rep) throws HL7Exception { 
		return (ORM_O01_ORDER)super.removeRepetition("ORDER", rep);
	}


	

	/** 
	 * Returns
	 * SPM (Specimen) - creates it if necessary
	 */
	public SPM getSPM() { 
		// SPM is optional and repeating. Calling this getter creates repetition 0 if it is absent.
		SPM ret = null;
		ret = (SPM)this.getTyped("SPM", SPM.class);
		return ret;
	}

	/** 
	 * Returns a specific iteration of
	 * SPM (Specimen) - creates it if necessary
	 */
	public SPM getSPM(int rep) { 
		SPM ret = null;
		ret = (SPM)this.getTyped("SPM", rep, SPM.class);
		return ret;
	}

	/** 
	 * Returns a count of the current number of SPM in this message.
	 */
	public int getSPMReps() {
		return this.getReps("SPM");
	}


	/** 
	 * Returns a non-modifiable List containing current existing instances of SPM.
	 * Does not create a new instance if none exist.
	 */
	public List<SPM> getSPMAll() throws HL7Exception {
        return getAllAsList("SPM", SPM.class);
	}

	/** 
	 * Inserts the given SPM (Specimen) as a specific iteration
	 */
	public void insertSPM(SPM structure, int rep) throws HL7Exception{ 
	   super.insertRepetition("SPM", structure, rep);
	}

	/** 
	 * Inserts a specific iteration of SPM (Specimen) - creates it if necessary
	 */
	public SPM insertSPM(int rep) throws HL7Exception { 
		return (SPM)super.insertRepetition("SPM", rep);
	}


	/** 
	 * Removes a specific iteration of SPM (Specimen)
	 */
	public SPM removeSPM(int rep) throws HL7Exception { 
		return (SPM)super.removeRepetition("SPM", rep);
	}

	

}
