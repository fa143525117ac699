package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A31_G3O;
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
 * <p>Represents an HL7 ADT_A31 message structure. This structure contains the 
 * following elements: </p>
 * <ul>
 * <li>1: MSH (Message Header) <b> </b> </li>
 * <li>2: EVN (Event Type) <b> </b> </li>
 * <li>3: PID (Patient Identification) <b> </b> </li>
 * <li>4: ZPD (ZPD) <b>optional </b> </li>
 * <li>5: PD1 (Patient Additional Demographic) <b>optional </b> </li>
 * <li>6: ARV (Access Restriction) <b>optional </b> </li>
 * <li>7: ROL (Role) <b>optional repeating</b> </li>
 * <li>8: CON (Consent Segment) <b>optional repeating</b> </li>
 * <li>9: NTE (Notes and Comments (for Patient Master File)) <b>optional repeating</b> </li>
 * <li>10: NK1 (Next of Kin / Associated Parties) <b>optional repeating</b> </li>
 * <li>11: PV1 (Patient Visit) <b>optional </b> </li>
 * <li>12: PV2 (Patient Visit - Additional Information) <b>optional </b> </li>
 * <li>13: ROL2 (Role) <b>optional repeating</b> </li>
 * <li>14: ZPV (ZPV) <b>optional </b> </li>
 * <li>15: ZIF (ZIF) <b>optional </b> </li>
 * <li>16: OBX (Observation/Result) <b>optional repeating</b> </li>
 * <li>17: AL1 (Patient Allergy Information) <b>optional repeating</b> </li>
 * <li>18: CON2 (Consent Segment) <b>optional repeating</b> </li>
 * <li>19: NTE2 (Notes and Comments (for Patient Master File)) <b>optional repeating</b> </li>
 * <li>20: DG1 (Diagnosis) <b>optional repeating</b> </li>
 * <li>21: PR1 (Procedures) <b>optional repeating</b> </li>
 * <li>22: GT1 (Guarantor) <b>optional </b> </li>
 * <li>23: ZG1 (ZG1) <b>optional repeating</b> </li>
 * <li>24: G3O (G3O) <b>optional repeating</b> </li>
 * <li>25: ACC (Accident) <b>optional </b> </li>
 * <li>26: UB2 (UB82 Data) <b>optional </b> </li>
 * </ul>
 */
public class ADT_A31 extends AbstractMessage  {

	/** 
	 * Creates a new ADT_A31 message with DefaultModelClassFactory.
	 */
	public ADT_A31() { 
		this(new DefaultModelClassFactory());
	}

	/** 
	 * Creates a new ADT_A31 message with custom ModelClassFactory.
	 */
	public ADT_A31(ModelClassFactory factory) {
		super(factory);
		init(factory);
	}

	/**
	 * The order of add calls fixes the segment order used when parsing and encoding, so moving a
	 * line changes where the parser expects that segment.
	 */
	private void init(ModelClassFactory factory) {
		try {
			// The first flag marks a segment as required and the second as repeating; MSH, EVN and
			// PID are the only required entries in this message.
			this.add(MSH.class, true, false);
			this.add(EVN.class, true, false);
			this.add(PID.class, true, false);
			this.add(ZPD.class, false, false);
			this.add(PD1.class, false, false);
			this.add(ARV.class, false, false);
			// This first ROL is registered before PV1, so a ROL seen before the visit segments
			// lands here and one seen after PV2 lands in ROL2.
			this.add(ROL.class, false, true);
			// CON appears twice in the structure; the first slot keeps the name "CON" and the
			// later one is named "CON2" by the superclass, which the CON2 accessors rely on.
			this.add(CON.class, false, true);
			// NTE also appears twice; this slot sits before NK1 and keeps the plain name "NTE",
			// while the one after AL1 and CON2 is reached as "NTE2".
			this.add(NTE.class, false, true);
			this.add(NK1.class, false, true);
			this.add(PV1.class, false, false);
			this.add(PV2.class, false, false);
			// Adding ROL a second time gives this slot the name "ROL2", which is the string every
			// ROL2 accessor below passes; renaming or reordering the two ROL lines would swap
			// which segments those accessors return.
			this.add(ROL.class, false, true);
			this.add(ZPV.class, false, false);
			this.add(ZIF.class, false, false);
			this.add(OBX.class, false, true);
			this.add(AL1.class, false, true);
			this.add(CON.class, false, true);
			this.add(NTE.class, false, true);
			this.add(DG1.class, false, true);
			this.add(PR1.class, false, true);
			this.add(GT1.class, false, false);
			this.add(ZG1.class, false, true);
			// G3O is a group rather than a segment, so each repetition is an ADT_A31_G3O holding
			// its own children.
			this.add(ADT_A31_G3O.class, false, true);
			this.add(ACC.class, false, false);
			this.add(UB2.class, false, false);
		} catch(HL7Exception e) {
			log.error("Unexpected error creating ADT_A31 - this is probably a bug in the source code generator.", e);
		}
	}


	/** 
	 * Returns "2.5.1"
	 */
	public String getVersion() {
		// Fixed version string reported for this structure regardless of the factory passed in.
		return "2.5.1";
	}


	/**
	 * Returns
	 * MSH (Message Header) - creates it if necessary
	 */
	public MSH getMSH() { 
		// Accessors without an index return the first repetition and create the segment when
		// absent, so calling them on a parsed message can add an empty segment that is then
		// encoded.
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
	 * ARV (Access Restriction) - creates it if necessary
	 */
	public ARV getARV() { 
		return (ARV)this.getTyped("ARV", ARV.class);
	}

	/**
	 * Returns
	 * ROL (Role) - creates it if necessary
	 */
	public ROL getROL() { 
		// Reaches only the ROL slot before PV1; the ROL slot after PV2 is read through getROL2.
		return (ROL)this.getTyped("ROL", ROL.class);
	}

	/**
	 * Returns a specific repetition of
	 * ROL (Role) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL getROL(int rep) { 
		// A rep equal to the current count creates a new repetition; the name "ROL" refers only to
		// the first ROL slot.
		return (ROL)this.getTyped("ROL", rep, ROL.class);
	}

	/**
	 * Returns the number of existing repetitions of ROL 
	 */
	public int getROLReps() { 
		// Counts existing repetitions without creating one, so it is the way to test for presence
		// before calling a creating getter.
		return this.getReps("ROL");
	}

	/** 
	 * <p>
	 * Returns all repetitions of ROL (Role) - creates it if necessary <p>
	 */
	public List<ROL> getROLAll() throws HL7Exception {
		return getAllAsList("ROL", ROL.class);
	}

	/**
	 * Inserts a repetition of ROL (Role) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertROL(ROL structure, int rep) throws HL7Exception { 
		// rep may be at most the current repetition count; inserting at the count appends.
		super.insertRepetition("ROL", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * ROL (Role) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL insertROL(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL", rep);
	}

	/**
	 * Removes a repetition of ROL (Role) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL removeROL(int rep) throws HL7Exception { 
		return (ROL)super.removeRepetition("ROL", rep);
	}

	/**
	 * Returns
	 * CON (Consent Segment) - creates it if necessary
	 */
	public CON getCON() { 
		return (CON)this.getTyped("CON", CON.class);
	}

	/**
	 * Returns a specific repetition of
	 * CON (Consent Segment) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON getCON(int rep) { 
		return (CON)this.getTyped("CON", rep, CON.class);
	}

	/**
	 * Returns the number of existing repetitions of CON 
	 */
	public int getCONReps() { 
		return this.getReps("CON");
	}

	/** 
	 * <p>
	 * Returns all repetitions of CON (Consent Segment) - creates it if necessary <p>
	 */
	public List<CON> getCONAll() throws HL7Exception {
		return getAllAsList("CON", CON.class);
	}

	/**
	 * Inserts a repetition of CON (Consent Segment) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertCON(CON structure, int rep) throws HL7Exception { 
		super.insertRepetition("CON", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * CON (Consent Segment) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON insertCON(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON", rep);
	}

	/**
	 * Removes a repetition of CON (Consent Segment) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON removeCON(int rep) throws HL7Exception { 
		return (CON)super.removeRepetition("CON", rep);
	}

	/**
	 * Returns
	 * NTE (Notes and Comments (for Patient Master File)) - creates it if necessary
	 */
	public NTE getNTE() { 
		return (NTE)this.getTyped("NTE", NTE.class);
	}

	/**
	 * Returns a specific repetition of
	 * NTE (Notes and Comments (for Patient Master File)) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE getNTE(int rep) { 
		return (NTE)this.getTyped("NTE", rep, NTE.class);
	}

	/**
	 * Returns the number of existing repetitions of NTE 
	 */
	public int getNTEReps() { 
		return this.getReps("NTE");
	}

	/** 
	 * <p>
	 * Returns all repetitions of NTE (Notes and Comments (for Patient Master File)) - creates it if necessary <p>
	 */
	public List<NTE> getNTEAll() throws HL7Exception {
		return getAllAsList("NTE", NTE.class);
	}

	/**
	 * Inserts a repetition of NTE (Notes and Comments (for Patient Master File)) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
		super.insertRepetition("NTE", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * NTE (Notes and Comments (for Patient Master File)) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
	}

	/**
	 * Removes a repetition of NTE (Notes and Comments (for Patient Master File)) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE", rep);
	}

	/**
	 * Returns
	 * NK1 (Next of Kin / Associated Parties) - creates it if necessary
	 */
	public NK1 getNK1() { 
		return (NK1)this.getTyped("NK1", NK1.class);
	}

	/**
	 * Returns a specific repetition of
	 * NK1 (Next of Kin / Associated Parties) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NK1 getNK1(int rep) { 
		return (NK1)this.getTyped("NK1", rep, NK1.class);
	}

	/**
	 * Returns the number of existing repetitions of NK1 
	 */
	public int getNK1Reps() { 
		return this.getReps("NK1");
	}

	/** 
	 * <p>
	 * Returns all repetitions of NK1 (Next of Kin / Associated Parties) - creates it if necessary <p>
	 */
	public List<NK1> getNK1All() throws HL7Exception {
		return getAllAsList("NK1", NK1.class);
	}

	/**
	 * Inserts a repetition of NK1 (Next of Kin / Associated Parties) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("NK1", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * NK1 (Next of Kin / Associated Parties) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NK1 insertNK1(int rep) throws HL7Exception { 
		return (NK1)super.insertRepetition("NK1", rep);
	}

	/**
	 * Removes a repetition of NK1 (Next of Kin / Associated Parties) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NK1 removeNK1(int rep) throws HL7Exception { 
		return (NK1)super.removeRepetition("NK1", rep);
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
		// "ROL2" is the name given to the second ROL registration in init; it is not a separate
		// segment type.
		return (ROL)this.getTyped("ROL2", ROL.class);
	}

	/**
	 * Returns a specific repetition of
	 * ROL (Role) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL getROL2(int rep) { 
		return (ROL)this.getTyped("ROL2", rep, ROL.class);
	}

	/**
	 * Returns the number of existing repetitions of ROL2 
	 */
	public int getROL2Reps() { 
		return this.getReps("ROL2");
	}

	/** 
	 * <p>
	 * Returns all repetitions of ROL (Role) - creates it if necessary <p>
	 */
	public List<ROL> getROL2All() throws HL7Exception {
		return getAllAsList("ROL2", ROL.class);
	}

	/**
	 * Inserts a repetition of ROL (Role) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertROL2(ROL structure, int rep) throws HL7Exception { 
		super.insertRepetition("ROL2", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * ROL (Role) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL insertROL2(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL2", rep);
	}

	/**
	 * Removes a repetition of ROL (Role) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ROL removeROL2(int rep) throws HL7Exception { 
		return (ROL)super.removeRepetition("ROL2", rep);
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
	 * OBX (Observation/Result) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public OBX getOBX(int rep) { 
		return (OBX)this.getTyped("OBX", rep, OBX.class);
	}

	/**
	 * Returns the number of existing repetitions of OBX 
	 */
	public int getOBXReps() { 
		return this.getReps("OBX");
	}

	/** 
	 * <p>
	 * Returns all repetitions of OBX (Observation/Result) - creates it if necessary <p>
	 */
	public List<OBX> getOBXAll() throws HL7Exception {
		return getAllAsList("OBX", OBX.class);
	}

	/**
	 * Inserts a repetition of OBX (Observation/Result) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertOBX(OBX structure, int rep) throws HL7Exception { 
		super.insertRepetition("OBX", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * OBX (Observation/Result) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public OBX insertOBX(int rep) throws HL7Exception { 
		return (OBX)super.insertRepetition("OBX", rep);
	}

	/**
	 * Removes a repetition of OBX (Observation/Result) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public OBX removeOBX(int rep) throws HL7Exception { 
		return (OBX)super.removeRepetition("OBX", rep);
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
	 * AL1 (Patient Allergy Information) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public AL1 getAL1(int rep) { 
		return (AL1)this.getTyped("AL1", rep, AL1.class);
	}

	/**
	 * Returns the number of existing repetitions of AL1 
	 */
	public int getAL1Reps() { 
		return this.getReps("AL1");
	}

	/** 
	 * <p>
	 * Returns all repetitions of AL1 (Patient Allergy Information) - creates it if necessary <p>
	 */
	public List<AL1> getAL1All() throws HL7Exception {
		return getAllAsList("AL1", AL1.class);
	}

	/**
	 * Inserts a repetition of AL1 (Patient Allergy Information) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("AL1", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * AL1 (Patient Allergy Information) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public AL1 insertAL1(int rep) throws HL7Exception { 
		return (AL1)super.insertRepetition("AL1", rep);
	}

	/**
	 * Removes a repetition of AL1 (Patient Allergy Information) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public AL1 removeAL1(int rep) throws HL7Exception { 
		return (AL1)super.removeRepetition("AL1", rep);
	}

	/**
	 * Returns
	 * CON (Consent Segment) - creates it if necessary
	 */
	public CON getCON2() { 
		// "CON2" names the CON slot after AL1, separate from the CON slot before NK1.
		return (CON)this.getTyped("CON2", CON.class);
	}

	/**
	 * Returns a specific repetition of
	 * CON (Consent Segment) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON getCON2(int rep) { 
		return (CON)this.getTyped("CON2", rep, CON.class);
	}

	/**
	 * Returns the number of existing repetitions of CON2 
	 */
	public int getCON2Reps() { 
		return this.getReps("CON2");
	}

	/** 
	 * <p>
	 * Returns all repetitions of CON (Consent Segment) - creates it if necessary <p>
	 */
	public List<CON> getCON2All() throws HL7Exception {
		return getAllAsList("CON2", CON.class);
	}

	/**
	 * Inserts a repetition of CON (Consent Segment) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertCON2(CON structure, int rep) throws HL7Exception { 
		super.insertRepetition("CON2", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * CON (Consent Segment) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON insertCON2(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON2", rep);
	}

	/**
	 * Removes a repetition of CON (Consent Segment) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public CON removeCON2(int rep) throws HL7Exception { 
		return (CON)super.removeRepetition("CON2", rep);
	}

	/**
	 * Returns
	 * NTE (Notes and Comments (for Patient Master File)) - creates it if necessary
	 */
	public NTE getNTE2() { 
		// "NTE2" names the NTE slot after CON2, separate from the NTE slot before NK1.
		return (NTE)this.getTyped("NTE2", NTE.class);
	}

	/**
	 * Returns a specific repetition of
	 * NTE (Notes and Comments (for Patient Master File)) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE getNTE2(int rep) { 
		return (NTE)this.getTyped("NTE2", rep, NTE.class);
	}

	/**
	 * Returns the number of existing repetitions of NTE2 
	 */
	public int getNTE2Reps() { 
		return this.getReps("NTE2");
	}

	/** 
	 * <p>
	 * Returns all repetitions of NTE (Notes and Comments (for Patient Master File)) - creates it if necessary <p>
	 */
	public List<NTE> getNTE2All() throws HL7Exception {
		return getAllAsList("NTE2", NTE.class);
	}

	/**
	 * Inserts a repetition of NTE (Notes and Comments (for Patient Master File)) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
		super.insertRepetition("NTE2", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * NTE (Notes and Comments (for Patient Master File)) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE insertNTE2(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE2", rep);
	}

	/**
	 * Removes a repetition of NTE (Notes and Comments (for Patient Master File)) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE removeNTE2(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE2", rep);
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
	 * DG1 (Diagnosis) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public DG1 getDG1(int rep) { 
		return (DG1)this.getTyped("DG1", rep, DG1.class);
	}

	/**
	 * Returns the number of existing repetitions of DG1 
	 */
	public int getDG1Reps() { 
		return this.getReps("DG1");
	}

	/** 
	 * <p>
	 * Returns all repetitions of DG1 (Diagnosis) - creates it if necessary <p>
	 */
	public List<DG1> getDG1All() throws HL7Exception {
		return getAllAsList("DG1", DG1.class);
	}

	/**
	 * Inserts a repetition of DG1 (Diagnosis) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("DG1", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * DG1 (Diagnosis) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public DG1 insertDG1(int rep) throws HL7Exception { 
		return (DG1)super.insertRepetition("DG1", rep);
	}

	/**
	 * Removes a repetition of DG1 (Diagnosis) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public DG1 removeDG1(int rep) throws HL7Exception { 
		return (DG1)super.removeRepetition("DG1", rep);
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
	 * PR1 (Procedures) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public PR1 getPR1(int rep) { 
		return (PR1)this.getTyped("PR1", rep, PR1.class);
	}

	/**
	 * Returns the number of existing repetitions of PR1 
	 */
	public int getPR1Reps() { 
		return this.getReps("PR1");
	}

	/** 
	 * <p>
	 * Returns all repetitions of PR1 (Procedures) - creates it if necessary <p>
	 */
	public List<PR1> getPR1All() throws HL7Exception {
		return getAllAsList("PR1", PR1.class);
	}

	/**
	 * Inserts a repetition of PR1 (Procedures) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("PR1", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * PR1 (Procedures) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public PR1 insertPR1(int rep) throws HL7Exception { 
		return (PR1)super.insertRepetition("PR1", rep);
	}

	/**
	 * Removes a repetition of PR1 (Procedures) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public PR1 removePR1(int rep) throws HL7Exception { 
		return (PR1)super.removeRepetition("PR1", rep);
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
	 * ZG1 (ZG1) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ZG1 getZG1(int rep) { 
		return (ZG1)this.getTyped("ZG1", rep, ZG1.class);
	}

	/**
	 * Returns the number of existing repetitions of ZG1 
	 */
	public int getZG1Reps() { 
		return this.getReps("ZG1");
	}

	/** 
	 * <p>
	 * Returns all repetitions of ZG1 (ZG1) - creates it if necessary <p>
	 */
	public List<ZG1> getZG1All() throws HL7Exception {
		return getAllAsList("ZG1", ZG1.class);
	}

	/**
	 * Inserts a repetition of ZG1 (ZG1) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("ZG1", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * ZG1 (ZG1) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ZG1 insertZG1(int rep) throws HL7Exception { 
		return (ZG1)super.insertRepetition("ZG1", rep);
	}

	/**
	 * Removes a repetition of ZG1 (ZG1) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ZG1 removeZG1(int rep) throws HL7Exception { 
		return (ZG1)super.removeRepetition("ZG1", rep);
	}

	/**
	 * Returns
	 * G3O (G3O) - creates it if necessary
	 */
	public ADT_A31_G3O getG3O() { 
		// Returns the first G3O group and creates it if absent, as the segment getters do.
		return (ADT_A31_G3O)this.getTyped("G3O", ADT_A31_G3O.class);
	}

	/**
	 * Returns a specific repetition of
	 * G3O (G3O) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ADT_A31_G3O getG3O(int rep) { 
		return (ADT_A31_G3O)this.getTyped("G3O", rep, ADT_A31_G3O.class);
	}

	/**
	 * Returns the number of existing repetitions of G3O 
	 */
	public int getG3OReps() { 
		return this.getReps("G3O");
	}

	/** 
	 * <p>
	 * Returns all repetitions of G3O (G3O) - creates it if necessary <p>
	 */
	public List<ADT_A31_G3O> getG3OAll() throws HL7Exception {
		return getAllAsList("G3O", ADT_A31_G3O.class);
	}

	/**
	 * Inserts a repetition of G3O (G3O) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertG3O(ADT_A31_G3O structure, int rep) throws HL7Exception { 
		super.insertRepetition("G3O", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * G3O (G3O) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ADT_A31_G3O insertG3O(int rep) throws HL7Exception { 
		return (ADT_A31_G3O)super.insertRepetition("G3O", rep);
	}

	/**
	 * Removes a repetition of G3O (G3O) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public ADT_A31_G3O removeG3O(int rep) throws HL7Exception { 
		return (ADT_A31_G3O)super.removeRepetition("G3O", rep);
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
	 * UB2 (UB82 Data) - creates it if necessary
	 */
	public UB2 getUB2() { 
		return (UB2)this.getTyped("UB2", UB2.class);
	}


}
