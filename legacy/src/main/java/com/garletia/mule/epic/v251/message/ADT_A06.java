package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A06_G3O;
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

/**
 * <p>Represents a ADT_A06 message structure. This structure contains the
 * following elements: </p>
 * <ul>
 * <li>1: MSH (Message Header) <b>  </b></li>
 * <li>2: EVN (Event Type) <b>  </b></li>
 * <li>3: PID (Patient Identification) <b>  </b></li>
 * <li>4: ZPD (Patient Deat) <b>  </b></li>
 * <li>5: PD1 (Patient Additional Demographic) <b>  </b></li>
 * <li>6: ARV (Access Restrictions) <b>  </b></li>
 * <li>7: ROL (Role) <b> optional repeating</b></li>
 * <li>8: CON (Consent Information) <b> optional repeating</b></li>
 * <li>9: NTE (Notes and Comments) <b> optional repeating</b></li>
 * <li>10: NK1 (Next of Kin / Associated Parties) <b> optional repeating</b></li>
 * <li>11: PV1 (Patient Visit) <b>  </b></li>
 * <li>12: PV2 (Patient Visit Additional Information) <b>  </b></li>
 * <li>13: ROL (Role) <b> optional repeating</b></li>
 * <li>14: ZPV (Partner Specific Account Info) <b>  </b></li>
 * <li>15: ZIF (Referral Information) <b>  </b></li>
 * <li>16: OBX (Observation/Result) <b> optional repeating</b></li>
 * <li>17: AL1 (Patient Allergy Information) <b> optional repeating</b></li>
 * <li>18: CON (Consent Information) <b> optional repeating</b></li>
 * <li>19: NTE (Notes and Comments) <b> optional repeating</b></li>
 * <li>20: DG1 (Diagnosis) <b> optional repeating</b></li>
 * <li>21: PR1 (Procedures) <b> optional repeating</b></li>
 * <li>22: GT1 (Guarantor) <b>  </b></li>
 * <li>23: ZG1 (Guarantor) <b> optional repeating</b></li>
 * <li>24: ADT_A06_G3O (a Group object) <b> optional repeating</b></li>
 * <li>25: ACC (Accident Information) <b>  </b></li>
 * <li>26: UB2 (Uniform Billing Data) <b>  </b></li>
 * </ul>
 */
public class ADT_A06 extends AbstractMessage  {

	/** 
	 * Creates a new ADT_A06 message with DefaultModelClassFactory.
	 */
	public ADT_A06() { 
	   // Uses the default factory, which resolves model classes from the version string.
	   this(new DefaultModelClassFactory());
	}

	/** 
	 * Creates a new ADT_A06 message with custom ModelClassFactory.
	 */
	public ADT_A06(ModelClassFactory factory) {
	   super(factory);
	   // This must run after super(factory) so that the base group is ready to accept structures.
	   // The same factory is handed on so that nested groups are built with it too.
	   init(factory);
	}

	/**
	 * The order of these add calls fixes the order of the structures in the message, and the
	 * parser and encoder follow that order. Moving a line changes where a segment is expected and
	 * emitted, and can change which of two same-typed slots a parsed segment lands in.
	 */
	private void init(ModelClassFactory factory) {
	   try {
	      this.add(MSH.class, true, false);
	      this.add(EVN.class, true, false);
	      this.add(PID.class, true, false);
	      this.add(ZPD.class, false, false);
	      this.add(PD1.class, false, false);
	      this.add(ARV.class, false, false);
	      // This is the first ROL slot, placed before NK1 and PV1. The base class names it by the
	      // segment type, so it is reached through the name "ROL".
	      this.add(ROL.class, false, true);
	      this.add(CON.class, false, true);
	      this.add(NTE.class, false, true);
	      this.add(NK1.class, false, true);
	      this.add(PV1.class, false, false);
	      this.add(PV2.class, false, false);
	      // This second ROL slot comes after PV2. Because the name "ROL" is already taken, the
	      // base class registers it under "ROL2", which is the name getROL2 and the related
	      // methods use.
	      this.add(ROL.class, false, true);
	      this.add(ZPV.class, false, false);
	      this.add(ZIF.class, false, false);
	      this.add(OBX.class, false, true);
	      this.add(AL1.class, false, true);
	      // This is the second CON slot, registered under "CON2". It is separate from the CON slot
	      // above, so repetitions in one never show up in the other.
	      this.add(CON.class, false, true);
	      // This is the second NTE slot, registered under "NTE2". It sits after AL1 and CON2, so
	      // notes placed here are encoded after the allergy segments rather than near the patient
	      // data.
	      this.add(NTE.class, false, true);
	      this.add(DG1.class, false, true);
	      this.add(PR1.class, false, true);
	      this.add(GT1.class, false, false);
	      this.add(ZG1.class, false, true);
	      // The group is registered under the name "G3O", with the "ADT_A06_" prefix taken off its
	      // class name. getG3O and the related methods depend on that shorter name.
	      this.add(ADT_A06_G3O.class, false, true);
	      this.add(ACC.class, false, false);
	      this.add(UB2.class, false, false);
	   } catch(HL7Exception e) {
			log.error("Unexpected error creating ADT_A06 - this is probably a bug in the source code generator.", e);
	   }
	}

	/** 
	 * Returns "2.5.1"
	 */
	public String getVersion() {
	   // This version string is reported for the message and used to pick model classes, so it
	   // must stay in line with the v251 package these classes come from.
	   return "2.5.1";
	}

	/** 
	 * Returns 
	 * Message Header (MSH) - creates it if necessary
	 */
	public MSH getMSH() { 
	   // The name passed in must match the name the structure was registered under in init.
	   // Getters like this create the structure on first access, so calling one on a message being
	   // encoded adds an empty segment.
	   return getTyped("MSH", MSH.class);
	}


	/** 
	 * Returns 
	 * Event Type (EVN) - creates it if necessary
	 */
	public EVN getEVN() { 
	   return getTyped("EVN", EVN.class);
	}


	/** 
	 * Returns 
	 * Patient Identification (PID) - creates it if necessary
	 */
	public PID getPID() { 
	   return getTyped("PID", PID.class);
	}


	/** 
	 * Returns 
	 * Patient Deat (ZPD) - creates it if necessary
	 */
	public ZPD getZPD() { 
	   return getTyped("ZPD", ZPD.class);
	}


	/** 
	 * Returns 
	 * Patient Additional Demographic (PD1) - creates it if necessary
	 */
	public PD1 getPD1() { 
	   return getTyped("PD1", PD1.class);
	}


	/** 
	 * Returns 
	 * Access Restrictions (ARV) - creates it if necessary
	 */
	public ARV getARV() { 
	   return getTyped("ARV", ARV.class);
	}


	/** 
	 * Returns 
	 * Role (ROL) - creates it if necessary
	 */
	public ROL getROL() { 
	   // This returns only the first repetition of the "ROL" slot before NK1. It never returns
	   // anything from the ROL2 slot.
	   return getTyped("ROL", ROL.class);
	}

	/**
	 * Returns a specific repetition of
	 * ROL (Role) - creates it if necessary
	 *
	 * @param rep The repetition index (0-indexed)
	 */
	public ROL getROL(int rep) { 
	   // Asking for rep equal to the current count creates a new repetition. An index further past
	   // the end is rejected by the base class.
	   return getTyped("ROL", rep, ROL.class);
	}

	/** 
	 * Returns the number of existing repetitions of ROL 
	 */ 
	public int getROLReps() { 
	   // Counts only the repetitions that already exist, without creating any. Use this before
	   // looping so that reading does not add empty segments.
	   return getReps("ROL");
	} 

	/** 
	 * Returns a non-modifiable List containing all current existing repetitions of ROL.
	 * <p>
	 * Note that unlike {@link #getROL()}, this method will not create any reps
	 * if none are already present, so an empty list may be returned.
	 */
	public List<ROL> getROLAll() throws HL7Exception { 
		return getAllAsList("ROL", ROL.class);
	}

	/** 
	 * Inserts a specific repetition of ROL (Role)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertROL(ROL structure, int rep) throws HL7Exception { 
	   // Later repetitions shift up by one. For example, inserting at rep 1 into a list of three
	   // makes the old rep 1 become rep 2, and the count rises to four.
	   super.insertRepetition("ROL", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of ROL (Role)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public ROL insertROL(int rep) throws HL7Exception { 
	   return (ROL)super.insertRepetition("ROL", rep);
	}


	/** 
	 * Removes a specific repetition of ROL (Role)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public ROL removeROL(int rep) throws HL7Exception { 
	   // The repetition is taken out and returned, and later ones shift down by one. For example,
	   // removing rep 0 of two leaves the old rep 1 at index 0.
	   return (ROL)super.removeRepetition("ROL", rep);
	}




	/** 
	 * Returns 
	 * Consent Information (CON) - creates it if necessary
	 */
	public CON getCON() { 
	   // This refers to the CON slot between ROL and NTE, not the CON2 slot after AL1.
	   return getTyped("CON", CON.class);
	}

	/**
	 * Returns a specific repetition of
	 * CON (Consent Information) - creates it if necessary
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
	 * Inserts a specific repetition of CON (Consent Information)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertCON(CON structure, int rep) throws HL7Exception { 
	   super.insertRepetition("CON", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of CON (Consent Information)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public CON insertCON(int rep) throws HL7Exception { 
	   return (CON)super.insertRepetition("CON", rep);
	}


	/** 
	 * Removes a specific repetition of CON (Consent Information)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public CON removeCON(int rep) throws HL7Exception { 
	   return (CON)super.removeRepetition("CON", rep);
	}




	/** 
	 * Returns 
	 * Notes and Comments (NTE) - creates it if necessary
	 */
	public NTE getNTE() { 
	   // This refers to the NTE slot before NK1, not the NTE2 slot after CON2.
	   return getTyped("NTE", NTE.class);
	}

	/**
	 * Returns a specific repetition of
	 * NTE (Notes and Comments) - creates it if necessary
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
	 * Inserts a specific repetition of NTE (Notes and Comments)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
	   super.insertRepetition("NTE", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
	   return (NTE)super.insertRepetition("NTE", rep);
	}


	/** 
	 * Removes a specific repetition of NTE (Notes and Comments)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
	   return (NTE)super.removeRepetition("NTE", rep);
	}




	/** 
	 * Returns 
	 * Next of Kin / Associated Parties (NK1) - creates it if necessary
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
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
	   super.insertRepetition("NK1", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of NK1 (Next of Kin / Associated Parties)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public NK1 insertNK1(int rep) throws HL7Exception { 
	   return (NK1)super.insertRepetition("NK1", rep);
	}


	/** 
	 * Removes a specific repetition of NK1 (Next of Kin / Associated Parties)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public NK1 removeNK1(int rep) throws HL7Exception { 
	   return (NK1)super.removeRepetition("NK1", rep);
	}




	/** 
	 * Returns 
	 * Patient Visit (PV1) - creates it if necessary
	 */
	public PV1 getPV1() { 
	   return getTyped("PV1", PV1.class);
	}


	/** 
	 * Returns 
	 * Patient Visit Additional Information (PV2) - creates it if necessary
	 */
	public PV2 getPV2() { 
	   return getTyped("PV2", PV2.class);
	}


	/** 
	 * Returns 
	 * Role (ROL) - creates it if necessary
	 */
	public ROL getROL2() { 
	   // "ROL2" is the name of the ROL slot after PV2, not the second repetition of the first ROL
	   // slot. To get the second repetition of the first slot, use getROL(1).
	   return getTyped("ROL2", ROL.class);
	}

	/**
	 * Returns a specific repetition of
	 * ROL (Role) - creates it if necessary
	 *
	 * @param rep The repetition index (0-indexed)
	 */
	public ROL getROL2(int rep) { 
	   // The index counts within the ROL2 slot only, starting at 0.
	   return getTyped("ROL2", rep, ROL.class);
	}

	/** 
	 * Returns the number of existing repetitions of ROL 
	 */ 
	public int getROL2Reps() { 
	   return getReps("ROL2");
	} 

	/** 
	 * Returns a non-modifiable List containing all current existing repetitions of ROL.
	 * <p>
	 * Note that unlike {@link #getROL2()}, this method will not create any reps
	 * if none are already present, so an empty list may be returned.
	 */
	public List<ROL> getROL2All() throws HL7Exception { 
		// This list holds only the ROL2 slot, so for a full set of roles it must be joined with
		// getROLAll.
		return getAllAsList("ROL2", ROL.class);
	}

	/** 
	 * Inserts a specific repetition of ROL (Role)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertROL2(ROL structure, int rep) throws HL7Exception { 
	   super.insertRepetition("ROL2", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of ROL (Role)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public ROL insertROL2(int rep) throws HL7Exception { 
	   return (ROL)super.insertRepetition("ROL2", rep);
	}


	/** 
	 * Removes a specific repetition of ROL (Role)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public ROL removeROL2(int rep) throws HL7Exception { 
	   return (ROL)super.removeRepetition("ROL2", rep);
	}




	/** 
	 * Returns 
	 * Partner Specific Account Info (ZPV) - creates it if necessary
	 */
	public ZPV getZPV() { 
	   return getTyped("ZPV", ZPV.class);
	}


	/** 
	 * Returns 
	 * Referral Information (ZIF) - creates it if necessary
	 */
	public ZIF getZIF() { 
	   return getTyped("ZIF", ZIF.class);
	}


	/** 
	 * Returns 
	 * Observation/Result (OBX) - creates it if necessary
	 */
	public OBX getOBX() { 
	   // OBX repeats directly at message level here, not inside a group. Its index counts only
	   // these OBX segments.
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
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertOBX(OBX structure, int rep) throws HL7Exception { 
	   super.insertRepetition("OBX", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of OBX (Observation/Result)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public OBX insertOBX(int rep) throws HL7Exception { 
	   return (OBX)super.insertRepetition("OBX", rep);
	}


	/** 
	 * Removes a specific repetition of OBX (Observation/Result)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public OBX removeOBX(int rep) throws HL7Exception { 
	   return (OBX)super.removeRepetition("OBX", rep);
	}




	/** 
	 * Returns 
	 * Patient Allergy Information (AL1) - creates it if necessary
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
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
	   super.insertRepetition("AL1", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of AL1 (Patient Allergy Information)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public AL1 insertAL1(int rep) throws HL7Exception { 
	   return (AL1)super.insertRepetition("AL1", rep);
	}


	/** 
	 * Removes a specific repetition of AL1 (Patient Allergy Information)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public AL1 removeAL1(int rep) throws HL7Exception { 
	   return (AL1)super.removeRepetition("AL1", rep);
	}




	/** 
	 * Returns 
	 * Consent Information (CON) - creates it if necessary
	 */
	public CON getCON2() { 
	   // "CON2" is the CON slot after AL1 and is kept apart from the one returned by getCON.
	   return getTyped("CON2", CON.class);
	}

	/**
	 * Returns a specific repetition of
	 * CON (Consent Information) - creates it if necessary
	 *
	 * @param rep The repetition index (0-indexed)
	 */
	public CON getCON2(int rep) { 
	   return getTyped("CON2", rep, CON.class);
	}

	/** 
	 * Returns the number of existing repetitions of CON 
	 */ 
	public int getCON2Reps() { 
	   return getReps("CON2");
	} 

	/** 
	 * Returns a non-modifiable List containing all current existing repetitions of CON.
	 * <p>
	 * Note that unlike {@link #getCON2()}, this method will not create any reps
	 * if none are already present, so an empty list may be returned.
	 */
	public List<CON> getCON2All() throws HL7Exception { 
		return getAllAsList("CON2", CON.class);
	}

	/** 
	 * Inserts a specific repetition of CON (Consent Information)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertCON2(CON structure, int rep) throws HL7Exception { 
	   super.insertRepetition("CON2", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of CON (Consent Information)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public CON insertCON2(int rep) throws HL7Exception { 
	   return (CON)super.insertRepetition("CON2", rep);
	}


	/** 
	 * Removes a specific repetition of CON (Consent Information)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public CON removeCON2(int rep) throws HL7Exception { 
	   return (CON)super.removeRepetition("CON2", rep);
	}




	/** 
	 * Returns 
	 * Notes and Comments (NTE) - creates it if necessary
	 */
	public NTE getNTE2() { 
	   // "NTE2" is the NTE slot after CON2 and is kept apart from the one returned by getNTE.
	   return getTyped("NTE2", NTE.class);
	}

	/**
	 * Returns a specific repetition of
	 * NTE (Notes and Comments) - creates it if necessary
	 *
	 * @param rep The repetition index (0-indexed)
	 */
	public NTE getNTE2(int rep) { 
	   // The index counts within the NTE2 slot only, starting at 0.
	   return getTyped("NTE2", rep, NTE.class);
	}

	/** 
	 * Returns the number of existing repetitions of NTE 
	 */ 
	public int getNTE2Reps() { 
	   return getReps("NTE2");
	} 

	/** 
	 * Returns a non-modifiable List containing all current existing repetitions of NTE.
	 * <p>
	 * Note that unlike {@link #getNTE2()}, this method will not create any reps
	 * if none are already present, so an empty list may be returned.
	 */
	public List<NTE> getNTE2All() throws HL7Exception { 
		return getAllAsList("NTE2", NTE.class);
	}

	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
	   super.insertRepetition("NTE2", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of NTE (Notes and Comments)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public NTE insertNTE2(int rep) throws HL7Exception { 
	   return (NTE)super.insertRepetition("NTE2", rep);
	}


	/** 
	 * Removes a specific repetition of NTE (Notes and Comments)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public NTE removeNTE2(int rep) throws HL7Exception { 
	   return (NTE)super.removeRepetition("NTE2", rep);
	}




	/** 
	 * Returns 
	 * Diagnosis (DG1) - creates it if necessary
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
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
	   super.insertRepetition("DG1", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of DG1 (Diagnosis)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public DG1 insertDG1(int rep) throws HL7Exception { 
	   return (DG1)super.insertRepetition("DG1", rep);
	}


	/** 
	 * Removes a specific repetition of DG1 (Diagnosis)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public DG1 removeDG1(int rep) throws HL7Exception { 
	   return (DG1)super.removeRepetition("DG1", rep);
	}




	/** 
	 * Returns 
	 * Procedures (PR1) - creates it if necessary
	 */
	public PR1 getPR1() { 
	   return getTyped("PR1", PR1.class);
	}

	/**
	 * Returns a specific repetition of
	 * PR1 (Procedures) - creates it if necessary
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
	 * Inserts a specific repetition of PR1 (Procedures)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
	   super.insertRepetition("PR1", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of PR1 (Procedures)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public PR1 insertPR1(int rep) throws HL7Exception { 
	   return (PR1)super.insertRepetition("PR1", rep);
	}


	/** 
	 * Removes a specific repetition of PR1 (Procedures)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public PR1 removePR1(int rep) throws HL7Exception { 
	   return (PR1)super.removeRepetition("PR1", rep);
	}




	/** 
	 * Returns 
	 * Guarantor (GT1) - creates it if necessary
	 */
	public GT1 getGT1() { 
	   // GT1 is declared non-repeating, so only one guarantor segment is held here. Additional
	   // guarantor data goes in the ZG1 repetitions.
	   return getTyped("GT1", GT1.class);
	}


	/** 
	 * Returns 
	 * Guarantor (ZG1) - creates it if necessary
	 */
	public ZG1 getZG1() { 
	   return getTyped("ZG1", ZG1.class);
	}

	/**
	 * Returns a specific repetition of
	 * ZG1 (Guarantor) - creates it if necessary
	 *
	 * @param rep The repetition index (0-indexed)
	 */
	public ZG1 getZG1(int rep) { 
	   // The index counts ZG1 repetitions from 0. Asking for the index just past the last one
	   // creates a new repetition.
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
	 * Inserts a specific repetition of ZG1 (Guarantor)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
	   super.insertRepetition("ZG1", structure, rep);
	}

   
	/** 
	 * Inserts a specific repetition of ZG1 (Guarantor)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public ZG1 insertZG1(int rep) throws HL7Exception { 
	   return (ZG1)super.insertRepetition("ZG1", rep);
	}


	/** 
	 * Removes a specific repetition of ZG1 (Guarantor)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public ZG1 removeZG1(int rep) throws HL7Exception { 
	   return (ZG1)super.removeRepetition("ZG1", rep);
	}




	/**
	 * Returns
	 * the group ADT_A06_G3O - creates it if required
	 */
	public ADT_A06_G3O getG3O() {
	   // "G3O" is the name the group was registered under, so a new instance of the group is
	   // created on first access if none exists.
	   return getTyped("G3O", ADT_A06_G3O.class);
	}


	/**
	 * Returns a specific repetition of the group ADT_A06_G3O - creates it if required
	 *
	 * @param rep The repetition index (0-indexed)
	 */
	public ADT_A06_G3O getG3O(int rep) {
	   return getTyped("G3O", rep, ADT_A06_G3O.class);
	}

	/**
	 * Returns the number of existing repetitions of ADT_A06_G3O.
	 */
	public int getG3OReps() {
		// Counts the existing group repetitions without creating one.
		return this.getReps("G3O");
	}

	/** 
	 * Returns a non-modifiable List containing all current existing repetitions of ADT_A06_G3O.
	 * <p>
	 * Note that unlike {@link #getG3O()}, this method will not create any reps
	 * if none are already present, so an empty list may be returned.
	 */
	public List<ADT_A06_G3O> getG3OAll() throws HL7Exception {
		// Returns an empty list when no group is present, unlike getG3O, which creates one.
		return getAllAsList("G3O", ADT_A06_G3O.class);
	}

	/** 
	 * Inserts a specific repetition of ADT_A06_G3O (Guarantor Insurance)
	 *
	 * @see AbstractGroup#insertRepetition(Structure, int) 
	 */
	public void insertG3O(ADT_A06_G3O structure, int rep) throws HL7Exception { 
	   super.insertRepetition("G3O", structure, rep);
	}

	/** 
	 * Inserts a specific repetition of ADT_A06_G3O (Guarantor Insurance)
	 *
	 * @see AbstractGroup#insertRepetition(String, int) 
	 */
	public ADT_A06_G3O insertG3O(int rep) throws HL7Exception { 
	   // The new group is created through the message's factory and placed at rep, and later
	   // groups shift up by one.
	   return (ADT_A06_G3O)super.insertRepetition("G3O", rep);
	}

	/**
	 * Removes a specific repetition of ADT_A06_G3O (Guarantor Insurance)
	 *
	 * @see AbstractGroup#removeRepetition(String, int) 
	 */
	public ADT_A06_G3O removeG3O(int rep) throws HL7Exception { 
	   // Each group removed takes all of its own child segments out of the message with it.
	   return (ADT_A06_G3O)super.removeRepetition("G3O", rep);
	}





	/** 
	 * Returns 
	 * Accident Information (ACC) - creates it if necessary
	 */
	public ACC getACC() { 
	   // ACC comes after the G3O groups, so when parsing, an ACC segment ends the run of groups.
	   return getTyped("ACC", ACC.class);
	}


	/** 
	 * Returns 
	 * Uniform Billing Data (UB2) - creates it if necessary
	 */
	public UB2 getUB2() { 
	   return getTyped("UB2", UB2.class);
	}



}
