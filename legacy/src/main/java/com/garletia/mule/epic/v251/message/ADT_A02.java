package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A02_G3O;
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

/*
 * This is a generated class. Do not modify.
 */
public class ADT_A02 extends AbstractMessage {

   /** 
    * Creates a new ADT_A02 message with DefaultModelClassFactory. 
    */
  public ADT_A02() { 
     // Uses the default model class factory, so segment and group classes are resolved the
     // standard HAPI way.
     this(new DefaultModelClassFactory());
  }

   /** 
    * Creates a new ADT_A02 message with custom ModelClassFactory. 
    */
  public ADT_A02(ModelClassFactory factory) {
     super(factory);
     // Structure registration must follow super(factory), because add relies on the factory the
     // base class stores.
     this.init(factory);
  }

  private void init(ModelClassFactory factory) {
     try {
      // Registration order here is the segment order used when parsing and encoding, so reordering
      // these calls changes which slot an incoming segment lands in. In each call the first flag
      // marks the segment as required and the second as repeatable.
      this.add(MSH.class, true, false);
      this.add(EVN.class, true, false);
      this.add(PID.class, true, false);
      this.add(ZPD.class, false, false);
      this.add(PD1.class, false, false);
      this.add(ARV.class, false, false);
      this.add(ROL.class, false, true);
      this.add(CON.class, false, true);
      this.add(NTE.class, false, true);
      this.add(NK1.class, false, true);
      this.add(PV1.class, false, false);
      this.add(PV2.class, false, false);
      // A second ROL slot after PV1/PV2. HAPI names a repeated structure by adding a number, so
      // this slot is reached as "ROL2" and the earlier one as "ROL". Inserting another ROL
      // registration before this line would shift those names.
      this.add(ROL.class, false, true);
      this.add(ZPV.class, false, false);
      this.add(ZIF.class, false, false);
      this.add(OBX.class, false, true);
      this.add(AL1.class, false, true);
      // Second CON slot, reached as "CON2" because "CON" was already registered above.
      this.add(CON.class, false, true);
      // Second NTE slot, reached as "NTE2". Notes placed after AL1/CON2 go here, not into the
      // first NTE slot.
      this.add(NTE.class, false, true);
      this.add(DG1.class, false, true);
      this.add(PR1.class, false, true);
      this.add(GT1.class, false, false);
      this.add(ZG1.class, false, true);
      // Repeating group registered under the name "G3O", which is the name getG3O and its siblings
      // pass to the base class.
      this.add(ADT_A02_G3O.class, false, true);
      this.add(ACC.class, false, false);
      this.add(UB2.class, false, false);
     } catch(HL7Exception e) {
        // Registration failures are logged and not rethrown, so the constructor still returns an
        // object whose structure may be only partly registered.
        log.error("Unexpected error creating ADT_A02 - this is probably a bug in the source code generator.", e);
     }
  }

  public String getVersion() {
     // Fixed version string reported for this message structure, matching the v251 package.
     return "2.5.1";
  }


  /**
   * Single-instance getters such as this return the first repetition and create it if it is not
   * yet present, so they do not return null for an empty slot.
   */
  public MSH getMSH() { 
		return (MSH)this.getTyped("MSH", MSH.class);
  } 

  public EVN getEVN() { 
		return (EVN)this.getTyped("EVN", EVN.class);
  } 

  public PID getPID() { 
		return (PID)this.getTyped("PID", PID.class);
  } 

  public ZPD getZPD() { 
		return (ZPD)this.getTyped("ZPD", ZPD.class);
  } 

  public PD1 getPD1() { 
		return (PD1)this.getTyped("PD1", PD1.class);
  } 

  public ARV getARV() { 
		return (ARV)this.getTyped("ARV", ARV.class);
  } 

  public ROL getROL() { 
		// Same as getROL(0): the first repetition of the ROL slot after ARV.
		return (ROL)this.getTyped("ROL", ROL.class);
  }

  /**
   * rep is zero-based. Asking for the index just past the last existing repetition adds a new one,
   * and a larger gap makes the base class throw.
   */
  public ROL getROL(int rep) { 
		return (ROL)this.getTyped("ROL", rep, ROL.class);
  } 

  /** 
   * Returns the number of repetitions of ROL 
   */
   public int getROLReps() { 
		// Counts only repetitions that currently exist. It is 0 for a slot that was never filled.
		return this.getReps("ROL");
   } 

  /** 
   * <p>Returns all repetitions of ROL (a convenience method). <p>
   */
   public java.util.List<ROL> getROLAll() throws HL7Exception { 
   		// Returns the existing repetitions in order. The list is empty when the slot has none.
   		return this.getAllAsList("ROL", ROL.class);
   } 

  /** 
   * Inserts a repetition of ROL at a specific index 
   */
   public void insertROL(ROL structure, int rep) throws HL7Exception { 
 		// Places the given segment at zero-based index rep, shifting later repetitions up by one.
 		super.insertRepetition("ROL", structure, rep);
   } 

  /** 
   * Inserts a repetition of ROL at a specific index
   */
   public ROL insertROL(int rep) throws HL7Exception { 
		// Creates a new empty repetition at zero-based index rep and returns it for filling.
		return (ROL)super.insertRepetition("ROL", rep);
   } 

  /** 
   * Removes a repetition of ROL at a specific index
   */
   public ROL removeROL(int rep) throws HL7Exception { 
 		// Removes the repetition at rep and returns it. Later repetitions shift down, so when
 		// removing several in a loop, remove from the highest index first.
 		return (ROL)super.removeRepetition("ROL", rep);
   } 

  public CON getCON() { 
		return (CON)this.getTyped("CON", CON.class);
  }

  public CON getCON(int rep) { 
		return (CON)this.getTyped("CON", rep, CON.class);
  } 

  /** 
   * Returns the number of repetitions of CON 
   */
   public int getCONReps() { 
		return this.getReps("CON");
   } 

  /** 
   * <p>Returns all repetitions of CON (a convenience method). <p>
   */
   public java.util.List<CON> getCONAll() throws HL7Exception { 
   		return this.getAllAsList("CON", CON.class);
   } 

  /** 
   * Inserts a repetition of CON at a specific index 
   */
   public void insertCON(CON structure, int rep) throws HL7Exception { 
 		super.insertRepetition("CON", structure, rep);
   } 

  /** 
   * Inserts a repetition of CON at a specific index
   */
   public CON insertCON(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON", rep);
   } 

  /** 
   * Removes a repetition of CON at a specific index
   */
   public CON removeCON(int rep) throws HL7Exception { 
 		return (CON)super.removeRepetition("CON", rep);
   } 

  public NTE getNTE() { 
		return (NTE)this.getTyped("NTE", NTE.class);
  }

  public NTE getNTE(int rep) { 
		return (NTE)this.getTyped("NTE", rep, NTE.class);
  } 

  /** 
   * Returns the number of repetitions of NTE 
   */
   public int getNTEReps() { 
		return this.getReps("NTE");
   } 

  /** 
   * <p>Returns all repetitions of NTE (a convenience method). <p>
   */
   public java.util.List<NTE> getNTEAll() throws HL7Exception { 
   		return this.getAllAsList("NTE", NTE.class);
   } 

  /** 
   * Inserts a repetition of NTE at a specific index 
   */
   public void insertNTE(NTE structure, int rep) throws HL7Exception { 
 		super.insertRepetition("NTE", structure, rep);
   } 

  /** 
   * Inserts a repetition of NTE at a specific index
   */
   public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
   } 

  /** 
   * Removes a repetition of NTE at a specific index
   */
   public NTE removeNTE(int rep) throws HL7Exception { 
 		return (NTE)super.removeRepetition("NTE", rep);
   } 

  public NK1 getNK1() { 
		return (NK1)this.getTyped("NK1", NK1.class);
  }

  public NK1 getNK1(int rep) { 
		return (NK1)this.getTyped("NK1", rep, NK1.class);
  } 

  /** 
   * Returns the number of repetitions of NK1 
   */
   public int getNK1Reps() { 
		return this.getReps("NK1");
   } 

  /** 
   * <p>Returns all repetitions of NK1 (a convenience method). <p>
   */
   public java.util.List<NK1> getNK1All() throws HL7Exception { 
   		return this.getAllAsList("NK1", NK1.class);
   } 

  /** 
   * Inserts a repetition of NK1 at a specific index 
   */
   public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
 		super.insertRepetition("NK1", structure, rep);
   } 

  /** 
   * Inserts a repetition of NK1 at a specific index
   */
   public NK1 insertNK1(int rep) throws HL7Exception { 
		return (NK1)super.insertRepetition("NK1", rep);
   } 

  /** 
   * Removes a repetition of NK1 at a specific index
   */
   public NK1 removeNK1(int rep) throws HL7Exception { 
 		return (NK1)super.removeRepetition("NK1", rep);
   } 

  /**
   * PV1 is optional here, yet this getter still creates an empty instance when none was parsed.
   */
  public PV1 getPV1() { 
		return (PV1)this.getTyped("PV1", PV1.class);
  } 

  public PV2 getPV2() { 
		return (PV2)this.getTyped("PV2", PV2.class);
  } 

  /**
   * Reads the ROL slot that follows PV2, not the one after ARV. That one is "ROL".
   */
  public ROL getROL2() { 
		// The string "ROL2" must match the name HAPI gave the second ROL registration in init. If
		// the order there changes, this lookup points at the wrong slot.
		return (ROL)this.getTyped("ROL2", ROL.class);
  }

  public ROL getROL2(int rep) { 
		return (ROL)this.getTyped("ROL2", rep, ROL.class);
  } 

  /** 
   * Returns the number of repetitions of ROL2 
   */
   public int getROL2Reps() { 
		return this.getReps("ROL2");
   } 

  /** 
   * <p>Returns all repetitions of ROL2 (a convenience method). <p>
   */
   public java.util.List<ROL> getROL2All() throws HL7Exception { 
   		return this.getAllAsList("ROL2", ROL.class);
   } 

  /** 
   * Inserts a repetition of ROL2 at a specific index 
   */
   public void insertROL2(ROL structure, int rep) throws HL7Exception { 
 		super.insertRepetition("ROL2", structure, rep);
   } 

  /** 
   * Inserts a repetition of ROL2 at a specific index
   */
   public ROL insertROL2(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL2", rep);
   } 

  /** 
   * Removes a repetition of ROL2 at a specific index
   */
   public ROL removeROL2(int rep) throws HL7Exception { 
 		return (ROL)super.removeRepetition("ROL2", rep);
   } 

  public ZPV getZPV() { 
		return (ZPV)this.getTyped("ZPV", ZPV.class);
  } 

  public ZIF getZIF() { 
		return (ZIF)this.getTyped("ZIF", ZIF.class);
  } 

  public OBX getOBX() { 
		return (OBX)this.getTyped("OBX", OBX.class);
  }

  public OBX getOBX(int rep) { 
		return (OBX)this.getTyped("OBX", rep, OBX.class);
  } 

  /** 
   * Returns the number of repetitions of OBX 
   */
   public int getOBXReps() { 
		return this.getReps("OBX");
   } 

  /** 
   * <p>Returns all repetitions of OBX (a convenience method). <p>
   */
   public java.util.List<OBX> getOBXAll() throws HL7Exception { 
   		return this.getAllAsList("OBX", OBX.class);
   } 

  /** 
   * Inserts a repetition of OBX at a specific index 
   */
   public void insertOBX(OBX structure, int rep) throws HL7Exception { 
 		super.insertRepetition("OBX", structure, rep);
   } 

  /** 
   * Inserts a repetition of OBX at a specific index
   */
   public OBX insertOBX(int rep) throws HL7Exception { 
		return (OBX)super.insertRepetition("OBX", rep);
   } 

  /** 
   * Removes a repetition of OBX at a specific index
   */
   public OBX removeOBX(int rep) throws HL7Exception { 
 		return (OBX)super.removeRepetition("OBX", rep);
   } 

  public AL1 getAL1() { 
		return (AL1)this.getTyped("AL1", AL1.class);
  }

  public AL1 getAL1(int rep) { 
		return (AL1)this.getTyped("AL1", rep, AL1.class);
  } 

  /** 
   * Returns the number of repetitions of AL1 
   */
   public int getAL1Reps() { 
		return this.getReps("AL1");
   } 

  /** 
   * <p>Returns all repetitions of AL1 (a convenience method). <p>
   */
   public java.util.List<AL1> getAL1All() throws HL7Exception { 
   		return this.getAllAsList("AL1", AL1.class);
   } 

  /** 
   * Inserts a repetition of AL1 at a specific index 
   */
   public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
 		super.insertRepetition("AL1", structure, rep);
   } 

  /** 
   * Inserts a repetition of AL1 at a specific index
   */
   public AL1 insertAL1(int rep) throws HL7Exception { 
		return (AL1)super.insertRepetition("AL1", rep);
   } 

  /** 
   * Removes a repetition of AL1 at a specific index
   */
   public AL1 removeAL1(int rep) throws HL7Exception { 
 		return (AL1)super.removeRepetition("AL1", rep);
   } 

  /**
   * Reads the CON slot that follows AL1. The one after the first ROL is "CON".
   */
  public CON getCON2() { 
		return (CON)this.getTyped("CON2", CON.class);
  }

  public CON getCON2(int rep) { 
		return (CON)this.getTyped("CON2", rep, CON.class);
  } 

  /** 
   * Returns the number of repetitions of CON2 
   */
   public int getCON2Reps() { 
		return this.getReps("CON2");
   } 

  /** 
   * <p>Returns all repetitions of CON2 (a convenience method). <p>
   */
   public java.util.List<CON> getCON2All() throws HL7Exception { 
   		return this.getAllAsList("CON2", CON.class);
   } 

  /** 
   * Inserts a repetition of CON2 at a specific index 
   */
   public void insertCON2(CON structure, int rep) throws HL7Exception { 
 		super.insertRepetition("CON2", structure, rep);
   } 

  /** 
   * Inserts a repetition of CON2 at a specific index
   */
   public CON insertCON2(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON2", rep);
   } 

  /** 
   * Removes a repetition of CON2 at a specific index
   */
   public CON removeCON2(int rep) throws HL7Exception { 
 		return (CON)super.removeRepetition("CON2", rep);
   } 

  /**
   * Reads the NTE slot that follows CON2. The one after the first CON is "NTE".
   */
  public NTE getNTE2() { 
		return (NTE)this.getTyped("NTE2", NTE.class);
  }

  public NTE getNTE2(int rep) { 
		return (NTE)this.getTyped("NTE2", rep, NTE.class);
  } 

  /** 
   * Returns the number of repetitions of NTE2 
   */
   public int getNTE2Reps() { 
		return this.getReps("NTE2");
   } 

  /** 
   * <p>Returns all repetitions of NTE2 (a convenience method). <p>
   */
   public java.util.List<NTE> getNTE2All() throws HL7Exception { 
   		return this.getAllAsList("NTE2", NTE.class);
   } 

  /** 
   * Inserts a repetition of NTE2 at a specific index 
   */
   public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
 		super.insertRepetition("NTE2", structure, rep);
   } 

  /** 
   * Inserts a repetition of NTE2 at a specific index
   */
   public NTE insertNTE2(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE2", rep);
   } 

  /** 
   * Removes a repetition of NTE2 at a specific index
   */
   public NTE removeNTE2(int rep) throws HL7Exception { 
 		return (NTE)super.removeRepetition("NTE2", rep);
   } 

  public DG1 getDG1() { 
		return (DG1)this.getTyped("DG1", DG1.class);
  }

  public DG1 getDG1(int rep) { 
		return (DG1)this.getTyped("DG1", rep, DG1.class);
  } 

  /** 
   * Returns the number of repetitions of DG1 
   */
   public int getDG1Reps() { 
		return this.getReps("DG1");
   } 

  /** 
   * <p>Returns all repetitions of DG1 (a convenience method). <p>
   */
   public java.util.List<DG1> getDG1All() throws HL7Exception { 
   		return this.getAllAsList("DG1", DG1.class);
   } 

  /** 
   * Inserts a repetition of DG1 at a specific index 
   */
   public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
 		super.insertRepetition("DG1", structure, rep);
   } 

  /** 
   * Inserts a repetition of DG1 at a specific index
   */
   public DG1 insertDG1(int rep) throws HL7Exception { 
		return (DG1)super.insertRepetition("DG1", rep);
   } 

  /** 
   * Removes a repetition of DG1 at a specific index
   */
   public DG1 removeDG1(int rep) throws HL7Exception { 
 		return (DG1)super.removeRepetition("DG1", rep);
   } 

  public PR1 getPR1() { 
		return (PR1)this.getTyped("PR1", PR1.class);
  }

  public PR1 getPR1(int rep) { 
		return (PR1)this.getTyped("PR1", rep, PR1.class);
  } 

  /** 
   * Returns the number of repetitions of PR1 
   */
   public int getPR1Reps() { 
		return this.getReps("PR1");
   } 

  /** 
   * <p>Returns all repetitions of PR1 (a convenience method). <p>
   */
   public java.util.List<PR1> getPR1All() throws HL7Exception { 
   		return this.getAllAsList("PR1", PR1.class);
   } 

  /** 
   * Inserts a repetition of PR1 at a specific index 
   */
   public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
 		super.insertRepetition("PR1", structure, rep);
   } 

  /** 
   * Inserts a repetition of PR1 at a specific index
   */
   public PR1 insertPR1(int rep) throws HL7Exception { 
		return (PR1)super.insertRepetition("PR1", rep);
   } 

  /** 
   * Removes a repetition of PR1 at a specific index
   */
   public PR1 removePR1(int rep) throws HL7Exception { 
 		return (PR1)super.removeRepetition("PR1", rep);
   } 

  /**
   * GT1 is registered as non-repeating here, so there is only this single-instance getter and no
   * rep index.
   */
  public GT1 getGT1() { 
		return (GT1)this.getTyped("GT1", GT1.class);
  } 

  public ZG1 getZG1() { 
		return (ZG1)this.getTyped("ZG1", ZG1.class);
  }

  public ZG1 getZG1(int rep) { 
		return (ZG1)this.getTyped("ZG1", rep, ZG1.class);
  } 

  /** 
   * Returns the number of repetitions of ZG1 
   */
   public int getZG1Reps() { 
		return this.getReps("ZG1");
   } 

  /** 
   * <p>Returns all repetitions of ZG1 (a convenience method). <p>
   */
   public java.util.List<ZG1> getZG1All() throws HL7Exception { 
   		return this.getAllAsList("ZG1", ZG1.class);
   } 

  /** 
   * Inserts a repetition of ZG1 at a specific index 
   */
   public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
 		super.insertRepetition("ZG1", structure, rep);
   } 

  /** 
   * Inserts a repetition of ZG1 at a specific index
   */
   public ZG1 insertZG1(int rep) throws HL7Exception { 
		return (ZG1)super.insertRepetition("ZG1", rep);
   } 

  /** 
   * Removes a repetition of ZG1 at a specific index
   */
   public ZG1 removeZG1(int rep) throws HL7Exception { 
 		return (ZG1)super.removeRepetition("ZG1", rep);
   } 

  /**
   * Returns the first repetition of the G3O group, creating it if absent, like the other
   * single-rep getters.
   */
  public ADT_A02_G3O getG3O() { 
		return (ADT_A02_G3O)this.getTyped("G3O", ADT_A02_G3O.class);
  }

  public ADT_A02_G3O getG3O(int rep) { 
		return (ADT_A02_G3O)this.getTyped("G3O", rep, ADT_A02_G3O.class);
  } 

  /** 
   * Returns the number of repetitions of G3O 
   */
   public int getG3OReps() { 
		return this.getReps("G3O");
   } 

  /** 
   * <p>Returns all repetitions of G3O (a convenience method). <p>
   */
   public java.util.List<ADT_A02_G3O> getG3OAll() throws HL7Exception { 
   		return this.getAllAsList("G3O", ADT_A02_G3O.class);
   } 

  /** 
   * Inserts a repetition of G3O at a specific index 
   */
   public void insertG3O(ADT_A02_G3O structure, int rep) throws HL7Exception { 
 		super.insertRepetition("G3O", structure, rep);
   } 

  /** 
   * Inserts a repetition of G3O at a specific index
   */
   public ADT_A02_G3O insertG3O(int rep) throws HL7Exception { 
		return (ADT_A02_G3O)super.insertRepetition("G3O", rep);
   } 

  /** 
   * Removes a repetition of G3O at a specific index
   */
   public ADT_A02_G3O removeG3O(int rep) throws HL7Exception { 
 		return (ADT_A02_G3O)super.removeRepetition("G3O", rep);
   } 

  /**
   * ACC and UB2 come last in the registration order, so when encoding they follow every G3O
   * repetition.
   */
  public ACC getACC() { 
		return (ACC)this.getTyped("ACC", ACC.class);
  } 

  public UB2 getUB2() { 
		return (UB2)this.getTyped("UB2", UB2.class);
  } 

}
