package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A05_G3O;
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

/** <p>Represents an HL7 ADT_A05 message structure. This structure contains the 
 * following elements: </p>
 * <ul>
     * <li>1: MSH (Message Header) <b> </b> </li>
     * <li>2: EVN (Event Type) <b> </b> </li>
     * <li>3: PID (Patient Identification) <b> </b> </li>
     * <li>4: ZPD (Custom Patient Details) <b>optional </b> </li>
     * <li>5: PD1 (Patient Additional Demographic) <b>optional </b> </li>
     * <li>6: ARV (Advance Directives Repetition) <b>optional </b> </li>
     * <li>7: ROL (Role) <b>optional repeating</b> </li>
     * <li>8: CON (Consents Status) <b>optional repeating</b> </li>
     * <li>9: NTE (Notes And Comments) <b>optional repeating</b> </li>
     * <li>10: NK1 (Next of Kin / Associated Parties) <b>optional repeating</b> </li>
     * <li>11: PV1 (Patient Visit) <b>optional </b> </li>
     * <li>12: PV2 (Patient Visit - Additional Information) <b>optional </b> </li>
     * <li>13: ROL2 (Role) <b>optional repeating</b> </li>
     * <li>14: ZPV (Custom Patient Visit Details) <b>optional </b> </li>
     * <li>15: ZIF (Custom ZIF) <b>optional </b> </li>
     * <li>16: OBX (Observation/Result) <b>optional repeating</b> </li>
     * <li>17: AL1 (Patient Allergy Information) <b>optional repeating</b> </li>
     * <li>18: CON2 (Consents Status) <b>optional repeating</b> </li>
     * <li>19: NTE2 (Notes And Comments) <b>optional repeating</b> </li>
     * <li>20: DG1 (Diagnosis) <b>optional repeating</b> </li>
     * <li>21: PR1 (Procedure Repetition) <b>optional repeating</b> </li>
     * <li>22: GT1 (Guarantor Repetition) <b>optional </b> </li>
     * <li>23: ZG1 (Custom Guarantor) <b>optional repeating</b> </li>
     * <li>24: G3O (information) <b>optional repeating</b> </li>
     * <li>25: ACC (Accident) <b>optional </b> </li>
     * <li>26: UB2 (UB82 Data) <b>optional </b> </li>
 * </ul>
 */
public class ADT_A05 extends AbstractMessage  {

	/** 
     * Creates a new ADT_A05 message with DefaultModelClassFactory. 
     */
    public ADT_A05() { 
       // This uses the default factory, so child classes come from the library's default lookup
       // unless the other constructor is given a different factory.
       this(new DefaultModelClassFactory());
    }

	/** 
     * Creates a new ADT_A05 message with custom ModelClassFactory. 
     * 
     * @param factory ModelClassFactory. 
     */
	public ADT_A05(ModelClassFactory factory) {
	   // The superclass has to be built with the factory before init adds any children to it.
	   super(factory);
	   init(factory);
	}

	/**
	 * This registers every child structure of the message once, in order. It runs from the
	 * constructor after super(factory), so the group is already set up before anything is added.
	 */
	private void init(ModelClassFactory factory) {
	   try {
			// The order of these add calls fixes the order segments take in the structure, and so
			// the order the parser expects them and the encoder writes them. Inserting or moving a
			// line shifts every later position, and the getters below still look each one up by
			// name.
			this.add(MSH.class, true, false);
			this.add(EVN.class, true, false);
			this.add(PID.class, true, false);
			this.add(ZPD.class, false, false);
			this.add(PD1.class, false, false);
			this.add(ARV.class, false, false);
			// This is the first ROL, so it takes the plain name "ROL" that getROL and its sibling
			// methods use.
			this.add(ROL.class, false, true);
			this.add(CON.class, false, true);
			this.add(NTE.class, false, true);
			this.add(NK1.class, false, true);
			this.add(PV1.class, false, false);
			this.add(PV2.class, false, false);
			// ROL is added a second time here, after PV1 and PV2. The group stores it under the
			// name "ROL2", which is why the ROL2 accessors below pass "ROL2" and not "ROL".
			// Removing the first ROL line would change which name this one gets.
			this.add(ROL.class, false, true);
			this.add(ZPV.class, false, false);
			this.add(ZIF.class, false, false);
			this.add(OBX.class, false, true);
			this.add(AL1.class, false, true);
			// CON is added a second time, after AL1, so this one is stored as "CON2". The CON2
			// accessors depend on that name.
			this.add(CON.class, false, true);
			// NTE is added a second time, after CON2, so this one is stored as "NTE2". The NTE2
			// accessors depend on that name.
			this.add(NTE.class, false, true);
			this.add(DG1.class, false, true);
			this.add(PR1.class, false, true);
			this.add(GT1.class, false, false);
			this.add(ZG1.class, false, true);
			// This is a nested group, not a segment, and it is repeating. Its accessors find it
			// under the name "G3O".
			this.add(ADT_A05_G3O.class, false, true);
			this.add(ACC.class, false, false);
			this.add(UB2.class, false, false);
		} catch(HL7Exception e) {
			log.error("Unexpected error creating ADT_A05 - this is probably a bug in the source code generator.", e);
		}
	}

    /**
     * Returns "2.5.1"
     */
    public String getVersion() {
        // This fixed version string belongs to the message, independent of any MSH content.
        // Parsing and encoding work from it, so it has to match the 2.5.1 segment classes imported
        // above.
        return "2.5.1";
    }


   /** 
	 * Returns
	 * MSH (Message Header) - creates it if necessary
	 */
	public MSH getMSH() { 
		// MSH is required, and like every getter here it creates the segment if it is absent.
		// Calling a getter is enough to add an empty segment to the message.
		return getTyped("MSH", MSH.class);
    }

   /** 
	 * Returns
	 * EVN (Event Type) - creates it if necessary
	 */
	public EVN getEVN() { 
		return getTyped("EVN", EVN.class);
    }

   /** 
	 * Returns
	 * PID (Patient Identification) - creates it if necessary
	 */
	public PID getPID() { 
		return getTyped("PID", PID.class);
    }

   /** 
	 * Returns
	 * ZPD (Custom Patient Details) - creates it if necessary
	 */
	public ZPD getZPD() { 
		return getTyped("ZPD", ZPD.class);
    }

   /** 
	 * Returns
	 * PD1 (Patient Additional Demographic) - creates it if necessary
	 */
	public PD1 getPD1() { 
		return getTyped("PD1", PD1.class);
    }

   /** 
	 * Returns
	 * ARV (Advance Directives Repetition) - creates it if necessary
	 */
	public ARV getARV() { 
		return getTyped("ARV", ARV.class);
    }

   /** 
	 * Returns
	 * ROL (Role) - creates it if necessary
	 */
	public ROL getROL() { 
		// This returns the first repetition, creating it if there is none. Use getROLReps or
		// getROLAll to test for presence without adding one.
		return getTyped("ROL", ROL.class);
    }
    /**
     * Returns a specific repetition of
     * ROL (Role) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public ROL getROL(int rep) { 
		// The rep index is 0-based. Asking for an index that does not exist yet can create it, so
		// a getter can grow the repetition count.
		return getTyped("ROL", rep, ROL.class);
    }

    /** 
     * Returns the number of existing repetitions of ROL 
     */ 
    public int getROLReps() { 
		// This only counts repetitions that already exist and never creates one. An empty message
		// returns 0.
		return getReps("ROL");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of ROL.
     * <p>
     * Note that unlike {@link #getROL()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ROL> getROLAll() throws HL7Exception {
        // This reads the current repetitions without adding any, so a message without ROL gives an
        // empty list.
        return getAllAsList("ROL", ROL.class);
    }

    /**
     * Inserts a specific repetition of ROL (Role)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertROL(ROL structure, int rep) throws HL7Exception { 
        // This places the caller's segment at position rep under the name "ROL". Later repetitions
        // move up by one, so rep 1 of 3 becomes rep 2.
        super.insertRepetition("ROL", structure, rep);
    }


    /**
     * Inserts a specific repetition of ROL (Role)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public ROL insertROL(int rep) throws HL7Exception { 
        // This creates a new empty ROL at position rep and returns it, cast back from the generic
        // structure.
        return (ROL)super.insertRepetition("ROL", rep);
    }


    /**
     * Removes a specific repetition of ROL (Role)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public ROL removeROL(int rep) throws HL7Exception { 
        // This removes the repetition at rep and returns it. Later repetitions move down by one.
        return (ROL)super.removeRepetition("ROL", rep);
    }


   /** 
	 * Returns
	 * CON (Consents Status) - creates it if necessary
	 */
	public CON getCON() { 
		return getTyped("CON", CON.class);
    }
    /**
     * Returns a specific repetition of
     * CON (Consents Status) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public CON getCON(int rep) { 
		return getTyped("CON", rep, CON.class);
    }

    /** 
     * Returns the number of existing repetitions of CON 
     */ 
    public int getCONReps() { 
		return getReps("CON");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of CON.
     * <p>
     * Note that unlike {@link #getCON()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<CON> getCONAll() throws HL7Exception {
        return getAllAsList("CON", CON.class);
    }

    /**
     * Inserts a specific repetition of CON (Consents Status)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertCON(CON structure, int rep) throws HL7Exception { 
        super.insertRepetition("CON", structure, rep);
    }


    /**
     * Inserts a specific repetition of CON (Consents Status)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public CON insertCON(int rep) throws HL7Exception { 
        return (CON)super.insertRepetition("CON", rep);
    }


    /**
     * Removes a specific repetition of CON (Consents Status)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public CON removeCON(int rep) throws HL7Exception { 
        return (CON)super.removeRepetition("CON", rep);
    }


   /** 
	 * Returns
	 * NTE (Notes And Comments) - creates it if necessary
	 */
	public NTE getNTE() { 
		return getTyped("NTE", NTE.class);
    }
    /**
     * Returns a specific repetition of
     * NTE (Notes And Comments) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public NTE getNTE(int rep) { 
		return getTyped("NTE", rep, NTE.class);
    }

    /** 
     * Returns the number of existing repetitions of NTE 
     */ 
    public int getNTEReps() { 
		return getReps("NTE");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of NTE.
     * <p>
     * Note that unlike {@link #getNTE()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<NTE> getNTEAll() throws HL7Exception {
        return getAllAsList("NTE", NTE.class);
    }

    /**
     * Inserts a specific repetition of NTE (Notes And Comments)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertNTE(NTE structure, int rep) throws HL7Exception { 
        super.insertRepetition("NTE", structure, rep);
    }


    /**
     * Inserts a specific repetition of NTE (Notes And Comments)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public NTE insertNTE(int rep) throws HL7Exception { 
        return (NTE)super.insertRepetition("NTE", rep);
    }


    /**
     * Removes a specific repetition of NTE (Notes And Comments)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public NTE removeNTE(int rep) throws HL7Exception { 
        return (NTE)super.removeRepetition("NTE", rep);
    }


   /** 
	 * Returns
	 * NK1 (Next of Kin / Associated Parties) - creates it if necessary
	 */
	public NK1 getNK1() { 
		return getTyped("NK1", NK1.class);
    }
    /**
     * Returns a specific repetition of
     * NK1 (Next of Kin / Associated Parties) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public NK1 getNK1(int rep) { 
		return getTyped("NK1", rep, NK1.class);
    }

    /** 
     * Returns the number of existing repetitions of NK1 
     */ 
    public int getNK1Reps() { 
		return getReps("NK1");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of NK1.
     * <p>
     * Note that unlike {@link #getNK1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<NK1> getNK1All() throws HL7Exception {
        return getAllAsList("NK1", NK1.class);
    }

    /**
     * Inserts a specific repetition of NK1 (Next of Kin / Associated Parties)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
        super.insertRepetition("NK1", structure, rep);
    }


    /**
     * Inserts a specific repetition of NK1 (Next of Kin / Associated Parties)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public NK1 insertNK1(int rep) throws HL7Exception { 
        return (NK1)super.insertRepetition("NK1", rep);
    }


    /**
     * Removes a specific repetition of NK1 (Next of Kin / Associated Parties)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public NK1 removeNK1(int rep) throws HL7Exception { 
        return (NK1)super.removeRepetition("NK1", rep);
    }


   /** 
	 * Returns
	 * PV1 (Patient Visit) - creates it if necessary
	 */
	public PV1 getPV1() { 
		return getTyped("PV1", PV1.class);
    }

   /** 
	 * Returns
	 * PV2 (Patient Visit - Additional Information) - creates it if necessary
	 */
	public PV2 getPV2() { 
		return getTyped("PV2", PV2.class);
    }

   /** 
	 * Returns
	 * ROL2 (Role) - creates it if necessary
	 */
	public ROL getROL2() { 
		// "ROL2" is the second ROL position, the one after PV2. It is separate from "ROL", so its
		// reps are counted and indexed on their own.
		return getTyped("ROL2", ROL.class);
    }
    /**
     * Returns a specific repetition of
     * ROL2 (Role) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public ROL getROL2(int rep) { 
		return getTyped("ROL2", rep, ROL.class);
    }

    /** 
     * Returns the number of existing repetitions of ROL2 
     */ 
    public int getROL2Reps() { 
		// This counts only the ROL2 position, never the first ROL.
		return getReps("ROL2");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of ROL2.
     * <p>
     * Note that unlike {@link #getROL2()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ROL> getROL2All() throws HL7Exception {
        // The list is built under the ROL2 name but holds ROL objects, because both positions use
        // the same segment class.
        return getAllAsList("ROL2", ROL.class);
    }

    /**
     * Inserts a specific repetition of ROL2 (Role)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertROL2(ROL structure, int rep) throws HL7Exception { 
        // This inserts into the ROL2 position. It does not touch the first ROL repetitions.
        super.insertRepetition("ROL2", structure, rep);
    }


    /**
     * Inserts a specific repetition of ROL2 (Role)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public ROL insertROL2(int rep) throws HL7Exception { 
        return (ROL)super.insertRepetition("ROL2", rep);
    }


    /**
     * Removes a specific repetition of ROL2 (Role)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public ROL removeROL2(int rep) throws HL7Exception { 
        return (ROL)super.removeRepetition("ROL2", rep);
    }


   /** 
	 * Returns
	 * ZPV (Custom Patient Visit Details) - creates it if necessary
	 */
	public ZPV getZPV() { 
		return getTyped("ZPV", ZPV.class);
    }

   /** 
	 * Returns
	 * ZIF (Custom ZIF) - creates it if necessary
	 */
	public ZIF getZIF() { 
		return getTyped("ZIF", ZIF.class);
    }

   /** 
	 * Returns
	 * OBX (Observation/Result) - creates it if necessary
	 */
	public OBX getOBX() { 
		return getTyped("OBX", OBX.class);
    }
    /**
     * Returns a specific repetition of
     * OBX (Observation/Result) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public OBX getOBX(int rep) { 
		return getTyped("OBX", rep, OBX.class);
    }

    /** 
     * Returns the number of existing repetitions of OBX 
     */ 
    public int getOBXReps() { 
		return getReps("OBX");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of OBX.
     * <p>
     * Note that unlike {@link #getOBX()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<OBX> getOBXAll() throws HL7Exception {
        return getAllAsList("OBX", OBX.class);
    }

    /**
     * Inserts a specific repetition of OBX (Observation/Result)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertOBX(OBX structure, int rep) throws HL7Exception { 
        super.insertRepetition("OBX", structure, rep);
    }


    /**
     * Inserts a specific repetition of OBX (Observation/Result)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public OBX insertOBX(int rep) throws HL7Exception { 
        return (OBX)super.insertRepetition("OBX", rep);
    }


    /**
     * Removes a specific repetition of OBX (Observation/Result)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public OBX removeOBX(int rep) throws HL7Exception { 
        return (OBX)super.removeRepetition("OBX", rep);
    }


   /** 
	 * Returns
	 * AL1 (Patient Allergy Information) - creates it if necessary
	 */
	public AL1 getAL1() { 
		return getTyped("AL1", AL1.class);
    }
    /**
     * Returns a specific repetition of
     * AL1 (Patient Allergy Information) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public AL1 getAL1(int rep) { 
		return getTyped("AL1", rep, AL1.class);
    }

    /** 
     * Returns the number of existing repetitions of AL1 
     */ 
    public int getAL1Reps() { 
		return getReps("AL1");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of AL1.
     * <p>
     * Note that unlike {@link #getAL1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<AL1> getAL1All() throws HL7Exception {
        return getAllAsList("AL1", AL1.class);
    }

    /**
     * Inserts a specific repetition of AL1 (Patient Allergy Information)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
        super.insertRepetition("AL1", structure, rep);
    }


    /**
     * Inserts a specific repetition of AL1 (Patient Allergy Information)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public AL1 insertAL1(int rep) throws HL7Exception { 
        return (AL1)super.insertRepetition("AL1", rep);
    }


    /**
     * Removes a specific repetition of AL1 (Patient Allergy Information)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public AL1 removeAL1(int rep) throws HL7Exception { 
        return (AL1)super.removeRepetition("AL1", rep);
    }


   /** 
	 * Returns
	 * CON2 (Consents Status) - creates it if necessary
	 */
	public CON getCON2() { 
		// "CON2" is the CON position after AL1. Its repetitions are separate from those under
		// "CON".
		return getTyped("CON2", CON.class);
    }
    /**
     * Returns a specific repetition of
     * CON2 (Consents Status) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public CON getCON2(int rep) { 
		return getTyped("CON2", rep, CON.class);
    }

    /** 
     * Returns the number of existing repetitions of CON2 
     */ 
    public int getCON2Reps() { 
		// This counts only the CON2 position.
		return getReps("CON2");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of CON2.
     * <p>
     * Note that unlike {@link #getCON2()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<CON> getCON2All() throws HL7Exception {
        return getAllAsList("CON2", CON.class);
    }

    /**
     * Inserts a specific repetition of CON2 (Consents Status)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertCON2(CON structure, int rep) throws HL7Exception { 
        // This inserts into CON2 only, and later CON2 repetitions move up by one.
        super.insertRepetition("CON2", structure, rep);
    }


    /**
     * Inserts a specific repetition of CON2 (Consents Status)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public CON insertCON2(int rep) throws HL7Exception { 
        return (CON)super.insertRepetition("CON2", rep);
    }


    /**
     * Removes a specific repetition of CON2 (Consents Status)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public CON removeCON2(int rep) throws HL7Exception { 
        return (CON)super.removeRepetition("CON2", rep);
    }


   /** 
	 * Returns
	 * NTE2 (Notes And Comments) - creates it if necessary
	 */
	public NTE getNTE2() { 
		// "NTE2" is the NTE position after CON2. Its repetitions are separate from those under
		// "NTE".
		return getTyped("NTE2", NTE.class);
    }
    /**
     * Returns a specific repetition of
     * NTE2 (Notes And Comments) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public NTE getNTE2(int rep) { 
		return getTyped("NTE2", rep, NTE.class);
    }

    /** 
     * Returns the number of existing repetitions of NTE2 
     */ 
    public int getNTE2Reps() { 
		// This counts only the NTE2 position.
		return getReps("NTE2");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of NTE2.
     * <p>
     * Note that unlike {@link #getNTE2()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<NTE> getNTE2All() throws HL7Exception {
        return getAllAsList("NTE2", NTE.class);
    }

    /**
     * Inserts a specific repetition of NTE2 (Notes And Comments)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
        // This inserts into NTE2 only, and later NTE2 repetitions move up by one.
        super.insertRepetition("NTE2", structure, rep);
    }


    /**
     * Inserts a specific repetition of NTE2 (Notes And Comments)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public NTE insertNTE2(int rep) throws HL7Exception { 
        return (NTE)super.insertRepetition("NTE2", rep);
    }


    /**
     * Removes a specific repetition of NTE2 (Notes And Comments)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public NTE removeNTE2(int rep) throws HL7Exception { 
        return (NTE)super.removeRepetition("NTE2", rep);
    }


   /** 
	 * Returns
	 * DG1 (Diagnosis) - creates it if necessary
	 */
	public DG1 getDG1() { 
		return getTyped("DG1", DG1.class);
    }
    /**
     * Returns a specific repetition of
     * DG1 (Diagnosis) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public DG1 getDG1(int rep) { 
		return getTyped("DG1", rep, DG1.class);
    }

    /** 
     * Returns the number of existing repetitions of DG1 
     */ 
    public int getDG1Reps() { 
		return getReps("DG1");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of DG1.
     * <p>
     * Note that unlike {@link #getDG1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<DG1> getDG1All() throws HL7Exception {
        return getAllAsList("DG1", DG1.class);
    }

    /**
     * Inserts a specific repetition of DG1 (Diagnosis)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
        super.insertRepetition("DG1", structure, rep);
    }


    /**
     * Inserts a specific repetition of DG1 (Diagnosis)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public DG1 insertDG1(int rep) throws HL7Exception { 
        return (DG1)super.insertRepetition("DG1", rep);
    }


    /**
     * Removes a specific repetition of DG1 (Diagnosis)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public DG1 removeDG1(int rep) throws HL7Exception { 
        return (DG1)super.removeRepetition("DG1", rep);
    }


   /** 
	 * Returns
	 * PR1 (Procedure Repetition) - creates it if necessary
	 */
	public PR1 getPR1() { 
		return getTyped("PR1", PR1.class);
    }
    /**
     * Returns a specific repetition of
     * PR1 (Procedure Repetition) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public PR1 getPR1(int rep) { 
		return getTyped("PR1", rep, PR1.class);
    }

    /** 
     * Returns the number of existing repetitions of PR1 
     */ 
    public int getPR1Reps() { 
		return getReps("PR1");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of PR1.
     * <p>
     * Note that unlike {@link #getPR1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<PR1> getPR1All() throws HL7Exception {
        return getAllAsList("PR1", PR1.class);
    }

    /**
     * Inserts a specific repetition of PR1 (Procedure Repetition)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
        super.insertRepetition("PR1", structure, rep);
    }


    /**
     * Inserts a specific repetition of PR1 (Procedure Repetition)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public PR1 insertPR1(int rep) throws HL7Exception { 
        return (PR1)super.insertRepetition("PR1", rep);
    }


    /**
     * Removes a specific repetition of PR1 (Procedure Repetition)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public PR1 removePR1(int rep) throws HL7Exception { 
        return (PR1)super.removeRepetition("PR1", rep);
    }


   /** 
	 * Returns
	 * GT1 (Guarantor Repetition) - creates it if necessary
	 */
	public GT1 getGT1() { 
		// GT1 was added as non-repeating, so it has no indexed getter or count here. Only a single
		// instance is reachable.
		return getTyped("GT1", GT1.class);
    }

   /** 
	 * Returns
	 * ZG1 (Custom Guarantor) - creates it if necessary
	 */
	public ZG1 getZG1() { 
		return getTyped("ZG1", ZG1.class);
    }
    /**
     * Returns a specific repetition of
     * ZG1 (Custom Guarantor) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public ZG1 getZG1(int rep) { 
		return getTyped("ZG1", rep, ZG1.class);
    }

    /** 
     * Returns the number of existing repetitions of ZG1 
     */ 
    public int getZG1Reps() { 
		return getReps("ZG1");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of ZG1.
     * <p>
     * Note that unlike {@link #getZG1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ZG1> getZG1All() throws HL7Exception {
        return getAllAsList("ZG1", ZG1.class);
    }

    /**
     * Inserts a specific repetition of ZG1 (Custom Guarantor)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
        super.insertRepetition("ZG1", structure, rep);
    }


    /**
     * Inserts a specific repetition of ZG1 (Custom Guarantor)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public ZG1 insertZG1(int rep) throws HL7Exception { 
        return (ZG1)super.insertRepetition("ZG1", rep);
    }


    /**
     * Removes a specific repetition of ZG1 (Custom Guarantor)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public ZG1 removeZG1(int rep) throws HL7Exception { 
        return (ZG1)super.removeRepetition("ZG1", rep);
    }


   /** 
	 * Returns
	 * G3O (information) - creates it if necessary
	 */
	public ADT_A05_G3O getG3O() { 
		// This returns the first repetition of the nested group, creating it, and its children, if
		// none exists.
		return getTyped("G3O", ADT_A05_G3O.class);
    }
    /**
     * Returns a specific repetition of
     * G3O (information) - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */ 
    public ADT_A05_G3O getG3O(int rep) { 
		// The rep index is 0-based. Each repetition is a separate group instance.
		return getTyped("G3O", rep, ADT_A05_G3O.class);
    }

    /** 
     * Returns the number of existing repetitions of G3O 
     */ 
    public int getG3OReps() { 
		// This counts existing group repetitions without creating any.
		return getReps("G3O");
    } 

    /**
     * Returns a non-modifiable List containing all current existing repetitions of G3O.
     * <p>
     * Note that unlike {@link #getG3O()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ADT_A05_G3O> getG3OAll() throws HL7Exception {
        // This reads current group repetitions only and may return an empty list.
        return getAllAsList("G3O", ADT_A05_G3O.class);
    }

    /**
     * Inserts a specific repetition of G3O (information)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public void insertG3O(ADT_A05_G3O structure, int rep) throws HL7Exception { 
        // This inserts a whole group instance at position rep, and later repetitions move up by
        // one.
        super.insertRepetition("G3O", structure, rep);
    }


    /**
     * Inserts a specific repetition of G3O (information)
     *
     * @see AbstractGroup#insertRepetition( Structure, int ) 
     */
    public ADT_A05_G3O insertG3O(int rep) throws HL7Exception { 
        return (ADT_A05_G3O)super.insertRepetition("G3O", rep);
    }


    /**
     * Removes a specific repetition of G3O (information)
     *
     * @see AbstractGroup#removeRepetition( String, int ) 
     */
    public ADT_A05_G3O removeG3O(int rep) throws HL7Exception { 
        // This removes the whole group at rep, with all of its children, and returns it.
        return (ADT_A05_G3O)super.removeRepetition("G3O", rep);
    }


   /** 
	 * Returns
	 * ACC (Accident) - creates it if necessary
	 */
	public ACC getACC() { 
		// ACC is non-repeating and optional, and this getter still creates it when it is absent.
		return getTyped("ACC", ACC.class);
    }

   /** 
	 * Returns
	 * UB2 (UB82 Data) - creates it if necessary
	 */
	public UB2 getUB2() { 
		// UB2 is the last structure added, so it is the last position in the message.
		return getTyped("UB2", UB2.class);
    }

}
