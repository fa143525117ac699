package com.garletia.mule.epic.v251.group;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.segment.AL1;
import com.garletia.mule.epic.v251.segment.GT1;
import com.garletia.mule.epic.v251.segment.IN1;
import com.garletia.mule.epic.v251.segment.NTE;
import com.garletia.mule.epic.v251.segment.PD1;
import com.garletia.mule.epic.v251.segment.PID;
import com.garletia.mule.epic.v251.segment.PV1;
import com.garletia.mule.epic.v251.segment.PV2;

/**
 * <p>Represents a ORM_O01_PATIENT group structure (a Group object).
 * This is a group containing fields: </p>
 * <ul>
		 * <li>0: PID <b> </b> </li>
		 * <li>1: NTE <b>repeating optional</b> </li>
		 * <li>2: PD1 <b>optional </b> </li>
		 * <li>3: PV1 <b>optional </b> </li>
		 * <li>4: PV2 <b>optional </b> </li>
		 * <li>5: GT1 <b>optional </b> </li>
		 * <li>6: IN1 <b>repeating optional</b> </li>
		 * <li>7: AL1 <b>repeating optional</b> </li>
 * </ul>
 */
public class ORM_O01_PATIENT extends AbstractGroup {

	/** 
	 * Creates a new ORM_O01_PATIENT group
	 */
	public ORM_O01_PATIENT(Group parent, ModelClassFactory factory) {
	   // The parent and factory must be set before init, because each add builds its member
	   // through the factory.
	   super(parent, factory);
	   init(factory);
	}

	private void init(ModelClassFactory factory) {
	  try {
			// The order of these add calls fixes the order in which segments are matched, so
			// moving a line changes how a message parses. PID is the only member flagged required.
			// NTE, IN1 and AL1 are the ones flagged repeating.
			this.add(PID.class, true, false, false);
			this.add(NTE.class, false, true, false);
			this.add(PD1.class, false, false, false);
			this.add(PV1.class, false, false, false);
			this.add(PV2.class, false, false, false);
			this.add(GT1.class, false, false, false);
			this.add(IN1.class, false, true, false);
			this.add(AL1.class, false, true, false);
	  } catch(HL7Exception e) {
		// The failure is only logged and not rethrown. A bad add therefore leaves the group
		// without that member and every member after it, and the trouble shows up later at lookup
		// by name.
		log.error("Unexpected error creating ORM_O01_PATIENT - this is probably a bug in the source code generator.", e);
	  }
	}

    /** 
     * {@inheritDoc}
     */
    public String getVersion() {
        // This is the version the group reports. Keep it the same as the segment classes imported
        // here.
        return "2.5.1";
    }


	
	/**
	 * Returns PID ()
	 */
	public PID getPID() { 
        // PID is required, yet this still returns the structure whether or not any data was parsed
        // into it.
        PID retVal = this.getTyped("PID", PID.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns first repetition of
	 * NTE ()
	 */
	public NTE getNTE() { 
        // With no index, this is the first repetition, the same as getNTE(0).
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
       // This is a snapshot, so adding to or removing from the list does not change the group. Use
       // insertNTE or removeNTE for that.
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
		// A rep equal to getNTEReps() appends the structure. For example, with 2 existing, rep 2
		// adds a third and rep 3 fails.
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
		// This builds a new empty NTE at rep. The ones at rep and above move up by one.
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
		// Later repetitions move down by one, so indices taken before the removal become stale.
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
	 * Returns PV2 ()
	 */
	public PV2 getPV2() { 
        PV2 retVal = this.getTyped("PV2", PV2.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns GT1 ()
	 */
	public GT1 getGT1() { 
        GT1 retVal = this.getTyped("GT1", GT1.class);
        return retVal;
    }
    
	
	
	/**
	 * Returns first repetition of
	 * IN1 ()
	 */
	public IN1 getIN1() { 
        // With no index, this is the first repetition. IN1 may repeat here, unlike in the
        // single-occurrence groups.
        IN1 retVal = this.getTyped("IN1", IN1.class);
        return retVal;
    }
    
	/**
	 * Returns a specific repetition of
	 * IN1 ()
	 */
	public IN1 getIN1(int rep) { 
		// The index starts at 0. Asking for one past the existing count makes a new repetition.
		IN1 retVal = this.getTyped("IN1", rep, IN1.class);
        return retVal;
    }

	/**
	 * Returns the number of existing repetitions of IN1
	 */ 
	public int getIN1Reps() {
		// This returns 0 when no IN1 is present.
		return this.getReps("IN1");
	}

	/** 
	 * Returns a non-modifiable List containing references to all existing repetitions of IN1.
	 * 
	 * @return a non-modifiable List containing 0 or more Groups.
	 * This List is a snapshot. Modifications to the List will not
	 * be reflected in the Message.
	 */ 
	public java.util.List<IN1> getIN1All() throws HL7Exception {
       // This is a snapshot. Changes to the list are not written back.
       return getAllAsList("IN1", IN1.class);
    }
    
	/** 
	 * Inserts a repetition of 
	 * IN1 at a specific index
     * @param rep The repetition index (0-indexed)
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public void insertIN1(IN1 structure, int rep) throws HL7Exception { 
		// Insertion is allowed only up to one past the current count.
		super.insertRepetition( "IN1", structure, rep);
	}

	/** 
	 * Inserts a repetition of 
	 * IN1 at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The inserted group
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public IN1 insertIN1(int rep) throws HL7Exception { 
		return (IN1)super.insertRepetition("IN1", rep);
	}


	/** 
	 * Removes a repetition of 
	 * IN1 at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The removed group
     * @exception HL7Exception if the repetition requested does not exist.
	 */
	public IN1 removeIN1(int rep) throws HL7Exception { 
		// Later repetitions move down by one after removal.
		return (IN1)super.removeRepetition("IN1", rep);
	}


	
	/**
	 * Returns first repetition of
	 * AL1 ()
	 */
	public AL1 getAL1() { 
        AL1 retVal = this.getTyped("AL1", AL1.class);
        return retVal;
    }
    
	/**
	 * Returns a specific repetition of
	 * AL1 ()
	 */
	public AL1 getAL1(int rep) { 
		// The index starts at 0. Asking for one past the existing count makes a new repetition.
		AL1 retVal = this.getTyped("AL1", rep, AL1.class);
        return retVal;
    }

	/**
	 * Returns the number of existing repetitions of AL1
	 */ 
	public int getAL1Reps() {
		// This returns 0 when no AL1 is present.
		return this.getReps("AL1");
	}

	/** 
	 * Returns a non-modifiable List containing references to all existing repetitions of AL1.
	 * 
	 * @return a non-modifiable List containing 0 or more Groups.
	 * This List is a snapshot. Modifications to the List will not
	 * be reflected in the Message.
	 */ 
	public java.util.List<AL1> getAL1All() throws HL7Exception {
       // This is a snapshot. Changes to the list are not written back.
       return getAllAsList("AL1", AL1.class);
    }
    
	/** 
	 * Inserts a repetition of 
	 * AL1 at a specific index
     * @param rep The repetition index (0-indexed)
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
		// Insertion is allowed only up to one past the current count.
		super.insertRepetition( "AL1", structure, rep);
	}

	/** 
	 * Inserts a repetition of 
	 * AL1 at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The inserted group
     * @exception HL7Exception if the repetition requested is more than one 
	 *            greater than the number of existing repetitions.
	 */
	public AL1 insertAL1(int rep) throws HL7Exception { 
		return (AL1)super.insertRepetition("AL1", rep);
	}


	/** 
	 * Removes a repetition of 
	 * AL1 at a specific index
     * @param rep The repetition index (0-indexed)
     * @return The removed group
     * @exception HL7Exception if the repetition requested does not exist.
	 */
	public AL1 removeAL1(int rep) throws HL7Exception { 
		// Later repetitions move down by one after removal.
		return (AL1)super.removeRepetition("AL1", rep);
	}

}
