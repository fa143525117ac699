package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.segment.NTE;
import com.garletia.mule.epic.v251.segment.PD1;
import com.garletia.mule.epic.v251.segment.PID;
import com.garletia.mule.epic.v251.segment.PV1;

/**
 * <p>Represents a ORR_O02_PATIENT group structure (a Group object).
 * This is a group containing fields: </p>
 * <ul>
		 * <li>0: PID <b> </b> </li>
		 * <li>1: NTE <b>repeating optional</b> </li>
		 * <li>2: PD1 <b>optional </b> </li>
		 * <li>3: PV1 <b>optional </b> </li>
		 * <li>4: ORR_O02_ORDER <b>repeating</b> </li>
 * </ul>
 */
public class ORR_O02_PATIENT extends AbstractGroup {

	/** 
	 * Creates a new ORR_O02_PATIENT group
	 */
	public ORR_O02_PATIENT(Group parent, ModelClassFactory factory) {
	   super(parent, factory);
	   init(factory);
	}

	private void init(ModelClassFactory factory) {
	  try {
			// The order of these add calls sets the match order. PID is required. ORR_O02_ORDER is
			// both required and repeating, so a valid group holds at least one ORDER after the
			// optional PV1.
			this.add(PID.class, true, false, false);
			this.add(NTE.class, false, true, false);
			this.add(PD1.class, false, false, false);
			this.add(PV1.class, false, false, false);
			this.add(ORR_O02_ORDER.class, true, true, false);
	  } catch(HL7Exception e) {
		// The failure is only logged, so a bad add leaves this member and all later ones
		// unregistered. Lookups by their names then fail at run time.
		log.error("Unexpected error creating ORR_O02_PATIENT - this is probably a bug in the source code generator.", e);
	  }
	}

    /** 
     * {@inheritDoc}
     */
    public String getVersion() {
        // This is the version the group reports. Keep it the same as the classes it holds.
        return "2.5.1";
    }


	
	/**
	 * Returns PID ()
	 */
	public PID getPID() { 
        PID retVal = this.getTyped("PID", PID.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns first repetition of
	 * NTE ()
	 */
	public NTE getNTE() { 
        NTE retVal = this.getTyped("NTE", NTE.class);
        return retVal;
    }
    
	/**
	 * Returns a specific repetition of
	 * NTE ()
	 */
	public NTE getNTE(int rep) { 
		// The index starts at 0. Asking for one past the existing count makes a new repetition,
		// and a larger gap fails.
		NTE retVal = this.getTyped("NTE", rep, NTE.class);
        return retVal;
    }

	/**
	 * Returns the number of existing repetitions of NTE
	 */ 
	public int getNTEReps() {
		// This returns 0 when the message carries no NTE.
		return this.getReps("NTE");
	}

	/** 
	 * Returns a non-modifiable List containing references to all existing repetitions of NTE.
	 * 
	 * @return a non-modifiable List containing 0 or more Groups.
	 * This List is a snapshot. Modifications to the List will not
	 * be reflected in the Message.
	 */ 
	public java.util.List<NTE> getNTEAll() throws HL7Exception {
       // This is a snapshot. Changes to the list are not written back to the group.
       return getAllAsList("NTE", NTE.class);
    }
    
	/** 
	 * Inserts a repetition of 
	 * NTE at a specific index
     * @param rep The repetition index (0-indexed)
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
		// A rep equal to the current count appends. Anything larger fails.
		super.insertRepetition( "NTE", structure, rep);
	}

	/** 
	 * Inserts a repetition of 
	 * NTE at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The inserted group
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
	}


	/** 
	 * Removes a repetition of 
	 * NTE at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The removed group
     * @exception HL7Exception if the repetition requested does not exist.
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
		// Later repetitions move down by one, so any indices held before this become stale.
		return (NTE)super.removeRepetition("NTE", rep);
	}


	
	/**
	 * Returns PD1 ()
	 */
	public PD1 getPD1() { 
        PD1 retVal = this.getTyped("PD1", PD1.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns PV1 ()
	 */
	public PV1 getPV1() { 
        PV1 retVal = this.getTyped("PV1", PV1.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns first repetition of
	 * ORDER ()
	 */
	public ORR_O02_ORDER getORDER() { 
        // The group is registered under the name ORDER, taken from the class name without its
        // message prefix. Renaming the class would change that name.
        ORR_O02_ORDER retVal = this.getTyped("ORDER", ORR_O02_ORDER.class);
        return retVal;
    }
    
	
	/**
	 * Returns a specific repetition of
	 * ORDER ()
	 */
	public ORR_O02_ORDER getORDER(int rep) { 
		// The index starts at 0. Asking for index 0 on an empty group creates the first ORDER.
		ORR_O02_ORDER retVal = this.getTyped("ORDER", rep, ORR_O02_ORDER.class);
        return retVal;
    }

	/**
	 * Returns the number of existing repetitions of ORDER
	 */ 
	public int getORDERReps() {
		// A parsed valid message gives at least 1, because ORDER is required. A freshly built
		// group can still give 0.
		return this.getReps("ORDER");
	}

	/** 
	 * Returns a non-modifiable List containing references to all existing repetitions of ORDER.
	 * 
	 * @return a non-modifiable List containing 0 or more Groups.
	 * This List is a snapshot. Modifications to the List will not
	 * be reflected in the Message.
	 */ 
	public java.util.List<ORR_O02_ORDER> getORDERAll() throws HL7Exception {
       // This is a snapshot. Changes to the list do not reach the message.
       return getAllAsList("ORDER", ORR_O02_ORDER.class);
    }
    
	/** 
	 * Inserts a repetition of 
	 * ORDER at a specific index
     * @param rep The repetition index (0-indexed)
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public void insertORDER(ORR_O02_ORDER structure, int rep) throws HL7Exception { 
		// A rep equal to getORDERReps() appends. For example, with 1 existing, rep 1 adds a second
		// and rep 2 fails.
		super.insertRepetition( "ORDER", structure, rep);
	}

	/** 
	 * Inserts a repetition of 
	 * ORDER at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The inserted group
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public ORR_O02_ORDER insertORDER(int rep) throws HL7Exception { 
		return (ORR_O02_ORDER)super.insertRepetition("ORDER", rep);
	}


	/** 
	 * Removes a repetition of 
	 * ORDER at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The removed group
     * @exception HL7Exception if the repetition requested does not exist.
	 */
	public ORR_O02_ORDER removeORDER(int rep) throws HL7Exception { 
		// Removing the last ORDER leaves a group that breaks the required rule, and nothing here
		// prevents it.
		return (ORR_O02_ORDER)super.removeRepetition("ORDER", rep);
	}

}
