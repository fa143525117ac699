package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A01_G3O;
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

/** 
 *<p>Represents an ADT_A01 message structure.
 * This structure contains the following elements: </p>
 *<ol>
 *<li>0: MSH (MSH) </li>
 *<li>1: EVN (EVN) </li>
 *<li>2: PID (PID) </li>
 *<li>3: ZPD (ZPD) optional </li>
 *<li>4: PD1 (PD1) optional </li>
 *<li>5: ARV (ARV) optional </li>
 *<li>6: ROL (ROL) optional repeating</li>
 *<li>7: CON (CON) optional repeating</li>
 *<li>8: NTE (NTE) optional repeating</li>
 *<li>9: NK1 (NK1) optional repeating</li>
 *<li>10: PV1 (PV1) optional </li>
 *<li>11: PV2 (PV2) optional </li>
 *<li>12: ROL (ROL) optional repeating</li>
 *<li>13: ZPV (ZPV) optional </li>
 *<li>14: ZIF (ZIF) optional </li>
 *<li>15: OBX (OBX) optional repeating</li>
 *<li>16: AL1 (AL1) optional repeating</li>
 *<li>17: CON (CON) optional repeating</li>
 *<li>18: NTE (NTE) optional repeating</li>
 *<li>19: DG1 (DG1) optional repeating</li>
 *<li>20: PR1 (PR1) optional repeating</li>
 *<li>21: GT1 (GT1) optional </li>
 *<li>22: ZG1 (ZG1) optional repeating</li>
 *<li>23: G3O (ADT_A01_G3O) optional repeating</li>
 *<li>24: ACC (ACC) optional </li>
 *<li>25: UB2 (UB2) optional </li>
 *</ol>
 */
public class ADT_A01 extends AbstractMessage  {

	/** 
	 * Creates a new ADT_A01 message with DefaultModelClassFactory. 
	 */
    public ADT_A01() { 
       // Defaults to a DefaultModelClassFactory, which resolves segment classes for this message.
       this(new DefaultModelClassFactory());
    }

	/** 
	 * Creates a new ADT_A01 message with custom ModelClassFactory.
	 */
    public  ADT_A01(ModelClassFactory factory) {
       super(factory);
       // init must run after super(factory) so that the structures are registered before any
       // getter is used.
       init(factory);
    }

	/**
	 * Registers the 26 children in message order, and the parser matches incoming segments against
	 * this order. For a message this uses two flags: required and repeating. Only MSH, EVN and PID
	 * are required.
	 */
	private void init(ModelClassFactory factory) {
		try {
			// MSH, EVN and PID are the only required children, so a message without them does not
			// validate.
			this.add(MSH.class, true, false);
			this.add(EVN.class, true, false);
			this.add(PID.class, true, false);
			this.add(ZPD.class, false, false);
			this.add(PD1.class, false, false);
			this.add(ARV.class, false, false);
			// The first ROL is registered under the name "ROL"; the second ROL added later gets
			// the name "ROL2".
			this.add(ROL.class, false, true);
			// As with ROL, this first CON keeps the name "CON" and the later one becomes "CON2".
			this.add(CON.class, false, true);
			// This first NTE is "NTE"; the one after AL1 becomes "NTE2".
			this.add(NTE.class, false, true);
			this.add(NK1.class, false, true);
			this.add(PV1.class, false, false);
			this.add(PV2.class, false, false);
			// A repeated segment type gets a numeric suffix, so this ROL is reached through the
			// ROL2 accessors.
			this.add(ROL.class, false, true);
			this.add(ZPV.class, false, false);
			this.add(ZIF.class, false, false);
			this.add(OBX.class, false, true);
			this.add(AL1.class, false, true);
			// Second CON, named "CON2", placed after AL1 and before the second NTE.
			this.add(CON.class, false, true);
			// Second NTE, named "NTE2".
			this.add(NTE.class, false, true);
			this.add(DG1.class, false, true);
			this.add(PR1.class, false, true);
			this.add(GT1.class, false, false);
			this.add(ZG1.class, false, true);
			// G3O is a repeating group, not a segment, and is placed between ZG1 and ACC.
			this.add(ADT_A01_G3O.class, false, true);
			this.add(ACC.class, false, false);
			this.add(UB2.class, false, false);
		} catch(HL7Exception e) {
			// The error is only logged, so every child after the one that failed is missing from
			// the structure.
			log.error("Unexpected error creating ADT_A01 - this is probably a bug in the source code generator.", e);
		}
	}




    /** 
	 * Returns
	 * MSH (Message Header) - creates it if necessary
	 */
	public MSH getMSH() { 
		// Calling a getter creates an empty segment if none exists yet, so reading an optional
		// segment makes it appear in the structure.
		return (MSH)this.getTyped("MSH", MSH.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * EVN (Event Type) - creates it if necessary
	 */
	public EVN getEVN() { 
		return (EVN)this.getTyped("EVN", EVN.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * PID (Patient Identification) - creates it if necessary
	 */
	public PID getPID() { 
		return (PID)this.getTyped("PID", PID.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * ZPD (ZPD) - creates it if necessary
	 */
	public ZPD getZPD() { 
		return (ZPD)this.getTyped("ZPD", ZPD.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * PD1 (Patient Additional Demographic) - creates it if necessary
	 */
	public PD1 getPD1() { 
		return (PD1)this.getTyped("PD1", PD1.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * ARV (ARV) - creates it if necessary
	 */
	public ARV getARV() { 
		return (ARV)this.getTyped("ARV", ARV.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * ROL (Role) - creates it if necessary
	 */
	public ROL getROL() { 
		// Returns the first repetition of the first ROL, the one before PV1; use getROL2 for the
		// one after PV2.
		return (ROL)this.getTyped("ROL", ROL.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * ROL (Role) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL getROL(int rep) { 
		// The rep index is 0-based; asking for the index equal to the current count creates a new
		// repetition there.
		return (ROL)this.getTyped("ROL", rep, ROL.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * ROL (Role).  Note that if none are defined, zero is returned.
	 
	 */
	public int getROLReps() { 
		// Counts only the first ROL block; ROL2 repetitions are counted separately by getROL2Reps.
		return this.getReps("ROL");
	} 
	
	/** 
	 * Returns a "typed" list of all ROL instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<ROL> getROLAll() throws HL7Exception { 
		return getAllAsList("ROL", ROL.class);
	} 
	
	/** 
	 * Inserts a specific repetition of ROL (Role) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertROL(ROL structure, int rep) throws HL7Exception { 
		super.insertRepetition( "ROL", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of ROL (Role) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public ROL insertROL(int rep) throws HL7Exception { 
		// Inserting at rep moves any later repetitions up one index; for example, inserting at 1
		// into [a, b] gives [a, new, b].
		return (ROL)super.insertRepetition("ROL", rep) ;
	} 

	/** 
	 * Removes a specific repetition of ROL (Role)
	 
	*/
	public ROL removeROL(int rep) throws HL7Exception { 
		// Later repetitions move down one index, so callers holding indexes past rep must adjust
		// them.
		return (ROL)super.removeRepetition("ROL", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * CON (Consent) - creates it if necessary
	 */
	public CON getCON() { 
		// Returns the first CON block, the one before NK1; the block after AL1 is reached through
		// getCON2.
		return (CON)this.getTyped("CON", CON.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * CON (Consent) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON getCON(int rep) { 
		return (CON)this.getTyped("CON", rep, CON.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * CON (Consent).  Note that if none are defined, zero is returned.
	 
	 */
	public int getCONReps() { 
		return this.getReps("CON");
	} 
	
	/** 
	 * Returns a "typed" list of all CON instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<CON> getCONAll() throws HL7Exception { 
		return getAllAsList("CON", CON.class);
	} 
	
	/** 
	 * Inserts a specific repetition of CON (Consent) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertCON(CON structure, int rep) throws HL7Exception { 
		super.insertRepetition( "CON", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of CON (Consent) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public CON insertCON(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON", rep) ;
	} 

	/** 
	 * Removes a specific repetition of CON (Consent)
	 
	*/
	public CON removeCON(int rep) throws HL7Exception { 
		return (CON)super.removeRepetition("CON", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * NTE (Notes and Comments (Patient)) - creates it if necessary
	 */
	public NTE getNTE() { 
		// Returns the NTE block that comes before NK1; the notes after AL1 are reached through
		// getNTE2.
		return (NTE)this.getTyped("NTE", NTE.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * NTE (Notes and Comments (Patient)) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE getNTE(int rep) { 
		return (NTE)this.getTyped("NTE", rep, NTE.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * NTE (Notes and Comments (Patient)).  Note that if none are defined, zero is returned.
	 
	 */
	public int getNTEReps() { 
		return this.getReps("NTE");
	} 
	
	/** 
	 * Returns a "typed" list of all NTE instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<NTE> getNTEAll() throws HL7Exception { 
		return getAllAsList("NTE", NTE.class);
	} 
	
	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments (Patient)) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
		super.insertRepetition( "NTE", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments (Patient)) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep) ;
	} 

	/** 
	 * Removes a specific repetition of NTE (Notes and Comments (Patient))
	 
	*/
	public NTE removeNTE(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * NK1 (Next of Kin / Associated Parties) - creates it if necessary
	 */
	public NK1 getNK1() { 
		// NK1 repeats, and each of these calls acts on the NK1 repetition at the given index.
		return (NK1)this.getTyped("NK1", NK1.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * NK1 (Next of Kin / Associated Parties) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public NK1 getNK1(int rep) { 
		return (NK1)this.getTyped("NK1", rep, NK1.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * NK1 (Next of Kin / Associated Parties).  Note that if none are defined, zero is returned.
	 
	 */
	public int getNK1Reps() { 
		return this.getReps("NK1");
	} 
	
	/** 
	 * Returns a "typed" list of all NK1 instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<NK1> getNK1All() throws HL7Exception { 
		return getAllAsList("NK1", NK1.class);
	} 
	
	/** 
	 * Inserts a specific repetition of NK1 (Next of Kin / Associated Parties) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "NK1", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of NK1 (Next of Kin / Associated Parties) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public NK1 insertNK1(int rep) throws HL7Exception { 
		return (NK1)super.insertRepetition("NK1", rep) ;
	} 

	/** 
	 * Removes a specific repetition of NK1 (Next of Kin / Associated Parties)
	 
	*/
	public NK1 removeNK1(int rep) throws HL7Exception { 
		return (NK1)super.removeRepetition("NK1", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * PV1 (Patient Visit) - creates it if necessary
	 */
	public PV1 getPV1() { 
		return (PV1)this.getTyped("PV1", PV1.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * PV2 (Patient Visit - Additional Information) - creates it if necessary
	 */
	public PV2 getPV2() { 
		return (PV2)this.getTyped("PV2", PV2.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * ROL (Role) - creates it if necessary
	 */
	public ROL getROL2() { 
		// Uses the name "ROL2", the second ROL position after PV2; using "ROL" here would read the
		// earlier block instead.
		return (ROL)this.getTyped("ROL2", ROL.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * ROL (Role) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL getROL2(int rep) { 
		return (ROL)this.getTyped("ROL2", rep, ROL.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * ROL (Role).  Note that if none are defined, zero is returned.
	 
	 */
	public int getROL2Reps() { 
		// Kept separate from getROLReps; for example, 2 ROL and 1 ROL2 segments give counts of 2
		// and 1.
		return this.getReps("ROL2");
	} 
	
	/** 
	 * Returns a "typed" list of all ROL instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<ROL> getROL2All() throws HL7Exception { 
		return getAllAsList("ROL2", ROL.class);
	} 
	
	/** 
	 * Inserts a specific repetition of ROL (Role) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertROL2(ROL structure, int rep) throws HL7Exception { 
		super.insertRepetition( "ROL2", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of ROL (Role) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public ROL insertROL2(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL2", rep) ;
	} 

	/** 
	 * Removes a specific repetition of ROL (Role)
	 
	*/
	public ROL removeROL2(int rep) throws HL7Exception { 
		return (ROL)super.removeRepetition("ROL2", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * ZPV (ZPV) - creates it if necessary
	 */
	public ZPV getZPV() { 
		return (ZPV)this.getTyped("ZPV", ZPV.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * ZIF (ZIF) - creates it if necessary
	 */
	public ZIF getZIF() { 
		return (ZIF)this.getTyped("ZIF", ZIF.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * OBX (Observation/Result) - creates it if necessary
	 */
	public OBX getOBX() { 
		return (OBX)this.getTyped("OBX", OBX.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * OBX (Observation/Result) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public OBX getOBX(int rep) { 
		return (OBX)this.getTyped("OBX", rep, OBX.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * OBX (Observation/Result).  Note that if none are defined, zero is returned.
	 
	 */
	public int getOBXReps() { 
		return this.getReps("OBX");
	} 
	
	/** 
	 * Returns a "typed" list of all OBX instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<OBX> getOBXAll() throws HL7Exception { 
		return getAllAsList("OBX", OBX.class);
	} 
	
	/** 
	 * Inserts a specific repetition of OBX (Observation/Result) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertOBX(OBX structure, int rep) throws HL7Exception { 
		super.insertRepetition( "OBX", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of OBX (Observation/Result) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public OBX insertOBX(int rep) throws HL7Exception { 
		return (OBX)super.insertRepetition("OBX", rep) ;
	} 

	/** 
	 * Removes a specific repetition of OBX (Observation/Result)
	 
	*/
	public OBX removeOBX(int rep) throws HL7Exception { 
		return (OBX)super.removeRepetition("OBX", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * AL1 (Patient Allergy Information) - creates it if necessary
	 */
	public AL1 getAL1() { 
		return (AL1)this.getTyped("AL1", AL1.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * AL1 (Patient Allergy Information) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public AL1 getAL1(int rep) { 
		return (AL1)this.getTyped("AL1", rep, AL1.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * AL1 (Patient Allergy Information).  Note that if none are defined, zero is returned.
	 
	 */
	public int getAL1Reps() { 
		return this.getReps("AL1");
	} 
	
	/** 
	 * Returns a "typed" list of all AL1 instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<AL1> getAL1All() throws HL7Exception { 
		return getAllAsList("AL1", AL1.class);
	} 
	
	/** 
	 * Inserts a specific repetition of AL1 (Patient Allergy Information) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "AL1", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of AL1 (Patient Allergy Information) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public AL1 insertAL1(int rep) throws HL7Exception { 
		return (AL1)super.insertRepetition("AL1", rep) ;
	} 

	/** 
	 * Removes a specific repetition of AL1 (Patient Allergy Information)
	 
	*/
	public AL1 removeAL1(int rep) throws HL7Exception { 
		return (AL1)super.removeRepetition("AL1", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * CON (Consent) - creates it if necessary
	 */
	public CON getCON2() { 
		// Uses the name "CON2", the block placed after AL1.
		return (CON)this.getTyped("CON2", CON.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * CON (Consent) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON getCON2(int rep) { 
		return (CON)this.getTyped("CON2", rep, CON.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * CON (Consent).  Note that if none are defined, zero is returned.
	 
	 */
	public int getCON2Reps() { 
		return this.getReps("CON2");
	} 
	
	/** 
	 * Returns a "typed" list of all CON instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<CON> getCON2All() throws HL7Exception { 
		return getAllAsList("CON2", CON.class);
	} 
	
	/** 
	 * Inserts a specific repetition of CON (Consent) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertCON2(CON structure, int rep) throws HL7Exception { 
		super.insertRepetition( "CON2", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of CON (Consent) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public CON insertCON2(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON2", rep) ;
	} 

	/** 
	 * Removes a specific repetition of CON (Consent)
	 
	*/
	public CON removeCON2(int rep) throws HL7Exception { 
		return (CON)super.removeRepetition("CON2", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * NTE (Notes and Comments (Patient)) - creates it if necessary
	 */
	public NTE getNTE2() { 
		// Uses the name "NTE2", the notes placed after the second CON and before DG1.
		return (NTE)this.getTyped("NTE2", NTE.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * NTE (Notes and Comments (Patient)) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE getNTE2(int rep) { 
		return (NTE)this.getTyped("NTE2", rep, NTE.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * NTE (Notes and Comments (Patient)).  Note that if none are defined, zero is returned.
	 
	 */
	public int getNTE2Reps() { 
		return this.getReps("NTE2");
	} 
	
	/** 
	 * Returns a "typed" list of all NTE instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<NTE> getNTE2All() throws HL7Exception { 
		return getAllAsList("NTE2", NTE.class);
	} 
	
	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments (Patient)) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
		super.insertRepetition( "NTE2", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments (Patient)) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public NTE insertNTE2(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE2", rep) ;
	} 

	/** 
	 * Removes a specific repetition of NTE (Notes and Comments (Patient))
	 
	*/
	public NTE removeNTE2(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE2", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * DG1 (Diagnosis) - creates it if necessary
	 */
	public DG1 getDG1() { 
		return (DG1)this.getTyped("DG1", DG1.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * DG1 (Diagnosis) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public DG1 getDG1(int rep) { 
		return (DG1)this.getTyped("DG1", rep, DG1.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * DG1 (Diagnosis).  Note that if none are defined, zero is returned.
	 
	 */
	public int getDG1Reps() { 
		return this.getReps("DG1");
	} 
	
	/** 
	 * Returns a "typed" list of all DG1 instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<DG1> getDG1All() throws HL7Exception { 
		return getAllAsList("DG1", DG1.class);
	} 
	
	/** 
	 * Inserts a specific repetition of DG1 (Diagnosis) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "DG1", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of DG1 (Diagnosis) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public DG1 insertDG1(int rep) throws HL7Exception { 
		return (DG1)super.insertRepetition("DG1", rep) ;
	} 

	/** 
	 * Removes a specific repetition of DG1 (Diagnosis)
	 
	*/
	public DG1 removeDG1(int rep) throws HL7Exception { 
		return (DG1)super.removeRepetition("DG1", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * PR1 (Procedures) - creates it if necessary
	 */
	public PR1 getPR1() { 
		return (PR1)this.getTyped("PR1", PR1.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * PR1 (Procedures) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public PR1 getPR1(int rep) { 
		return (PR1)this.getTyped("PR1", rep, PR1.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * PR1 (Procedures).  Note that if none are defined, zero is returned.
	 
	 */
	public int getPR1Reps() { 
		return this.getReps("PR1");
	} 
	
	/** 
	 * Returns a "typed" list of all PR1 instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<PR1> getPR1All() throws HL7Exception { 
		return getAllAsList("PR1", PR1.class);
	} 
	
	/** 
	 * Inserts a specific repetition of PR1 (Procedures) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "PR1", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of PR1 (Procedures) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public PR1 insertPR1(int rep) throws HL7Exception { 
		return (PR1)super.insertRepetition("PR1", rep) ;
	} 

	/** 
	 * Removes a specific repetition of PR1 (Procedures)
	 
	*/
	public PR1 removePR1(int rep) throws HL7Exception { 
		return (PR1)super.removeRepetition("PR1", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * GT1 (Guarantor) - creates it if necessary
	 */
	public GT1 getGT1() { 
		return (GT1)this.getTyped("GT1", GT1.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * ZG1 (ZG1) - creates it if necessary
	 */
	public ZG1 getZG1() { 
		return (ZG1)this.getTyped("ZG1", ZG1.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * ZG1 (ZG1) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public ZG1 getZG1(int rep) { 
		return (ZG1)this.getTyped("ZG1", rep, ZG1.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * ZG1 (ZG1).  Note that if none are defined, zero is returned.
	 
	 */
	public int getZG1Reps() { 
		return this.getReps("ZG1");
	} 
	
	/** 
	 * Returns a "typed" list of all ZG1 instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<ZG1> getZG1All() throws HL7Exception { 
		return getAllAsList("ZG1", ZG1.class);
	} 
	
	/** 
	 * Inserts a specific repetition of ZG1 (ZG1) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
		super.insertRepetition( "ZG1", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of ZG1 (ZG1) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public ZG1 insertZG1(int rep) throws HL7Exception { 
		return (ZG1)super.insertRepetition("ZG1", rep) ;
	} 

	/** 
	 * Removes a specific repetition of ZG1 (ZG1)
	 
	*/
	public ZG1 removeZG1(int rep) throws HL7Exception { 
		return (ZG1)super.removeRepetition("ZG1", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * G3O (ADT_A01_G3O) - creates it if necessary
	 */
	public ADT_A01_G3O getG3O() { 
		// Returns the first G3O group repetition and creates it if it is absent.
		return (ADT_A01_G3O)this.getTyped("G3O", ADT_A01_G3O.class);
	}
	
	
	
	
	/** 
	 * Returns a specific repetition of
	 * G3O (ADT_A01_G3O) - creates it if necessary
	 * * @param rep The repetition index (0-indexed)
	 */
	public ADT_A01_G3O getG3O(int rep) { 
		return (ADT_A01_G3O)this.getTyped("G3O", rep, ADT_A01_G3O.class);
	}
	
	/** 
	 * Returns a count of the current number of repetitions of
	 * G3O (ADT_A01_G3O).  Note that if none are defined, zero is returned.
	 
	 */
	public int getG3OReps() { 
		return this.getReps("G3O");
	} 
	
	/** 
	 * Returns a "typed" list of all G3O instances.  Note that this 
	 * <i>creates</i> 0 instance if one does not already exist.
	 
	 */
	public java.util.List<ADT_A01_G3O> getG3OAll() throws HL7Exception { 
		return getAllAsList("G3O", ADT_A01_G3O.class);
	} 
	
	/** 
	 * Inserts a specific repetition of G3O (ADT_A01_G3O) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, ca.uhn.hl7v2.model.Structure, int) 
	 */
	public void insertG3O(ADT_A01_G3O structure, int rep) throws HL7Exception { 
		// Puts the given group at index rep and moves later G3O repetitions up by one.
		super.insertRepetition( "G3O", structure, rep) ;
	} 

	/** 
	 * Inserts a specific repetition of G3O (ADT_A01_G3O) at a specific index
	 * @see ca.uhn.hl7v2.model.AbstractGroup#insertRepetition(String, int) 
	 */
	public ADT_A01_G3O insertG3O(int rep) throws HL7Exception { 
		return (ADT_A01_G3O)super.insertRepetition("G3O", rep) ;
	} 

	/** 
	 * Removes a specific repetition of G3O (ADT_A01_G3O)
	 
	*/
	public ADT_A01_G3O removeG3O(int rep) throws HL7Exception { 
		return (ADT_A01_G3O)super.removeRepetition("G3O", rep) ;
	}
	
	
	
	
	/** 
	 * Returns
	 * ACC (Accident) - creates it if necessary
	 */
	public ACC getACC() { 
		return (ACC)this.getTyped("ACC", ACC.class);
	}
	
	
	
	
	/** 
	 * Returns
	 * UB2 (UB2) - creates it if necessary
	 */
	public UB2 getUB2() { 
		return (UB2)this.getTyped("UB2", UB2.class);
	}
	
	
	


}
