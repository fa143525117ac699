package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A07_G3O;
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

public class ADT_A07 extends AbstractMessage {

    /** 
     * Creates a new ADT_A07 message with DefaultModelClassFactory. 
     */
    public ADT_A07() { 
       // Delegates so that both constructors go through init and register the same structures.
       this(new DefaultModelClassFactory());
    }

    /** 
     * Creates a new ADT_A07 message with custom ModelClassFactory.
     */
    public ADT_A07(ModelClassFactory factory) {
       super(factory);
       // Structures are registered after the superclass is set up with the same factory, so
       // accessors can create segments through it.
       init(factory);
    }

    private void init(ModelClassFactory factory) {
       try {
                        // The order of these add calls fixes the order the parser expects segments
                        // in and the order they are encoded; moving a line changes which position
                        // a segment binds to. The flags are required, then repeating: only MSH,
                        // EVN and PID are required.
                        this.add(MSH.class, true, false);
                this.add(EVN.class, true, false);
                this.add(PID.class, true, false);
                this.add(ZPD.class, false, false);
                this.add(PD1.class, false, false);
                this.add(ARV.class, false, false);
                // A second ROL position; HAPI names the repeated structure "ROL2", which is why
                // getROL2 and its siblings use that key rather than "ROL".
                this.add(ROL.class, false, true);
                this.add(CON.class, false, true);
                this.add(NTE.class, false, true);
                this.add(NK1.class, false, true);
                this.add(PV1.class, false, false);
                this.add(PV2.class, false, false);
                // Second ROL position, after PV2, kept under "ROL2"; roles tied to the visit
                // segments go here, while the earlier ROL follows ARV.
                this.add(ROL.class, false, true);
                this.add(ZPV.class, false, false);
                this.add(ZIF.class, false, false);
                this.add(OBX.class, false, true);
                this.add(AL1.class, false, true);
                // Second CON position after the earlier one; stored under the name "CON2", so
                // getCON and getCON2 read different lists even though both hold CON segments.
                this.add(CON.class, false, true);
                // Second NTE position, kept under "NTE2"; notes placed here are separate from the
                // NTE repetitions registered after CON.
                this.add(NTE.class, false, true);
                this.add(DG1.class, false, true);
                this.add(PR1.class, false, true);
                this.add(GT1.class, false, false);
                this.add(ZG1.class, false, true);
                // The insurance group is registered as a repeating optional group; its accessors
                // use the key "G3O", not the class name.
                this.add(ADT_A07_G3O.class, false, true);
                this.add(ACC.class, false, false);
                this.add(UB2.class, false, false);
       } catch(HL7Exception e) {
          // A failure here is logged and not rethrown, so the constructor still returns; the
          // message may then lack every structure registered after the one that failed.
          log.error("Unexpected error creating ADT_A07 - this is probably a bug in the source code generator.", e);
       }
    }




    /** 
     * Returns "2.5.1"
     */
    public String getVersion() {
       // Fixed version string reported for this message regardless of what MSH carries.
       return "2.5.1";
    }


    /**
     * Returns
     * MSH (Message Header) - creates it if necessary
     */
    public MSH getMSH() { 
       // Like the other getters, this creates an empty MSH on first access if none was parsed;
       // calling it does not prove the segment was present in the input.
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
     * ZPD (ZPD) - creates it if necessary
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
     * ARV (Access Restrictions) - creates it if necessary
     */
    public ARV getARV() { 
       return getTyped("ARV", ARV.class);
    }

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
    public ROL getROL() { 
       // Returns the first repetition of the ROL that follows ARV, creating it if absent; it never
       // reads the "ROL2" list.
       return getTyped("ROL", ROL.class);
    }

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
    public ROL getROL(int rep) { 
       // rep is zero-based; asking for the next index past the current count creates a new
       // repetition, and a larger gap is rejected by the superclass.
       return getTyped("ROL", rep, ROL.class);
    }

    /**
     * Returns the number of repetitions of ROL (Role).  This method will return '0' 
     * if the given ROL does not exist.
     */
     public int getROLReps() {
        // Counts only the "ROL" list; the visit-level roles are counted by getROL2Reps.
        return this.getReps("ROL");
    }



    /**
     * Returns all repetitions of ROL (Role).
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
       // Inserting at rep shifts existing repetitions at that index and beyond up by one.
       super.insertRepetition("ROL", structure, rep);
    }

    /**
     * Inserts a specific repetition of ROL (Role)
     *
     * @see AbstractGroup#insertRepetition(Structure, int)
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
       // Removing shifts later repetitions down by one, so indexes held from before the call may
       // point at a different segment.
       return (ROL)super.removeRepetition("ROL", rep);
    }




    /**
     * Returns
     * CON (Consent) - creates it if necessary
     */
    public CON getCON() { 
       // Reads the CON list that precedes NK1; the second CON list is read by getCON2.
       return getTyped("CON", CON.class);
    }

    /**
     * Returns
     * CON (Consent) - creates it if necessary
     */
    public CON getCON(int rep) { 
       return getTyped("CON", rep, CON.class);
    }

    /**
     * Returns the number of repetitions of CON (Consent).  This method will return '0' 
     * if the given CON does not exist.
     */
     public int getCONReps() {
        return this.getReps("CON");
    }



    /**
     * Returns all repetitions of CON (Consent).
     */
    public List<CON> getCONAll() throws HL7Exception {
        return getAllAsList("CON", CON.class);
    }

    /**
     * Inserts a specific repetition of CON (Consent)
     *
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertCON(CON structure, int rep) throws HL7Exception { 
       super.insertRepetition("CON", structure, rep);
    }

    /**
     * Inserts a specific repetition of CON (Consent)
     *
     * @see AbstractGroup#insertRepetition(Structure, int)
     */
    public CON insertCON(int rep) throws HL7Exception { 
       return (CON)super.insertRepetition("CON", rep);
    }

    /**
     * Removes a specific repetition of CON (Consent)
     *
     * @see AbstractGroup#removeRepetition(String, int)
     */
    public CON removeCON(int rep) throws HL7Exception { 
       return (CON)super.removeRepetition("CON", rep);
    }




    /**
     * Returns
     * NTE (Notes and Comments) - creates it if necessary
     */
    public NTE getNTE() { 
       // First NTE list only; NTE2 holds the notes registered after the second CON.
       return getTyped("NTE", NTE.class);
    }

    /**
     * Returns
     * NTE (Notes and Comments) - creates it if necessary
     */
    public NTE getNTE(int rep) { 
       return getTyped("NTE", rep, NTE.class);
    }

    /**
     * Returns the number of repetitions of NTE (Notes and Comments).  This method will return '0' 
     * if the given NTE does not exist.
     */
     public int getNTEReps() {
        return this.getReps("NTE");
    }



    /**
     * Returns all repetitions of NTE (Notes and Comments).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * NK1 (Next of Kin / Associated Parties) - creates it if necessary
     */
    public NK1 getNK1() { 
       return getTyped("NK1", NK1.class);
    }

    /**
     * Returns
     * NK1 (Next of Kin / Associated Parties) - creates it if necessary
     */
    public NK1 getNK1(int rep) { 
       return getTyped("NK1", rep, NK1.class);
    }

    /**
     * Returns the number of repetitions of NK1 (Next of Kin / Associated Parties).  This method will return '0' 
     * if the given NK1 does not exist.
     */
     public int getNK1Reps() {
        return this.getReps("NK1");
    }



    /**
     * Returns all repetitions of NK1 (Next of Kin / Associated Parties).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * ROL (Role) - creates it if necessary
     */
    public ROL getROL2() { 
       // Same ROL type as getROL, but the "ROL2" key selects the second position, after PV2.
       return getTyped("ROL2", ROL.class);
    }

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
    public ROL getROL2(int rep) { 
       return getTyped("ROL2", rep, ROL.class);
    }

    /**
     * Returns the number of repetitions of ROL (Role).  This method will return '0' 
     * if the given ROL does not exist.
     */
     public int getROL2Reps() {
        return this.getReps("ROL2");
    }



    /**
     * Returns all repetitions of ROL (Role).
     */
    public List<ROL> getROL2All() throws HL7Exception {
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * ZPV (ZPV) - creates it if necessary
     */
    public ZPV getZPV() { 
       return getTyped("ZPV", ZPV.class);
    }

    /**
     * Returns
     * ZIF (ZIF) - creates it if necessary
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
     * Returns
     * OBX (Observation/Result) - creates it if necessary
     */
    public OBX getOBX(int rep) { 
       return getTyped("OBX", rep, OBX.class);
    }

    /**
     * Returns the number of repetitions of OBX (Observation/Result).  This method will return '0' 
     * if the given OBX does not exist.
     */
     public int getOBXReps() {
        return this.getReps("OBX");
    }



    /**
     * Returns all repetitions of OBX (Observation/Result).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * AL1 (Patient Allergy Information) - creates it if necessary
     */
    public AL1 getAL1() { 
       return getTyped("AL1", AL1.class);
    }

    /**
     * Returns
     * AL1 (Patient Allergy Information) - creates it if necessary
     */
    public AL1 getAL1(int rep) { 
       return getTyped("AL1", rep, AL1.class);
    }

    /**
     * Returns the number of repetitions of AL1 (Patient Allergy Information).  This method will return '0' 
     * if the given AL1 does not exist.
     */
     public int getAL1Reps() {
        return this.getReps("AL1");
    }



    /**
     * Returns all repetitions of AL1 (Patient Allergy Information).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * CON (Consent) - creates it if necessary
     */
    public CON getCON2() { 
       // Same CON type as getCON, but the "CON2" key selects the position after AL1.
       return getTyped("CON2", CON.class);
    }

    /**
     * Returns
     * CON (Consent) - creates it if necessary
     */
    public CON getCON2(int rep) { 
       return getTyped("CON2", rep, CON.class);
    }

    /**
     * Returns the number of repetitions of CON (Consent).  This method will return '0' 
     * if the given CON does not exist.
     */
     public int getCON2Reps() {
        return this.getReps("CON2");
    }



    /**
     * Returns all repetitions of CON (Consent).
     */
    public List<CON> getCON2All() throws HL7Exception {
        return getAllAsList("CON2", CON.class);
    }

    /**
     * Inserts a specific repetition of CON (Consent)
     *
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertCON2(CON structure, int rep) throws HL7Exception { 
       super.insertRepetition("CON2", structure, rep);
    }

    /**
     * Inserts a specific repetition of CON (Consent)
     *
     * @see AbstractGroup#insertRepetition(Structure, int)
     */
    public CON insertCON2(int rep) throws HL7Exception { 
       return (CON)super.insertRepetition("CON2", rep);
    }

    /**
     * Removes a specific repetition of CON (Consent)
     *
     * @see AbstractGroup#removeRepetition(String, int)
     */
    public CON removeCON2(int rep) throws HL7Exception { 
       return (CON)super.removeRepetition("CON2", rep);
    }




    /**
     * Returns
     * NTE (Notes and Comments) - creates it if necessary
     */
    public NTE getNTE2() { 
       // Same NTE type as getNTE, but the "NTE2" key selects the position after CON2.
       return getTyped("NTE2", NTE.class);
    }

    /**
     * Returns
     * NTE (Notes and Comments) - creates it if necessary
     */
    public NTE getNTE2(int rep) { 
       return getTyped("NTE2", rep, NTE.class);
    }

    /**
     * Returns the number of repetitions of NTE (Notes and Comments).  This method will return '0' 
     * if the given NTE does not exist.
     */
     public int getNTE2Reps() {
        return this.getReps("NTE2");
    }



    /**
     * Returns all repetitions of NTE (Notes and Comments).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * DG1 (Diagnosis) - creates it if necessary
     */
    public DG1 getDG1() { 
       return getTyped("DG1", DG1.class);
    }

    /**
     * Returns
     * DG1 (Diagnosis) - creates it if necessary
     */
    public DG1 getDG1(int rep) { 
       return getTyped("DG1", rep, DG1.class);
    }

    /**
     * Returns the number of repetitions of DG1 (Diagnosis).  This method will return '0' 
     * if the given DG1 does not exist.
     */
     public int getDG1Reps() {
        return this.getReps("DG1");
    }



    /**
     * Returns all repetitions of DG1 (Diagnosis).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * PR1 (Procedures) - creates it if necessary
     */
    public PR1 getPR1() { 
       return getTyped("PR1", PR1.class);
    }

    /**
     * Returns
     * PR1 (Procedures) - creates it if necessary
     */
    public PR1 getPR1(int rep) { 
       return getTyped("PR1", rep, PR1.class);
    }

    /**
     * Returns the number of repetitions of PR1 (Procedures).  This method will return '0' 
     * if the given PR1 does not exist.
     */
     public int getPR1Reps() {
        return this.getReps("PR1");
    }



    /**
     * Returns all repetitions of PR1 (Procedures).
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
     * @see AbstractGroup#insertRepetition(Structure, int)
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
     * GT1 (Guarantor) - creates it if necessary
     */
    public GT1 getGT1() { 
       // GT1 is registered as non-repeating here, so there is only this single accessor; repeated
       // guarantor data goes through ZG1.
       return getTyped("GT1", GT1.class);
    }

    /**
     * Returns
     * ZG1 (ZG1) - creates it if necessary
     */
    public ZG1 getZG1() { 
       return getTyped("ZG1", ZG1.class);
    }

    /**
     * Returns
     * ZG1 (ZG1) - creates it if necessary
     */
    public ZG1 getZG1(int rep) { 
       return getTyped("ZG1", rep, ZG1.class);
    }

    /**
     * Returns the number of repetitions of ZG1 (ZG1).  This method will return '0' 
     * if the given ZG1 does not exist.
     */
     public int getZG1Reps() {
        return this.getReps("ZG1");
    }



    /**
     * Returns all repetitions of ZG1 (ZG1).
     */
    public List<ZG1> getZG1All() throws HL7Exception {
        return getAllAsList("ZG1", ZG1.class);
    }

    /**
     * Inserts a specific repetition of ZG1 (ZG1)
     *
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
       super.insertRepetition("ZG1", structure, rep);
    }

    /**
     * Inserts a specific repetition of ZG1 (ZG1)
     *
     * @see AbstractGroup#insertRepetition(Structure, int)
     */
    public ZG1 insertZG1(int rep) throws HL7Exception { 
       return (ZG1)super.insertRepetition("ZG1", rep);
    }

    /**
     * Removes a specific repetition of ZG1 (ZG1)
     *
     * @see AbstractGroup#removeRepetition(String, int)
     */
    public ZG1 removeZG1(int rep) throws HL7Exception { 
       return (ZG1)super.removeRepetition("ZG1", rep);
    }




    /**
     * Returns
     * G3O (Insurance) - creates it if necessary
     */
    public ADT_A07_G3O getG3O() { 
       // Returns the first insurance group repetition, creating an empty one if none exists.
       return getTyped("G3O", ADT_A07_G3O.class);
    }

    /**
     * Returns
     * G3O (Insurance) - creates it if necessary
     */
    public ADT_A07_G3O getG3O(int rep) { 
       return getTyped("G3O", rep, ADT_A07_G3O.class);
    }

    /**
     * Returns the number of repetitions of G3O (Insurance).  This method will return '0' 
     * if the given G3O does not exist.
     */
     public int getG3OReps() {
        return this.getReps("G3O");
    }



    /**
     * Returns all repetitions of G3O (Insurance).
     */
    public List<ADT_A07_G3O> getG3OAll() throws HL7Exception {
        // The returned list holds every G3O repetition currently in the message, in order.
        return getAllAsList("G3O", ADT_A07_G3O.class);
    }

    /**
     * Inserts a specific repetition of G3O (Insurance)
     *
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertG3O(ADT_A07_G3O structure, int rep) throws HL7Exception { 
       super.insertRepetition("G3O", structure, rep);
    }

    /**
     * Inserts a specific repetition of G3O (Insurance)
     *
     * @see AbstractGroup#insertRepetition(Structure, int)
     */
    public ADT_A07_G3O insertG3O(int rep) throws HL7Exception { 
       return (ADT_A07_G3O)super.insertRepetition("G3O", rep);
    }

    /**
     * Removes a specific repetition of G3O (Insurance)
     *
     * @see AbstractGroup#removeRepetition(String, int)
     */
    public ADT_A07_G3O removeG3O(int rep) throws HL7Exception { 
       // Removes a whole insurance group repetition along with everything inside it.
       return (ADT_A07_G3O)super.removeRepetition("G3O", rep);
    }




    /**
     * Returns
     * ACC (Accident) - creates it if necessary
     */
    public ACC getACC() { 
       return getTyped("ACC", ACC.class);
    }

    /**
     * Returns
     * UB2 (UB82 Data) - creates it if necessary
     */
    public UB2 getUB2() { 
       // UB2 is the last structure registered, so it is placed after ACC when the message is
       // encoded.
       return getTyped("UB2", UB2.class);
    }




}
