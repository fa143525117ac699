package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.MDM_T02_COMMON_ORDER;
import com.garletia.mule.epic.v251.group.MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED;
import com.garletia.mule.epic.v251.segment.EVN;
import com.garletia.mule.epic.v251.segment.MSH;
import com.garletia.mule.epic.v251.segment.NTE;
import com.garletia.mule.epic.v251.segment.PID;
import com.garletia.mule.epic.v251.segment.PV1;
import com.garletia.mule.epic.v251.segment.TXA;

import java.util.List;

/**
<p>Represents an HL7 MDM_T02 message (Original Document Notification).</p>This message has the following structure: <pre>
                   MDM_T02 : Original document notification
   MSH              : Message Header
   EVN              : Event Type
   PID              : Patient Information
   [{NTE}]          : Notes and Comments (for PID)
   PV1              : Patient Visit Information
   [{COMMON_ORDER}] : Common Order
   TXA              : Document Notification
   [NTE]            : Notes and Comments (for TXA)
   {OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED} : Observation results
</pre>
 * @version 2.5.1
 * Above segments and groups are shown in the context of the parent message while child/component segments (fields) are not.
 */

@SuppressWarnings("unused")
public class MDM_T02 extends AbstractMessage  {

	/**
	 * Creates a new MDM_T02 message with DefaultModelClassFactory.
	 */
    public MDM_T02() { 
       this(new DefaultModelClassFactory());
    }

	/**
	 * Creates a new MDM_T02 message with custom ModelClassFactory.
	 */
    public MDM_T02(ModelClassFactory factory) {
       super(factory);
       init(factory);
    }

	private void init(ModelClassFactory factory) {
		try {
			// The order of these add calls sets the order in which segments and groups are
			// expected when parsing and written when encoding. Moving a line changes the message
			// structure, not just the layout of the code. Each call passes two flags: whether the
			// structure is required, then whether it repeats.
			this.add(MSH.class, true, false);
			this.add(EVN.class, true, false);
			this.add(PID.class, true, false);
			// This NTE belongs to PID. It is optional and repeating, so it matches the [{NTE}]
			// entry in the structure listing above.
			this.add(NTE.class, false, true);
			this.add(PV1.class, true, false);
			this.add(MDM_T02_COMMON_ORDER.class, false, true);
			this.add(TXA.class, true, false);
			// This is the second NTE in the message, so it is stored under the name "NTE2". That
			// is why getNTE2 looks up "NTE2" while getNTE and the other NTE accessors reach the
			// NTE for PID. It is optional and does not repeat.
			this.add(NTE.class, false, false);
			// This is the only structure after TXA that is both required and repeating. At least
			// one repetition must be present.
			this.add(MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED.class, true, true);
		} catch(HL7Exception e) {
			// An HL7Exception here is logged and not rethrown, so the constructor always returns.
			// Any structures added before the failure stay registered.
			log.error("Unexpected error creating MDM_T02 - this is probably a bug in the source code generator.", e);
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
	 * EVN (Event Type) - creates it if necessary
	 */
	public EVN getEVN() { 
		EVN ret = null;
		ret = (EVN)this.getTyped("EVN", EVN.class);
		return ret;
	}
	

	/** 
	 * Returns
	 * PID (Patient Information) - creates it if necessary
	 */
	public PID getPID() { 
		PID ret = null;
		ret = (PID)this.getTyped("PID", PID.class);
		return ret;
	}
	

	/** 
	 * Returns
	 * NTE (Notes and Comments (for PID)) - creates it if necessary
	 */
	public NTE getNTE() { 
		NTE ret = null;
		// The name "NTE" always refers to the notes for PID. The notes for TXA are reached only
		// through getNTE2.
		ret = (NTE)this.getTyped("NTE", NTE.class);
		return ret;
	}

	/** 
	 * Returns a specific iteration of
	 * NTE (Notes and Comments (for PID)) - creates it if necessary
	 */
	public NTE getNTE(int rep) { 
		NTE ret = null;
		// A missing repetition at rep is created if necessary, so this call does not return null
		// for a valid index.
		ret = (NTE)this.getTyped("NTE", rep, NTE.class);
		return ret;
	}

	/** 
	 * Returns a count of the current number of NTE in this message.
	 */
	public int getNTEReps() {
		return this.getReps("NTE");
	}


	/** 
	 * Returns a non-modifiable List containing current existing instances of NTE.
	 * Does not create a new instance if none exist.
	 */
	public List<NTE> getNTEAll() throws HL7Exception {
        // Unlike getNTE, this does not create an instance. It returns an empty list when no NTE
        // exists.
        return getAllAsList("NTE", NTE.class);
	}

	/** 
	 * Inserts the given NTE (Notes and Comments (for PID)) as a specific iteration
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception{ 
	   // Repetitions at and after rep shift up by one.
	   super.insertRepetition("NTE", structure, rep);
	}

	/** 
	 * Inserts a specific iteration of NTE (Notes and Comments (for PID)) - creates it if necessary
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
	}


	/** 
	 * Removes a specific iteration of NTE (Notes and Comments (for PID))
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
		// The removed NTE is returned and later repetitions shift down.
		return (NTE)super.removeRepetition("NTE", rep);
	}

	

	/** 
	 * Returns
	 * PV1 (Patient Visit Information) - creates it if necessary
	 */
	public PV1 getPV1() { 
		PV1 ret = null;
		ret = (PV1)this.getTyped("PV1", PV1.class);
		return ret;
	}
	

	/**
	 * Returns
	 * MDM_T02_COMMON_ORDER (a Group object) - creates a new one if required.
	 * This field is optional, repeatable.
	 */
	public MDM_T02_COMMON_ORDER getCOMMON_ORDER() { 
		MDM_T02_COMMON_ORDER ret = null;
	    ret = (MDM_T02_COMMON_ORDER)this.getTyped("COMMON_ORDER", MDM_T02_COMMON_ORDER.class);			
		return ret;
	}


	/**
	 * Returns a specific repetition of
	 * MDM_T02_COMMON_ORDER (a Group object) - creates a new one if required.
	 * This field is optional, repeatable.
	 */
	public MDM_T02_COMMON_ORDER getCOMMON_ORDER(int rep) { 
		MDM_T02_COMMON_ORDER ret = null;
		ret = (MDM_T02_COMMON_ORDER)this.getTyped("COMMON_ORDER", rep, MDM_T02_COMMON_ORDER.class);			
		return ret;
	}

   /** 
    * Returns a count of the current number of COMMON_ORDER in this message.
    */
    public int getCOMMON_ORDERReps() {
        return this.getReps("COMMON_ORDER");
    }


    /** 
     * Returns a non-modifiable List containing current existing instances of COMMON_ORDER.
     * Does not create a new instance if none exist.
	 * This field is optional, repeatable.
     */
    public List<MDM_T02_COMMON_ORDER> getCOMMON_ORDERAll() throws HL7Exception {
        return getAllAsList("COMMON_ORDER", MDM_T02_COMMON_ORDER.class);
    }

	/** 
	 * Inserts the given COMMON_ORDER (MDM_T02_COMMON_ORDER) as a specific repetition
	 */
	public void insertCOMMON_ORDER(MDM_T02_COMMON_ORDER structure, int rep) throws HL7Exception { 
		super.insertRepetition( "COMMON_ORDER", structure, rep);
	}

	/** 
	 * Inserts a specific repetition of COMMON_ORDER (MDM_T02_COMMON_ORDER) - creates it if necessary
	 */
	public MDM_T02_COMMON_ORDER insertCOMMON_ORDER(int rep) throws HL7Exception { 
		return (MDM_T02_COMMON_ORDER)super.insertRepetition("COMMON_ORDER", rep);
	}


	/** 
	 * Removes a specific repetition of COMMON_ORDER (MDM_T02_COMMON_ORDER)
	 */
	public MDM_T02_COMMON_ORDER removeCOMMON_ORDER(int rep) throws HL7Exception { 
		return (MDM_T02_COMMON_ORDER)super.removeRepetition("COMMON_ORDER", rep);
	}


	

	/** 
	 * Returns
	 * TXA (Document Notification) - creates it if necessary
	 */
	public TXA getTXA() { 
		TXA ret = null;
		ret = (TXA)this.getTyped("TXA", TXA.class);
		return ret;
	}
	

	/** 
	 * Returns
	 * NTE (Notes and Comments (for TXA)) - creates it if necessary
	 */
	public NTE getNTE2() { 
		NTE ret = null;
		// "NTE2" is the name the second NTE registration in init was given. Changing this string
		// would break lookup of the notes for TXA.
		ret = (NTE)this.getTyped("NTE2", NTE.class);
		return ret;
	}
	

	/**
	 * Returns
	 * MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED (a Group object) - creates a new one if required.
	 */
	public MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED getOBSERVATION_RESULT_ONE_OR_MORE_REQUIRED() { 
		MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED ret = null;
	    // This returns the first repetition, created if necessary. Because the group is required,
	    // a message built only through setters still needs this repetition filled in.
	    ret = (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED)this.getTyped("OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED", MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED.class);			
		return ret;
	}


	/**
	 * Returns a specific repetition of
	 * MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED (a Group object) - creates a new one if required.
	 */
	public MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED getOBSERVATION_RESULT_ONE_OR_MORE_REQUIRED(int rep) { 
		MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED ret = null;
		ret = (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED)this.getTyped("OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED", rep, MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED.class);			
		return ret;
	}

   /** 
    * Returns a count of the current number of OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED in this message.
    */
    public int getOBSERVATION_RESULT_ONE_OR_MORE_REQUIREDReps() {
        // Counts only repetitions that already exist. The count does not include ones that would
        // be created by a getter call.
        return this.getReps("OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED");
    }


    /** 
     * Returns a non-modifiable List containing current existing instances of OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED.
     * Does not create a new instance if none exist.
     */
    public List<MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED> getOBSERVATION_RESULT_ONE_OR_MORE_REQUIREDAll() throws HL7Exception {
        return getAllAsList("OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED", MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED.class);
    }

	/** 
	 * Inserts the given OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED) as a specific repetition
	 */
	public void insertOBSERVATION_RESULT_ONE_OR_MORE_REQUIRED(MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED structure, int rep) throws HL7Exception { 
		super.insertRepetition( "OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED", structure, rep);
	}

	/** 
	 * Inserts a specific repetition of OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED) - creates it if necessary
	 */
	public MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED insertOBSERVATION_RESULT_ONE_OR_MORE_REQUIRED(int rep) throws HL7Exception { 
		return (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED)super.insertRepetition("OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED", rep);
	}


	/** 
	 * Removes a specific repetition of OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED)
	 */
	public MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED removeOBSERVATION_RESULT_ONE_OR_MORE_REQUIRED(int rep) throws HL7Exception { 
		return (MDM_T02_OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED)super.removeRepetition("OBSERVATION_RESULT_ONE_OR_MORE_REQUIRED", rep);
	}


	
}
