package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A08_G3O;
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
 * Message structure for an ADT_A08 at version 2.5.1. The order in which children are registered in
 * init fixes the order they are parsed and encoded in. It also fixes the names the accessors below
 * look them up by.
 */
public class ADT_A08 extends AbstractMessage  {

    /** 
     * Creates a new ADT_A08 message with DefaultModelClassFactory. 
     */
     public ADT_A08() { 
        // Delegates so that both constructors register the same structure through init.
        this(new DefaultModelClassFactory());
    }

    /** 
     * Creates a new ADT_A08 message with custom ModelClassFactory.
     */
     public ADT_A08(ModelClassFactory factory) {
        // The superclass must be built with the factory before init runs, because each add call
        // uses that factory to create child instances.
        super(factory);
       // Registration happens in the constructor, so every instance starts with the full list of
       // children. Required segments are not yet filled in; they are created on first access.
       init(factory);
    }

    /**
     * Registers each child as add(type, required, repeating). The call order is the segment order
     * of the message, so moving a line changes where that segment is expected and written. ROL,
     * CON and NTE each appear twice. The second registration of the same type gets a numbered
     * name: ROL2, CON2 and NTE2. The ROL2, CON2 and NTE2 accessors depend on those exact names and
     * on this order.
     */
    private void init(ModelClassFactory factory) {
       // Any HL7Exception from add ends registration at that point. Children after the failing
       // line are then never registered.
       try {
                        // MSH, EVN and PID are the only children marked required. Each of them
                        // occurs at most once.
                        this.add(MSH.class, true, false);
                this.add(EVN.class, true, false);
                this.add(PID.class, true, false);
                // The segments from here to UB2 are optional. Their repeat flag is set per line.
                this.add(ZPD.class, false, false);
                this.add(PD1.class, false, false);
                this.add(ARV.class, false, false);
                // This is the first ROL, named "ROL", and it repeats. It comes before PV1, so
                // these roles sit ahead of the visit segments.
                this.add(ROL.class, false, true);
                // This is the first CON and NTE pair, named "CON" and "NTE".
                this.add(CON.class, false, true);
                this.add(NTE.class, false, true);
                this.add(NK1.class, false, true);
                this.add(PV1.class, false, false);
                this.add(PV2.class, false, false);
                // This second ROL is registered under the name "ROL2". Its values are read through
                // getROL2 and related methods, not getROL. Roles placed after PV2 land here.
                this.add(ROL.class, false, true);
                this.add(ZPV.class, false, false);
                this.add(ZIF.class, false, false);
                this.add(OBX.class, false, true);
                this.add(AL1.class, false, true);
                // This second CON and NTE pair is registered as "CON2" and "NTE2". It sits after
                // AL1, separate from the earlier pair.
                this.add(CON.class, false, true);
                this.add(NTE.class, false, true);
                this.add(DG1.class, false, true);
                this.add(PR1.class, false, true);
                // GT1 is single here; a second repetition cannot be added. ZG1, which follows it,
                // does repeat.
                this.add(GT1.class, false, false);
                this.add(ZG1.class, false, true);
                // This is a repeating group rather than a segment. Its accessors use the name
                // "G3O".
                this.add(ADT_A08_G3O.class, false, true);
                this.add(ACC.class, false, false);
                this.add(UB2.class, false, false);
       } catch(HL7Exception e) {
          log.error("Unexpected error creating ADT_A08 - this is probably a bug in the source code generator.", e);
       }
    }

     /** 
     * Returns "2.5.1"
     */
     public String getVersion() {
        // This is a fixed version string. It does not depend on the factory or on the parsed
        // content.
        return "2.5.1";
     }


    /**
     * Returns
     * MSH (Message Header) - creates it if necessary
     */
    public MSH getMSH() { 
       // getTyped looks the child up by its registered name. That name must match the one assigned
       // in init, or the lookup fails.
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
       // Returns the first repetition of the ROL that comes before PV1, creating it if needed. It
       // never returns a ROL2 entry.
       return getTyped("ROL", ROL.class);
    } 

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
    public ROL getROL(int rep) { 
       // rep is zero-based. Asking for the next index past the current count creates a new empty
       // repetition, for example index 2 when there are 2 reps. A larger gap fails in the
       // superclass.
       return getTyped("ROL", rep, ROL.class);
    } 

    /**
     * Returns the number of existing repetitions of ROL 
     */
    public int getROLReps() { 
        // Counts only the repetitions that exist now. A getter call that created a repetition
        // raises this count.
        return this.getReps("ROL");
    } 

    /**
     * Returns a list of all ROL in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<ROL> getROLAll() throws HL7Exception {
        // Returns the repetitions in message order. The list holds only the "ROL" entries, not the
        // "ROL2" entries.
        return getAllAsList("ROL", ROL.class);
    }
     /**
     * Inserts a specific repetition of ROL (Role)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertROL(ROL structure, int rep) throws HL7Exception { 
       // Inserting at index rep moves the existing repetitions from that index on back by one.
       super.insertRepetition("ROL", structure, rep);
    }

    /**
     * Inserts a specific repetition of ROL (Role)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public ROL insertROL(int rep) throws HL7Exception { 
       // Creates a new ROL at index rep and returns it, so the caller can fill it in place.
       return (ROL)super.insertRepetition("ROL", rep);
    }


    /**
     * Removes a specific repetition of ROL (Role)
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public ROL removeROL(int rep) throws HL7Exception { 
       // Removing shifts later repetitions forward. Indexes held by the caller for later entries
       // become off by one.
       return (ROL)super.removeRepetition("ROL", rep);
    }



    /**
     * Returns
     * CON (Consent) - creates it if necessary
     */
    public CON getCON() { 
       return getTyped("CON", CON.class);
    } 

    /**
     * Returns
     * CON (Consent) - creates it if necessary
     */
    public CON getCON(int rep) { 
       // This reads only the first CON block, the one before PV1. Use getCON2 for the block after
       // AL1.
       return getTyped("CON", rep, CON.class);
    } 

    /**
     * Returns the number of existing repetitions of CON 
     */
    public int getCONReps() { 
        return this.getReps("CON");
    } 

    /**
     * Returns a list of all CON in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<CON> getCONAll() throws HL7Exception {
        return getAllAsList("CON", CON.class);
    }
     /**
     * Inserts a specific repetition of CON (Consent)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertCON(CON structure, int rep) throws HL7Exception { 
       super.insertRepetition("CON", structure, rep);
    }

    /**
     * Inserts a specific repetition of CON (Consent)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public CON insertCON(int rep) throws HL7Exception { 
       return (CON)super.insertRepetition("CON", rep);
    }


    /**
     * Removes a specific repetition of CON (Consent)
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public CON removeCON(int rep) throws HL7Exception { 
       return (CON)super.removeRepetition("CON", rep);
    }



    /**
     * Returns
     * NTE (Notes and Comments (for PID)) - creates it if necessary
     */
    public NTE getNTE() { 
       return getTyped("NTE", NTE.class);
    } 

    /**
     * Returns
     * NTE (Notes and Comments (for PID)) - creates it if necessary
     */
    public NTE getNTE(int rep) { 
       // This reads only the first NTE block. The name "NTE" refers to the notes registered right
       // after CON.
       return getTyped("NTE", rep, NTE.class);
    } 

    /**
     * Returns the number of existing repetitions of NTE 
     */
    public int getNTEReps() { 
        return this.getReps("NTE");
    } 

    /**
     * Returns a list of all NTE in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<NTE> getNTEAll() throws HL7Exception {
        return getAllAsList("NTE", NTE.class);
    }
     /**
     * Inserts a specific repetition of NTE (Notes and Comments (for PID))
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertNTE(NTE structure, int rep) throws HL7Exception { 
       super.insertRepetition("NTE", structure, rep);
    }

    /**
     * Inserts a specific repetition of NTE (Notes and Comments (for PID))
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public NTE insertNTE(int rep) throws HL7Exception { 
       return (NTE)super.insertRepetition("NTE", rep);
    }


    /**
     * Removes a specific repetition of NTE (Notes and Comments (for PID))
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public NTE removeNTE(int rep) throws HL7Exception { 
       return (NTE)super.removeRepetition("NTE", rep);
    }



    /**
     * Returns
     * NK1 (Next of Kin/Associated Parties) - creates it if necessary
     */
    public NK1 getNK1() { 
       return getTyped("NK1", NK1.class);
    } 

    /**
     * Returns
     * NK1 (Next of Kin/Associated Parties) - creates it if necessary
     */
    public NK1 getNK1(int rep) { 
       // NK1 repeats, and rep is zero-based in the same way as for the other repeating segments.
       return getTyped("NK1", rep, NK1.class);
    } 

    /**
     * Returns the number of existing repetitions of NK1 
     */
    public int getNK1Reps() { 
        return this.getReps("NK1");
    } 

    /**
     * Returns a list of all NK1 in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<NK1> getNK1All() throws HL7Exception {
        return getAllAsList("NK1", NK1.class);
    }
     /**
     * Inserts a specific repetition of NK1 (Next of Kin/Associated Parties)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
       super.insertRepetition("NK1", structure, rep);
    }

    /**
     * Inserts a specific repetition of NK1 (Next of Kin/Associated Parties)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public NK1 insertNK1(int rep) throws HL7Exception { 
       return (NK1)super.insertRepetition("NK1", rep);
    }


    /**
     * Removes a specific repetition of NK1 (Next of Kin/Associated Parties)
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
       // The name "ROL2" refers to the roles after PV2. It exists only because ROL is registered
       // twice in init.
       return getTyped("ROL2", ROL.class);
    } 

    /**
     * Returns
     * ROL (Role) - creates it if necessary
     */
    public ROL getROL2(int rep) { 
       // Like getROL(int), but it indexes the roles after PV2. Index 0 here is a different segment
       // from getROL(0).
       return getTyped("ROL2", rep, ROL.class);
    } 

    /**
     * Returns the number of existing repetitions of ROL 
     */
    public int getROL2Reps() { 
        // Counts the roles after PV2 only. The total count of roles in the message is getROLReps()
        // + getROL2Reps().
        return this.getReps("ROL2");
    } 

    /**
     * Returns a list of all ROL in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<ROL> getROL2All() throws HL7Exception {
        return getAllAsList("ROL2", ROL.class);
    }
     /**
     * Inserts a specific repetition of ROL (Role)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertROL2(ROL structure, int rep) throws HL7Exception { 
       // The inserted segment is stored under "ROL2". It is encoded after PV2, not before PV1.
       super.insertRepetition("ROL2", structure, rep);
    }

    /**
     * Inserts a specific repetition of ROL (Role)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public ROL insertROL2(int rep) throws HL7Exception { 
       return (ROL)super.insertRepetition("ROL2", rep);
    }


    /**
     * Removes a specific repetition of ROL (Role)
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
       // OBX repeats. This call returns, and if needed creates, repetition 0.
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
     * Returns the number of existing repetitions of OBX 
     */
    public int getOBXReps() { 
        return this.getReps("OBX");
    } 

    /**
     * Returns a list of all OBX in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<OBX> getOBXAll() throws HL7Exception {
        return getAllAsList("OBX", OBX.class);
    }
     /**
     * Inserts a specific repetition of OBX (Observation/Result)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertOBX(OBX structure, int rep) throws HL7Exception { 
       super.insertRepetition("OBX", structure, rep);
    }

    /**
     * Inserts a specific repetition of OBX (Observation/Result)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public OBX insertOBX(int rep) throws HL7Exception { 
       return (OBX)super.insertRepetition("OBX", rep);
    }


    /**
     * Removes a specific repetition of OBX (Observation/Result)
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
     * Returns the number of existing repetitions of AL1 
     */
    public int getAL1Reps() { 
        return this.getReps("AL1");
    } 

    /**
     * Returns a list of all AL1 in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<AL1> getAL1All() throws HL7Exception {
        return getAllAsList("AL1", AL1.class);
    }
     /**
     * Inserts a specific repetition of AL1 (Patient Allergy Information)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
       super.insertRepetition("AL1", structure, rep);
    }

    /**
     * Inserts a specific repetition of AL1 (Patient Allergy Information)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public AL1 insertAL1(int rep) throws HL7Exception { 
       return (AL1)super.insertRepetition("AL1", rep);
    }


    /**
     * Removes a specific repetition of AL1 (Patient Allergy Information)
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
       // "CON2" is the consent block after AL1. It is kept separate from "CON", which comes before
       // PV1.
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
     * Returns the number of existing repetitions of CON 
     */
    public int getCON2Reps() { 
        return this.getReps("CON2");
    } 

    /**
     * Returns a list of all CON in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<CON> getCON2All() throws HL7Exception {
        return getAllAsList("CON2", CON.class);
    }
     /**
     * Inserts a specific repetition of CON (Consent)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertCON2(CON structure, int rep) throws HL7Exception { 
       super.insertRepetition("CON2", structure, rep);
    }

    /**
     * Inserts a specific repetition of CON (Consent)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public CON insertCON2(int rep) throws HL7Exception { 
       return (CON)super.insertRepetition("CON2", rep);
    }


    /**
     * Removes a specific repetition of CON (Consent)
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public CON removeCON2(int rep) throws HL7Exception { 
       return (CON)super.removeRepetition("CON2", rep);
    }



    /**
     * Returns
     * NTE (Notes and Comments (for PID)) - creates it if necessary
     */
    public NTE getNTE2() { 
       // "NTE2" is the note block after the second CON. Notes stored here are encoded next to that
       // block, not next to PID.
       return getTyped("NTE2", NTE.class);
    } 

    /**
     * Returns
     * NTE (Notes and Comments (for PID)) - creates it if necessary
     */
    public NTE getNTE2(int rep) { 
       // The index counts only entries within NTE2.
       return getTyped("NTE2", rep, NTE.class);
    } 

    /**
     * Returns the number of existing repetitions of NTE 
     */
    public int getNTE2Reps() { 
        return this.getReps("NTE2");
    } 

    /**
     * Returns a list of all NTE in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<NTE> getNTE2All() throws HL7Exception {
        return getAllAsList("NTE2", NTE.class);
    }
     /**
     * Inserts a specific repetition of NTE (Notes and Comments (for PID))
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
       super.insertRepetition("NTE2", structure, rep);
    }

    /**
     * Inserts a specific repetition of NTE (Notes and Comments (for PID))
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public NTE insertNTE2(int rep) throws HL7Exception { 
       return (NTE)super.insertRepetition("NTE2", rep);
    }


    /**
     * Removes a specific repetition of NTE (Notes and Comments (for PID))
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public NTE removeNTE2(int rep) throws HL7Exception { 
       return (NTE)super.removeRepetition("NTE2", rep);
    }



    /**
     * Returns
     * DG1 (Diagnosis Information) - creates it if necessary
     */
    public DG1 getDG1() { 
       return getTyped("DG1", DG1.class);
    } 

    /**
     * Returns
     * DG1 (Diagnosis Information) - creates it if necessary
     */
    public DG1 getDG1(int rep) { 
       return getTyped("DG1", rep, DG1.class);
    } 

    /**
     * Returns the number of existing repetitions of DG1 
     */
    public int getDG1Reps() { 
        return this.getReps("DG1");
    } 

    /**
     * Returns a list of all DG1 in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<DG1> getDG1All() throws HL7Exception {
        return getAllAsList("DG1", DG1.class);
    }
     /**
     * Inserts a specific repetition of DG1 (Diagnosis Information)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
       super.insertRepetition("DG1", structure, rep);
    }

    /**
     * Inserts a specific repetition of DG1 (Diagnosis Information)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public DG1 insertDG1(int rep) throws HL7Exception { 
       return (DG1)super.insertRepetition("DG1", rep);
    }


    /**
     * Removes a specific repetition of DG1 (Diagnosis Information)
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
     * Returns the number of existing repetitions of PR1 
     */
    public int getPR1Reps() { 
        return this.getReps("PR1");
    } 

    /**
     * Returns a list of all PR1 in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<PR1> getPR1All() throws HL7Exception {
        return getAllAsList("PR1", PR1.class);
    }
     /**
     * Inserts a specific repetition of PR1 (Procedures)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
       super.insertRepetition("PR1", structure, rep);
    }

    /**
     * Inserts a specific repetition of PR1 (Procedures)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public PR1 insertPR1(int rep) throws HL7Exception { 
       return (PR1)super.insertRepetition("PR1", rep);
    }


    /**
     * Removes a specific repetition of PR1 (Procedures)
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
       // GT1 is non-repeating, so there is no indexed form.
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
     * Returns the number of existing repetitions of ZG1 
     */
    public int getZG1Reps() { 
        return this.getReps("ZG1");
    } 

    /**
     * Returns a list of all ZG1 in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<ZG1> getZG1All() throws HL7Exception {
        return getAllAsList("ZG1", ZG1.class);
    }
     /**
     * Inserts a specific repetition of ZG1 (ZG1)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
       super.insertRepetition("ZG1", structure, rep);
    }

    /**
     * Inserts a specific repetition of ZG1 (ZG1)
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public ZG1 insertZG1(int rep) throws HL7Exception { 
       return (ZG1)super.insertRepetition("ZG1", rep);
    }


    /**
     * Removes a specific repetition of ZG1 (ZG1)
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public ZG1 removeZG1(int rep) throws HL7Exception { 
       return (ZG1)super.removeRepetition("ZG1", rep);
    }



    /**
     * Returns
     * G3O - creates it if necessary
     */
    public ADT_A08_G3O getG3O() { 
       // Returns the first instance of the repeating group, creating it if necessary. The type
       // comes from the group class.
       return getTyped("G3O", ADT_A08_G3O.class);
    } 

    /**
     * Returns
     * G3O - creates it if necessary
     */
    public ADT_A08_G3O getG3O(int rep) { 
       // Each rep is a whole group instance, with its own child segments.
       return getTyped("G3O", rep, ADT_A08_G3O.class);
    } 

    /**
     * Returns the number of existing repetitions of G3O 
     */
    public int getG3OReps() { 
        return this.getReps("G3O");
    } 

    /**
     * Returns a list of all G3O in this message. 
     * Note that this is safer than using {@link #get(String)} with the name of a segment group because it guarantees the segments will be in the right order in the list. 
     */
    public List<ADT_A08_G3O> getG3OAll() throws HL7Exception {
        return getAllAsList("G3O", ADT_A08_G3O.class);
    }
     /**
     * Inserts a specific repetition of G3O
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public void insertG3O(ADT_A08_G3O structure, int rep) throws HL7Exception { 
       super.insertRepetition("G3O", structure, rep);
    }

    /**
     * Inserts a specific repetition of G3O
     * @see AbstractGroup#insertRepetition(Structure, int) 
     */
    public ADT_A08_G3O insertG3O(int rep) throws HL7Exception { 
       // Creates an empty group at index rep. Its required children still have to be filled in.
       return (ADT_A08_G3O)super.insertRepetition("G3O", rep);
    }


    /**
     * Removes a specific repetition of G3O
     * @see AbstractGroup#removeRepetition(String, int) 
     */
    public ADT_A08_G3O removeG3O(int rep) throws HL7Exception { 
       // Removing a group also removes all the segments inside it.
       return (ADT_A08_G3O)super.removeRepetition("G3O", rep);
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
     * UB2 (UB82) - creates it if necessary
     */
    public UB2 getUB2() { 
       // UB2 sits last, after ACC. Both are optional and single.
       return getTyped("UB2", UB2.class);
    } 



}
