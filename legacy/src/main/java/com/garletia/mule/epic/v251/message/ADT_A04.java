package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A04_G3O;
import com.garletia.mule.epic.v251.segment.ACC;
import com.garletia.mule.epic.v251.segment.AL1;
import com.garletia.mule.epic.v251.segment.ARV;
import com.garletia.mule.epic.v251.segment.CON;
import com.garletia.mule.epic.v251.segment.DG1;
import com.garletia.mule.epic.v251.segment.EVN;
import com.garletia.mule.epic.v251.segment.GT1;
import com.garletia.mule.epic.v251.segment.MSH;
import com.garletia.mule.epic.v251.segment.NK1;
import com.garletia.mule.epic.v251.segment.NTE;
import com.garletia.mule.epic.v251.segment.OBX;
import com.garletia.mule.epic.v251.segment.PD1;
import com.garletia.mule.epic.v251.segment.PID;
import com.garletia.mule.epic.v251.segment.PR1;
import com.garletia.mule.epic.v251.segment.PV1;
import com.garletia.mule.epic.v251.segment.PV2;
import com.garletia.mule.epic.v251.segment.ROL;
import com.garletia.mule.epic.v251.segment.UB2;
import com.garletia.mule.epic.v251.segment.ZG1;
import com.garletia.mule.epic.v251.segment.ZIF;
import com.garletia.mule.epic.v251.segment.ZPD;
import com.garletia.mule.epic.v251.segment.ZPV;

import java.util.List;

public class ADT_A04 extends AbstractMessage  {

	/** 
	 * Creates a new ADT_A04 message with DefaultModelClassFactory. 
	 */
	public ADT_A04() { 
	                this(new DefaultModelClassFactory());
	}

	/** 
	 * Creates a new ADT_A04 message with custom ModelClassFactory.
	 */
	public ADT_A04(ModelClassFactory factory) {
		   super(factory);
		   init(factory);
	}
     
	private void init(ModelClassFactory factory) {
        try {
                                                                                                    // Entries are added in the order they must appear in
                                                                                                    // the message, and the parser matches incoming
                                                                                                    // segments against this order. Moving a line changes
                                                                                                    // which entry a segment is parsed into, so for
                                                                                                    // example an NTE placed after NK1 would no longer be
                                                                                                    // read as a note on the patient.
                                                                                                    this.add(MSH.class, true, false);
                                  this.add(EVN.class, true, false);
                                  this.add(PID.class, true, false);
                                  this.add(ZPD.class, false, false);
                                  this.add(PD1.class, false, false);
                                  this.add(ARV.class, false, false);
                                  // The second and third arguments are (required, repeating). This
                                  // first ROL comes after PID and before PV1, so roles in this
                                  // position belong to the patient section.
                                  this.add(ROL.class, false, true);
                                  this.add(CON.class, false, true);
                                  this.add(NTE.class, false, true);
                                  this.add(NK1.class, false, true);
                                  this.add(PV1.class, false, false);
                                  this.add(PV2.class, false, false);
                                  // This is a second ROL entry in the same message.
                                  // AbstractMessage names a repeated structure by adding a number
                                  // to its name, so this one is stored as "ROL2", and getROL2 must
                                  // use that name to reach it.
                                  this.add(ROL.class, false, true);
                                  this.add(ZPV.class, false, false);
                                  this.add(ZIF.class, false, false);
                                  this.add(OBX.class, false, true);
                                  this.add(AL1.class, false, true);
                                  // A second CON entry, registered under the name "CON2" by the
                                  // same naming rule. Segments after OBX and AL1 land here and not
                                  // in the first CON entry.
                                  this.add(CON.class, false, true);
                                  // A second NTE entry, registered as "NTE2". Notes that follow
                                  // AL1/CON are read into this entry, while notes near PID go into
                                  // the first NTE.
                                  this.add(NTE.class, false, true);
                                  this.add(DG1.class, false, true);
                                  this.add(PR1.class, false, true);
                                  this.add(GT1.class, false, false);
                                  this.add(ZG1.class, false, true);
                                  // This is a repeating group, not a segment. Its name is the
                                  // class name without the "ADT_A04_" prefix, so it is reached as
                                  // "G3O".
                                  this.add(ADT_A04_G3O.class, false, true);
                                  this.add(ACC.class, false, false);
                                  this.add(UB2.class, false, false);
        } catch(HL7Exception e) {
        	log.error("Unexpected error creating ADT_A04 - this is probably a bug in the source code generator.", e);
        }
	}
                                        


	/**
	 * This value is fixed and does not depend on what MSH contains, so a parsed message reports
	 * 2.5.1 even if its header says otherwise.
	 */
	public String getVersion() {
	   return "2.5.1";
	}
	

    /**
     * Returns MSH (Message Header) - creates it if necessary
     */
	public MSH getMSH() { 
		return (MSH)getTyped("MSH", MSH.class);
    }
    
    /**
     * Returns EVN (Event Type) - creates it if necessary
     */
	public EVN getEVN() { 
		return (EVN)getTyped("EVN", EVN.class);
    }
    
    /**
     * Returns PID (Patient Identification) - creates it if necessary
     */
	public PID getPID() { 
		return (PID)getTyped("PID", PID.class);
    }
    
    /**
     * Returns ZPD - creates it if necessary
     */
	public ZPD getZPD() { 
		// ZPD is optional and does not repeat. Calling this getter still creates it if it is
		// absent, so a ZPD segment will then be written out when the message is encoded.
		return (ZPD)getTyped("ZPD", ZPD.class);
    }
    
    /**
     * Returns PD1 (Patient Additional Demographic) - creates it if necessary
     */
	public PD1 getPD1() { 
		return (PD1)getTyped("PD1", PD1.class);
    }
    
    /**
     * Returns ARV - creates it if necessary
     */
	public ARV getARV() { 
		return (ARV)getTyped("ARV", ARV.class);
    }
    
    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
	public ROL getROL() { 
		   // This returns the first repetition of the patient-section ROL. If none exists, an
		   // empty one is created and becomes part of the message.
		   return (ROL)getTyped("ROL", ROL.class);
	}

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public ROL getROL(int rep) { 
		return (ROL)getTyped("ROL", rep, ROL.class);
	}

    /**
     * Returns
     * the number of existing repetitions of ROL 
     */
	public int getROLReps() { 
		// This counts only the repetitions that already exist and creates nothing. It returns 0
		// when no ROL has been read or added.
		return getReps("ROL");
	}

	/** 
	 * Returns a reference to the existing reps of ROL
	 */
	public List<ROL> getROLAll() throws HL7Exception {
		// Calling this does not create any repetitions. The list contains only repetitions that
		// already exist, so it can be empty.
		return getAllAsList("ROL", ROL.class);
	}
	
	/**
	 * Inserts a new ROL (Role) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertROL(ROL structure, int rep) throws HL7Exception { 
	    // A rep equal to the current count appends the structure. With 2 existing repetitions, rep
	    // 2 appends and rep 3 throws.
	    super.insertRepetition("ROL", structure, rep);
	}
	

	/**
	 * Inserts a new ROL (Role) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public ROL insertROL(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL", rep);
	}
	
	/**
	 * Removes an existing ROL (Role)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public ROL removeROL(int rep) throws HL7Exception { 
	    // Later repetitions shift down by one. After removing rep 0 from 3 repetitions, the old
	    // rep 1 becomes rep 0.
	    return (ROL)super.removeRepetition("ROL", rep);
	}

    /**
     * Returns
     * CON (Consent Segment) - creates it if necessary
     */
	public CON getCON() { 
		   return (CON)getTyped("CON", CON.class);
	}

    /**
     * Returns
     * CON (Consent Segment) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public CON getCON(int rep) { 
		return (CON)getTyped("CON", rep, CON.class);
	}

    /**
     * Returns
     * the number of existing repetitions of CON 
     */
	public int getCONReps() { 
		return getReps("CON");
	}

	/** 
	 * Returns a reference to the existing reps of CON
	 */
	public List<CON> getCONAll() throws HL7Exception {
		return getAllAsList("CON", CON.class);
	}
	
	/**
	 * Inserts a new CON (Consent Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertCON(CON structure, int rep) throws HL7Exception { 
	    super.insertRepetition("CON", structure, rep);
	}
	

	/**
	 * Inserts a new CON (Consent Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public CON insertCON(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON", rep);
	}
	

	/**
	 * Removes an existing CON (Consent Segment)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public CON removeCON(int rep) throws HL7Exception { 
	    return (CON)super.removeRepetition("CON", rep);
	}

    /**
     * Returns
     * NTE (Notes and Comments Segment) - creates it if necessary
     */
	public NTE getNTE() { 
		   return (NTE)getTyped("NTE", NTE.class);
	}

    /**
     * Returns
     * NTE (Notes and Comments Segment) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public NTE getNTE(int rep) { 
		return (NTE)getTyped("NTE", rep, NTE.class);
	}

    /**
     * Returns
     * the number of existing repetitions of NTE 
     */
	public int getNTEReps() { 
		return getReps("NTE");
	}

	/** 
	 * Returns a reference to the existing reps of NTE
	 */
	public List<NTE> getNTEAll() throws HL7Exception {
		return getAllAsList("NTE", NTE.class);
	}
	
	/**
	 * Inserts a new NTE (Notes and Comments Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
	    super.insertRepetition("NTE", structure, rep);
	}
	

	/**
	 * Inserts a new NTE (Notes and Comments Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
	}
	

	/**
	 * Removes an existing NTE (Notes and Comments Segment)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
	    return (NTE)super.removeRepetition("NTE", rep);
	}

    /**
     * Returns
     * NK1 (Next of Kin Segment) - creates it if necessary
     */
	public NK1 getNK1() { 
		   return (NK1)getTyped("NK1", NK1.class);
	}

    /**
     * Returns
     * NK1 (Next of Kin Segment) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public NK1 getNK1(int rep) { 
		return (NK1)getTyped("NK1", rep, NK1.class);
	}

    /**
     * Returns
     * the number of existing repetitions of NK1 
     */
	public int getNK1Reps() { 
		return getReps("NK1");
	}

	/** 
	 * Returns a reference to the existing reps of NK1
	 */
	public List<NK1> getNK1All() throws HL7Exception {
		return getAllAsList("NK1", NK1.class);
	}
	
	/**
	 * Inserts a new NK1 (Next of Kin Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
	    super.insertRepetition("NK1", structure, rep);
	}
	

	/**
	 * Inserts a new NK1 (Next of Kin Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public NK1 insertNK1(int rep) throws HL7Exception { 
		return (NK1)super.insertRepetition("NK1", rep);
	}
	

	/**
	 * Removes an existing NK1 (Next of Kin Segment)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public NK1 removeNK1(int rep) throws HL7Exception { 
	    return (NK1)super.removeRepetition("NK1", rep);
	}

    /**
     * Returns PV1 (Patient Visit) - creates it if necessary
     */
	public PV1 getPV1() { 
		return (PV1)getTyped("PV1", PV1.class);
    }
    
    /**
     * Returns PV2 (Patient Visit - Additional Information) - creates it if necessary
     */
	public PV2 getPV2() { 
		return (PV2)getTyped("PV2", PV2.class);
    }
    
    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
	public ROL getROL2() { 
		   // This reads the visit-section ROL (the name "ROL2"), not the one after PID. Both
		   // entries hold ROL segments, so the element type alone cannot show which one you have.
		   return (ROL)getTyped("ROL2", ROL.class);
	}

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public ROL getROL2(int rep) { 
		// Reading one index past the last existing repetition creates a new empty repetition. An
		// index further beyond that fails inside getTyped.
		return (ROL)getTyped("ROL2", rep, ROL.class);
	}

    /**
     * Returns
     * the number of existing repetitions of ROL2 
     */
	public int getROL2Reps() { 
		return getReps("ROL2");
	}

	/** 
	 * Returns a reference to the existing reps of ROL2
	 */
	public List<ROL> getROL2All() throws HL7Exception {
		return getAllAsList("ROL2", ROL.class);
	}
	
	/**
	 * Inserts a new ROL2 (Role) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertROL2(ROL structure, int rep) throws HL7Exception { 
	    super.insertRepetition("ROL2", structure, rep);
	}
	

	/**
	 * Inserts a new ROL2 (Role) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public ROL insertROL2(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL2", rep);
	}
	

	/**
	 * Removes an existing ROL2 (Role)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public ROL removeROL2(int rep) throws HL7Exception { 
	    return (ROL)super.removeRepetition("ROL2", rep);
	}

    /**
     * Returns ZPV - creates it if necessary
     */
	public ZPV getZPV() { 
		return (ZPV)getTyped("ZPV", ZPV.class);
    }
    
    /**
     * Returns ZIF - creates it if necessary
     */
	public ZIF getZIF() { 
		return (ZIF)getTyped("ZIF", ZIF.class);
    }
    
    /**
     * Returns
     * OBX (Observation/Result) - creates it if necessary
     */
	public OBX getOBX() { 
		   return (OBX)getTyped("OBX", OBX.class);
	}

    /**
     * Returns
     * OBX (Observation/Result) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public OBX getOBX(int rep) { 
		return (OBX)getTyped("OBX", rep, OBX.class);
	}

    /**
     * Returns
     * the number of existing repetitions of OBX 
     */
	public int getOBXReps() { 
		return getReps("OBX");
	}

	/** 
	 * Returns a reference to the existing reps of OBX
	 */
	public List<OBX> getOBXAll() throws HL7Exception {
		return getAllAsList("OBX", OBX.class);
	}
	
	/**
	 * Inserts a new OBX (Observation/Result) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertOBX(OBX structure, int rep) throws HL7Exception { 
	    super.insertRepetition("OBX", structure, rep);
	}
	

	/**
	 * Inserts a new OBX (Observation/Result) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public OBX insertOBX(int rep) throws HL7Exception { 
		return (OBX)super.insertRepetition("OBX", rep);
	}
	

	/**
	 * Removes an existing OBX (Observation/Result)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public OBX removeOBX(int rep) throws HL7Exception { 
	    return (OBX)super.removeRepetition("OBX", rep);
	}

    /**
     * Returns
     * AL1 (Patient Allergy Information) - creates it if necessary
     */
	public AL1 getAL1() { 
		   return (AL1)getTyped("AL1", AL1.class);
	}

    /**
     * Returns
     * AL1 (Patient Allergy Information) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public AL1 getAL1(int rep) { 
		return (AL1)getTyped("AL1", rep, AL1.class);
	}

    /**
     * Returns
     * the number of existing repetitions of AL1 
     */
	public int getAL1Reps() { 
		return getReps("AL1");
	}

	/** 
	 * Returns a reference to the existing reps of AL1
	 */
	public List<AL1> getAL1All() throws HL7Exception {
		return getAllAsList("AL1", AL1.class);
	}
	
	/**
	 * Inserts a new AL1 (Patient Allergy Information) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
	    super.insertRepetition("AL1", structure, rep);
	}
	

	/**
	 * Inserts a new AL1 (Patient Allergy Information) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public AL1 insertAL1(int rep) throws HL7Exception { 
		return (AL1)super.insertRepetition("AL1", rep);
	}
	

	/**
	 * Removes an existing AL1 (Patient Allergy Information)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public AL1 removeAL1(int rep) throws HL7Exception { 
	    return (AL1)super.removeRepetition("AL1", rep);
	}

    /**
     * Returns
     * CON (Consent Segment) - creates it if necessary
     */
	public CON getCON2() { 
		   // This reads the second consent entry ("CON2"), the one after AL1, not the one after
		   // ARV/ROL.
		   return (CON)getTyped("CON2", CON.class);
	}

    /**
     * Returns
     * CON (Consent Segment) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public CON getCON2(int rep) { 
		return (CON)getTyped("CON2", rep, CON.class);
	}

    /**
     * Returns
     * the number of existing repetitions of CON2 
     */
	public int getCON2Reps() { 
		return getReps("CON2");
	}

	/** 
	 * Returns a reference to the existing reps of CON2
	 */
	public List<CON> getCON2All() throws HL7Exception {
		return getAllAsList("CON2", CON.class);
	}
	
	/**
	 * Inserts a new CON2 (Consent Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertCON2(CON structure, int rep) throws HL7Exception { 
	    super.insertRepetition("CON2", structure, rep);
	}
	

	/**
	 * Inserts a new CON2 (Consent Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public CON insertCON2(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON2", rep);
	}
	

	/**
	 * Removes an existing CON2 (Consent Segment)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public CON removeCON2(int rep) throws HL7Exception { 
	    return (CON)super.removeRepetition("CON2", rep);
	}

    /**
     * Returns
     * NTE (Notes and Comments Segment) - creates it if necessary
     */
	public NTE getNTE2() { 
		   // This reads the second notes entry ("NTE2"), the one after AL1/CON2, not the one after
		   // PID.
		   return (NTE)getTyped("NTE2", NTE.class);
	}

    /**
     * Returns
     * NTE (Notes and Comments Segment) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public NTE getNTE2(int rep) { 
		return (NTE)getTyped("NTE2", rep, NTE.class);
	}

    /**
     * Returns
     * the number of existing repetitions of NTE2 
     */
	public int getNTE2Reps() { 
		return getReps("NTE2");
	}

	/** 
	 * Returns a reference to the existing reps of NTE2
	 */
	public List<NTE> getNTE2All() throws HL7Exception {
		return getAllAsList("NTE2", NTE.class);
	}
	
	/**
	 * Inserts a new NTE2 (Notes and Comments Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
	    super.insertRepetition("NTE2", structure, rep);
	}
	

	/**
	 * Inserts a new NTE2 (Notes and Comments Segment) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public NTE insertNTE2(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE2", rep);
	}
	

	/**
	 * Removes an existing NTE2 (Notes and Comments Segment)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public NTE removeNTE2(int rep) throws HL7Exception { 
	    return (NTE)super.removeRepetition("NTE2", rep);
	}

    /**
     * Returns
     * DG1 (Diagnosis Information) - creates it if necessary
     */
	public DG1 getDG1() { 
		   return (DG1)getTyped("DG1", DG1.class);
	}

    /**
     * Returns
     * DG1 (Diagnosis Information) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public DG1 getDG1(int rep) { 
		return (DG1)getTyped("DG1", rep, DG1.class);
	}

    /**
     * Returns
     * the number of existing repetitions of DG1 
     */
	public int getDG1Reps() { 
		return getReps("DG1");
	}

	/** 
	 * Returns a reference to the existing reps of DG1
	 */
	public List<DG1> getDG1All() throws HL7Exception {
		return getAllAsList("DG1", DG1.class);
	}
	
	/**
	 * Inserts a new DG1 (Diagnosis Information) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
	    super.insertRepetition("DG1", structure, rep);
	}
	

	/**
	 * Inserts a new DG1 (Diagnosis Information) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public DG1 insertDG1(int rep) throws HL7Exception { 
		return (DG1)super.insertRepetition("DG1", rep);
	}
	

	/**
	 * Removes an existing DG1 (Diagnosis Information)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public DG1 removeDG1(int rep) throws HL7Exception { 
	    return (DG1)super.removeRepetition("DG1", rep);
	}

    /**
     * Returns
     * PR1 (Procedures) - creates it if necessary
     */
	public PR1 getPR1() { 
		   return (PR1)getTyped("PR1", PR1.class);
	}

    /**
     * Returns
     * PR1 (Procedures) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public PR1 getPR1(int rep) { 
		return (PR1)getTyped("PR1", rep, PR1.class);
	}

    /**
     * Returns
     * the number of existing repetitions of PR1 
     */
	public int getPR1Reps() { 
		return getReps("PR1");
	}

	/** 
	 * Returns a reference to the existing reps of PR1
	 */
	public List<PR1> getPR1All() throws HL7Exception {
		return getAllAsList("PR1", PR1.class);
	}
	
	/**
	 * Inserts a new PR1 (Procedures) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
	    super.insertRepetition("PR1", structure, rep);
	}
	

	/**
	 * Inserts a new PR1 (Procedures) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public PR1 insertPR1(int rep) throws HL7Exception { 
		return (PR1)super.insertRepetition("PR1", rep);
	}
	

	/**
	 * Removes an existing PR1 (Procedures)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public PR1 removePR1(int rep) throws HL7Exception { 
	    return (PR1)super.removeRepetition("PR1", rep);
	}

    /**
     * Returns GT1 (Guarantor) - creates it if necessary
     */
	public GT1 getGT1() { 
		return (GT1)getTyped("GT1", GT1.class);
    }
    
    /**
     * Returns
     * ZG1 - creates it if necessary
     */
	public ZG1 getZG1() { 
		   return (ZG1)getTyped("ZG1", ZG1.class);
	}

    /**
     * Returns
     * ZG1 - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public ZG1 getZG1(int rep) { 
		return (ZG1)getTyped("ZG1", rep, ZG1.class);
	}

    /**
     * Returns
     * the number of existing repetitions of ZG1 
     */
	public int getZG1Reps() { 
		return getReps("ZG1");
	}

	/** 
	 * Returns a reference to the existing reps of ZG1
	 */
	public List<ZG1> getZG1All() throws HL7Exception {
		return getAllAsList("ZG1", ZG1.class);
	}
	
	/**
	 * Inserts a new ZG1 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
	    super.insertRepetition("ZG1", structure, rep);
	}
	

	/**
	 * Inserts a new ZG1 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public ZG1 insertZG1(int rep) throws HL7Exception { 
		return (ZG1)super.insertRepetition("ZG1", rep);
	}
	

	/**
	 * Removes an existing ZG1
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public ZG1 removeZG1(int rep) throws HL7Exception { 
	    return (ZG1)super.removeRepetition("ZG1", rep);
	}

    /**
     * Returns
     * ADT_A04_G3O (a Group object) - creates it if necessary
     */
	public ADT_A04_G3O getG3O() { 
		   // The name used here is "G3O", without the message prefix, and it must match the name
		   // under which init registered the group.
		   return (ADT_A04_G3O)getTyped("G3O", ADT_A04_G3O.class);
	}

    /**
     * Returns
     * ADT_A04_G3O (a Group object) - creates it if necessary
     * @param rep The repetition position (0-indexed)
     */
	public ADT_A04_G3O getG3O(int rep) { 
		// A new repetition of the group is created empty, with none of its child segments filled
		// in.
		return (ADT_A04_G3O)getTyped("G3O", rep, ADT_A04_G3O.class);
	}

    /**
     * Returns
     * the number of existing repetitions of G3O 
     */
	public int getG3OReps() { 
		return getReps("G3O");
	}

	/** 
	 * Returns a reference to the existing reps of ADT_A04_G3O
	 */
	public List<ADT_A04_G3O> getG3OAll() throws HL7Exception {
		return getAllAsList("G3O", ADT_A04_G3O.class);
	}
	
	/**
	 * Inserts a new G3O (a Group object) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public void insertG3O(ADT_A04_G3O structure, int rep) throws HL7Exception { 
	    super.insertRepetition("G3O", structure, rep);
	}
	

	/**
	 * Inserts a new G3O (a Group object) 
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.  
	 */
	public ADT_A04_G3O insertG3O(int rep) throws HL7Exception { 
		return (ADT_A04_G3O)super.insertRepetition("G3O", rep);
	}
	

	/**
	 * Removes an existing G3O (a Group object)
	 * @param rep The repetition position (0-indexed)
	 * @throws HL7Exception if the repetition requested is not a valid repetition index 
	 *     (ie. greater or equal to getMaxReps()) 
	 */
	public ADT_A04_G3O removeG3O(int rep) throws HL7Exception { 
	    return (ADT_A04_G3O)super.removeRepetition("G3O", rep);
	}

    /**
     * Returns ACC (Accident Information) - creates it if necessary
     */
	public ACC getACC() { 
		return (ACC)getTyped("ACC", ACC.class);
    }
    
    /**
     * Returns UB2 - creates it if necessary
     */
	public UB2 getUB2() { 
		return (UB2)getTyped("UB2", UB2.class);
    }
    


}
