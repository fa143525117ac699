package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ADT_A03_G3O;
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
 * <p>Represents a ADT_A03 message structure. This structure contains the
 * following elements: (in practice, see the source of this file to know exactly what
 * the elements are).</p>
 * <ul>
      <li>MSH (<b>MSH</b>) </li>
      <li>EVN (<b>EVN</b>) </li>
      <li>PID (<b>PID</b>) </li>
      <li>ZPD (<b>ZPD</b>) optional </li>
      <li>PD1 (<b>PD1</b>) optional </li>
      <li>ARV (<b>ARV</b>) optional </li>
      <li>ROL (<b>ROL</b>) repeating optional </li>
      <li>CON (<b>CON</b>) repeating optional </li>
      <li>NTE (<b>NTE</b>) repeating optional </li>
      <li>NK1 (<b>NK1</b>) repeating optional </li>
      <li>PV1 (<b>PV1</b>) optional </li>
      <li>PV2 (<b>PV2</b>) optional </li>
      <li>ROL2 (<b>ROL</b>) repeating optional </li>
      <li>ZPV (<b>ZPV</b>) optional </li>
      <li>ZIF (<b>ZIF</b>) optional </li>
      <li>OBX (<b>OBX</b>) repeating optional </li>
      <li>AL1 (<b>AL1</b>) repeating optional </li>
      <li>CON2 (<b>CON</b>) repeating optional </li>
      <li>NTE2 (<b>NTE</b>) repeating optional </li>
      <li>DG1 (<b>DG1</b>) repeating optional </li>
      <li>PR1 (<b>PR1</b>) repeating optional </li>
      <li>GT1 (<b>GT1</b>) optional </li>
      <li>ZG1 (<b>ZG1</b>) repeating optional </li>
      <li>G3O (<b>ADT_A03.G3O</b>) repeating optional </li>
      <li>ACC (<b>ACC</b>) optional </li>
      <li>UB2 (<b>UB2</b>) optional </li>
 * </ul>
 */
public class ADT_A03 extends AbstractMessage  {

	/**
	 * Creates a new ADT_A03 message with DefaultModelClassFactory.
	 */
	public  ADT_A03() { 
	   // The no-argument form uses the default factory, so segment classes are looked up the
	   // standard way.
	   this(new DefaultModelClassFactory());
	}

	/**
	 * Creates a new ADT_A03 with custom ModelClassFactory.
	 */
	public  ADT_A03(ModelClassFactory factory) {
		// The superclass must be constructed with the factory before init registers any
		// structures.
		super(factory);
		init(factory);
	}

	/**
	 * This method registers every child structure, in message order. The accessors below look up
	 * children by the names registered here.
	 */
	private void init(ModelClassFactory factory) {
	   try {
	      // The order of these add calls is the segment order the parser and encoder expect. The
	      // first flag marks a structure as required and the second marks it as repeating. Moving
	      // a line changes where incoming segments are matched.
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
	      // This second ROL registration is stored under the name "ROL2", because a repeated
	      // structure name gets a numeric suffix. The getROL2 accessors depend on that name, so
	      // reordering or removing either ROL line changes which segments "ROL" and "ROL2" refer
	      // to.
	      this.add(ROL.class, false, true);
	      this.add(ZPV.class, false, false);
	      this.add(ZIF.class, false, false);
	      this.add(OBX.class, false, true);
	      this.add(AL1.class, false, true);
	      // This is the second CON entry, registered as "CON2". It is read through getCON2 and is
	      // separate from the CON repetitions that come before PV1.
	      this.add(CON.class, false, true);
	      // This is the second NTE entry, registered as "NTE2". NTE segments that follow AL1 and
	      // CON2 land here, not in the earlier NTE list.
	      this.add(NTE.class, false, true);
	      this.add(DG1.class, false, true);
	      this.add(PR1.class, false, true);
	      this.add(GT1.class, false, false);
	      this.add(ZG1.class, false, true);
	      // This is a repeating, optional group and not a single segment. Its contents are defined
	      // by ADT_A03_G3O.
	      this.add(ADT_A03_G3O.class, false, true);
	      this.add(ACC.class, false, false);
	      this.add(UB2.class, false, false);
	   } catch(HL7Exception e) {
		   log.error("Unexpected error creating ADT_A03 - this is probably a bug in the source code generator.", e);
		}
	}


	/** 
	 * Returns "2.5.1"
	 */
	public String getVersion() {
	   // This fixed version string is reported for the message no matter what the MSH segment
	   // contains.
	   return "2.5.1";
	}




    /** 
     * Returns
     * MSH (<b>MSH</b>) 
     */
    public MSH getMSH() { 
		// MSH is registered as required and non-repeating, so this always refers to the single
		// header slot.
		return getTyped("MSH", MSH.class);
    }
    
    
    /** 
     * Returns
     * EVN (<b>EVN</b>) 
     */
    public EVN getEVN() { 
		// EVN is required and non-repeating.
		return getTyped("EVN", EVN.class);
    }
    
    
    /** 
     * Returns
     * PID (<b>PID</b>) 
     */
    public PID getPID() { 
		// PID is required and non-repeating.
		return getTyped("PID", PID.class);
    }
    
    
    /** 
     * Returns
     * ZPD (<b>ZPD</b>) 
     */
    public ZPD getZPD() { 
		// ZPD is optional. Calling this getter still returns a structure, which may be empty.
		return getTyped("ZPD", ZPD.class);
    }
    
    
    /** 
     * Returns
     * PD1 (<b>PD1</b>) 
     */
    public PD1 getPD1() { 
		return getTyped("PD1", PD1.class);
    }
    
    
    /** 
     * Returns
     * ARV (<b>ARV</b>) 
     */
    public ARV getARV() { 
		return getTyped("ARV", ARV.class);
    }
    
    
    /** 
     * Returns first repetition of
     * ROL (<b>ROL</b>) 
     */
    public ROL getROL() { 
    	// As the comment on getROLAll states, asking for the first repetition creates one if none
    	// exists. Calling this only to check for presence therefore adds an empty ROL.
    	return getTyped("ROL", ROL.class);
    }
    
    /** 
     * Returns a specific repetition of
     * ROL (<b>ROL</b>) 
     */
    public ROL getROL(int rep) { 
		// Repetitions are numbered from zero. Asking for the index just past the last one appends
		// a new repetition. A larger gap is rejected by the superclass.
		return getTyped("ROL", rep, ROL.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * ROL (<b>ROL</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getROLReps() { 
		// Use this count to test for presence without creating repetitions.
		return getReps("ROL");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * ROL (<b>ROL</b>) 
     * <p>
     * Note that unlike {@link #getROL()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ROL> getROLAll() throws HL7Exception {
        // Unlike getROL(), this never creates repetitions, so it returns an empty list when there
        // are none.
        return getAllAsList("ROL", ROL.class);
    }
    
	
	/**
	 * Inserts a specific repetition of ROL (<b>ROL</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertROL(ROL structure, int rep) throws HL7Exception { 
		// Later repetitions shift up by one. The given structure is placed at the index rep.
		super.insertRepetition("ROL", structure, rep);
	}


	/**
	 * Inserts a specific repetition of ROL (<b>ROL</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public ROL insertROL(int rep) throws HL7Exception { 
		// This creates a new empty ROL at rep and returns it for filling in.
		return (ROL)super.insertRepetition("ROL", rep);
	}


	/**
	 * Removes a specific repetition of ROL (<b>ROL</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public ROL removeROL(int rep) throws HL7Exception { 
		// Later repetitions shift down by one. The removed structure is returned.
		return (ROL)super.removeRepetition("ROL", rep);
	}




    /** 
     * Returns first repetition of
     * CON (<b>CON</b>) 
     */
    public CON getCON() { 
    	return getTyped("CON", CON.class);
    }
    
    /** 
     * Returns a specific repetition of
     * CON (<b>CON</b>) 
     */
    public CON getCON(int rep) { 
		// The index rep starts at zero. As with ROL, the index one past the end appends a
		// repetition.
		return getTyped("CON", rep, CON.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * CON (<b>CON</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getCONReps() { 
		// This counts only the CON segments registered before NK1. CON2 is counted separately.
		return getReps("CON");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * CON (<b>CON</b>) 
     * <p>
     * Note that unlike {@link #getCON()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<CON> getCONAll() throws HL7Exception {
        return getAllAsList("CON", CON.class);
    }
    
	
	/**
	 * Inserts a specific repetition of CON (<b>CON</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertCON(CON structure, int rep) throws HL7Exception { 
		super.insertRepetition("CON", structure, rep);
	}


	/**
	 * Inserts a specific repetition of CON (<b>CON</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public CON insertCON(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON", rep);
	}


	/**
	 * Removes a specific repetition of CON (<b>CON</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public CON removeCON(int rep) throws HL7Exception { 
		return (CON)super.removeRepetition("CON", rep);
	}




    /** 
     * Returns first repetition of
     * NTE (<b>NTE</b>) 
     */
    public NTE getNTE() { 
    	return getTyped("NTE", NTE.class);
    }
    
    /** 
     * Returns a specific repetition of
     * NTE (<b>NTE</b>) 
     */
    public NTE getNTE(int rep) { 
		return getTyped("NTE", rep, NTE.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * NTE (<b>NTE</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getNTEReps() { 
		// This counts only the NTE segments registered after CON. NTE2 is counted separately.
		return getReps("NTE");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * NTE (<b>NTE</b>) 
     * <p>
     * Note that unlike {@link #getNTE()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<NTE> getNTEAll() throws HL7Exception {
        return getAllAsList("NTE", NTE.class);
    }
    
	
	/**
	 * Inserts a specific repetition of NTE (<b>NTE</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
		super.insertRepetition("NTE", structure, rep);
	}


	/**
	 * Inserts a specific repetition of NTE (<b>NTE</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
	}


	/**
	 * Removes a specific repetition of NTE (<b>NTE</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE", rep);
	}




    /** 
     * Returns first repetition of
     * NK1 (<b>NK1</b>) 
     */
    public NK1 getNK1() { 
    	return getTyped("NK1", NK1.class);
    }
    
    /** 
     * Returns a specific repetition of
     * NK1 (<b>NK1</b>) 
     */
    public NK1 getNK1(int rep) { 
		return getTyped("NK1", rep, NK1.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * NK1 (<b>NK1</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getNK1Reps() { 
		return getReps("NK1");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * NK1 (<b>NK1</b>) 
     * <p>
     * Note that unlike {@link #getNK1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<NK1> getNK1All() throws HL7Exception {
        return getAllAsList("NK1", NK1.class);
    }
    
	
	/**
	 * Inserts a specific repetition of NK1 (<b>NK1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertNK1(NK1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("NK1", structure, rep);
	}


	/**
	 * Inserts a specific repetition of NK1 (<b>NK1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public NK1 insertNK1(int rep) throws HL7Exception { 
		return (NK1)super.insertRepetition("NK1", rep);
	}


	/**
	 * Removes a specific repetition of NK1 (<b>NK1</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public NK1 removeNK1(int rep) throws HL7Exception { 
		return (NK1)super.removeRepetition("NK1", rep);
	}




    /** 
     * Returns
     * PV1 (<b>PV1</b>) 
     */
    public PV1 getPV1() { 
		// PV1 is optional and non-repeating. An empty PV1 is returned when the message has none.
		return getTyped("PV1", PV1.class);
    }
    
    
    /** 
     * Returns
     * PV2 (<b>PV2</b>) 
     */
    public PV2 getPV2() { 
		return getTyped("PV2", PV2.class);
    }
    
    
    /** 
     * Returns first repetition of
     * ROL (<b>ROL</b>) 
     */
    public ROL getROL2() { 
    	// This reads the second ROL list, the one registered after PV2, and not the ROL list
    	// registered after ARV.
    	return getTyped("ROL2", ROL.class);
    }
    
    /** 
     * Returns a specific repetition of
     * ROL (<b>ROL</b>) 
     */
    public ROL getROL2(int rep) { 
		// The index rep starts at zero within the ROL2 list only.
		return getTyped("ROL2", rep, ROL.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * ROL (<b>ROL</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getROL2Reps() { 
		// This count covers only the ROL segments after PV2. The earlier list is counted by
		// getROLReps.
		return getReps("ROL2");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * ROL (<b>ROL</b>) 
     * <p>
     * Note that unlike {@link #getROL2()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ROL> getROL2All() throws HL7Exception {
        return getAllAsList("ROL2", ROL.class);
    }
    
	
	/**
	 * Inserts a specific repetition of ROL (<b>ROL</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertROL2(ROL structure, int rep) throws HL7Exception { 
		// This inserts into the ROL2 list. The ROL list before PV1 is left unchanged.
		super.insertRepetition("ROL2", structure, rep);
	}


	/**
	 * Inserts a specific repetition of ROL (<b>ROL</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public ROL insertROL2(int rep) throws HL7Exception { 
		return (ROL)super.insertRepetition("ROL2", rep);
	}


	/**
	 * Removes a specific repetition of ROL (<b>ROL</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public ROL removeROL2(int rep) throws HL7Exception { 
		return (ROL)super.removeRepetition("ROL2", rep);
	}




    /** 
     * Returns
     * ZPV (<b>ZPV</b>) 
     */
    public ZPV getZPV() { 
		return getTyped("ZPV", ZPV.class);
    }
    
    
    /** 
     * Returns
     * ZIF (<b>ZIF</b>) 
     */
    public ZIF getZIF() { 
		return getTyped("ZIF", ZIF.class);
    }
    
    
    /** 
     * Returns first repetition of
     * OBX (<b>OBX</b>) 
     */
    public OBX getOBX() { 
    	return getTyped("OBX", OBX.class);
    }
    
    /** 
     * Returns a specific repetition of
     * OBX (<b>OBX</b>) 
     */
    public OBX getOBX(int rep) { 
		return getTyped("OBX", rep, OBX.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * OBX (<b>OBX</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getOBXReps() { 
		return getReps("OBX");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * OBX (<b>OBX</b>) 
     * <p>
     * Note that unlike {@link #getOBX()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<OBX> getOBXAll() throws HL7Exception {
        return getAllAsList("OBX", OBX.class);
    }
    
	
	/**
	 * Inserts a specific repetition of OBX (<b>OBX</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertOBX(OBX structure, int rep) throws HL7Exception { 
		super.insertRepetition("OBX", structure, rep);
	}


	/**
	 * Inserts a specific repetition of OBX (<b>OBX</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public OBX insertOBX(int rep) throws HL7Exception { 
		return (OBX)super.insertRepetition("OBX", rep);
	}


	/**
	 * Removes a specific repetition of OBX (<b>OBX</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public OBX removeOBX(int rep) throws HL7Exception { 
		return (OBX)super.removeRepetition("OBX", rep);
	}




    /** 
     * Returns first repetition of
     * AL1 (<b>AL1</b>) 
     */
    public AL1 getAL1() { 
    	return getTyped("AL1", AL1.class);
    }
    
    /** 
     * Returns a specific repetition of
     * AL1 (<b>AL1</b>) 
     */
    public AL1 getAL1(int rep) { 
		return getTyped("AL1", rep, AL1.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * AL1 (<b>AL1</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getAL1Reps() { 
		return getReps("AL1");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * AL1 (<b>AL1</b>) 
     * <p>
     * Note that unlike {@link #getAL1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<AL1> getAL1All() throws HL7Exception {
        return getAllAsList("AL1", AL1.class);
    }
    
	
	/**
	 * Inserts a specific repetition of AL1 (<b>AL1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertAL1(AL1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("AL1", structure, rep);
	}


	/**
	 * Inserts a specific repetition of AL1 (<b>AL1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public AL1 insertAL1(int rep) throws HL7Exception { 
		return (AL1)super.insertRepetition("AL1", rep);
	}


	/**
	 * Removes a specific repetition of AL1 (<b>AL1</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public AL1 removeAL1(int rep) throws HL7Exception { 
		return (AL1)super.removeRepetition("AL1", rep);
	}




    /** 
     * Returns first repetition of
     * CON (<b>CON</b>) 
     */
    public CON getCON2() { 
    	// This reads the CON list registered after AL1. The earlier CON list is reached through
    	// getCON.
    	return getTyped("CON2", CON.class);
    }
    
    /** 
     * Returns a specific repetition of
     * CON (<b>CON</b>) 
     */
    public CON getCON2(int rep) { 
		// The index rep starts at zero within the CON2 list only.
		return getTyped("CON2", rep, CON.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * CON (<b>CON</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getCON2Reps() { 
		return getReps("CON2");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * CON (<b>CON</b>) 
     * <p>
     * Note that unlike {@link #getCON2()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<CON> getCON2All() throws HL7Exception {
        return getAllAsList("CON2", CON.class);
    }
    
	
	/**
	 * Inserts a specific repetition of CON (<b>CON</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertCON2(CON structure, int rep) throws HL7Exception { 
		// This inserts into the CON2 list only.
		super.insertRepetition("CON2", structure, rep);
	}


	/**
	 * Inserts a specific repetition of CON (<b>CON</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public CON insertCON2(int rep) throws HL7Exception { 
		return (CON)super.insertRepetition("CON2", rep);
	}


	/**
	 * Removes a specific repetition of CON (<b>CON</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public CON removeCON2(int rep) throws HL7Exception { 
		return (CON)super.removeRepetition("CON2", rep);
	}




    /** 
     * Returns first repetition of
     * NTE (<b>NTE</b>) 
     */
    public NTE getNTE2() { 
    	// This reads the NTE list registered after CON2. The earlier NTE list is reached through
    	// getNTE.
    	return getTyped("NTE2", NTE.class);
    }
    
    /** 
     * Returns a specific repetition of
     * NTE (<b>NTE</b>) 
     */
    public NTE getNTE2(int rep) { 
		// The index rep starts at zero within the NTE2 list only.
		return getTyped("NTE2", rep, NTE.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * NTE (<b>NTE</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getNTE2Reps() { 
		return getReps("NTE2");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * NTE (<b>NTE</b>) 
     * <p>
     * Note that unlike {@link #getNTE2()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<NTE> getNTE2All() throws HL7Exception {
        return getAllAsList("NTE2", NTE.class);
    }
    
	
	/**
	 * Inserts a specific repetition of NTE (<b>NTE</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertNTE2(NTE structure, int rep) throws HL7Exception { 
		// This inserts into the NTE2 list only.
		super.insertRepetition("NTE2", structure, rep);
	}


	/**
	 * Inserts a specific repetition of NTE (<b>NTE</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public NTE insertNTE2(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE2", rep);
	}


	/**
	 * Removes a specific repetition of NTE (<b>NTE</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public NTE removeNTE2(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE2", rep);
	}




    /** 
     * Returns first repetition of
     * DG1 (<b>DG1</b>) 
     */
    public DG1 getDG1() { 
    	return getTyped("DG1", DG1.class);
    }
    
    /** 
     * Returns a specific repetition of
     * DG1 (<b>DG1</b>) 
     */
    public DG1 getDG1(int rep) { 
		return getTyped("DG1", rep, DG1.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * DG1 (<b>DG1</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getDG1Reps() { 
		return getReps("DG1");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * DG1 (<b>DG1</b>) 
     * <p>
     * Note that unlike {@link #getDG1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<DG1> getDG1All() throws HL7Exception {
        return getAllAsList("DG1", DG1.class);
    }
    
	
	/**
	 * Inserts a specific repetition of DG1 (<b>DG1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertDG1(DG1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("DG1", structure, rep);
	}


	/**
	 * Inserts a specific repetition of DG1 (<b>DG1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public DG1 insertDG1(int rep) throws HL7Exception { 
		return (DG1)super.insertRepetition("DG1", rep);
	}


	/**
	 * Removes a specific repetition of DG1 (<b>DG1</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public DG1 removeDG1(int rep) throws HL7Exception { 
		return (DG1)super.removeRepetition("DG1", rep);
	}




    /** 
     * Returns first repetition of
     * PR1 (<b>PR1</b>) 
     */
    public PR1 getPR1() { 
    	return getTyped("PR1", PR1.class);
    }
    
    /** 
     * Returns a specific repetition of
     * PR1 (<b>PR1</b>) 
     */
    public PR1 getPR1(int rep) { 
		return getTyped("PR1", rep, PR1.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * PR1 (<b>PR1</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getPR1Reps() { 
		return getReps("PR1");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * PR1 (<b>PR1</b>) 
     * <p>
     * Note that unlike {@link #getPR1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<PR1> getPR1All() throws HL7Exception {
        return getAllAsList("PR1", PR1.class);
    }
    
	
	/**
	 * Inserts a specific repetition of PR1 (<b>PR1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertPR1(PR1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("PR1", structure, rep);
	}


	/**
	 * Inserts a specific repetition of PR1 (<b>PR1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public PR1 insertPR1(int rep) throws HL7Exception { 
		return (PR1)super.insertRepetition("PR1", rep);
	}


	/**
	 * Removes a specific repetition of PR1 (<b>PR1</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public PR1 removePR1(int rep) throws HL7Exception { 
		return (PR1)super.removeRepetition("PR1", rep);
	}




    /** 
     * Returns
     * GT1 (<b>GT1</b>) 
     */
    public GT1 getGT1() { 
		// GT1 holds a single slot here. Further guarantor-related segments go in ZG1 and not in
		// repeated GT1 entries.
		return getTyped("GT1", GT1.class);
    }
    
    
    /** 
     * Returns first repetition of
     * ZG1 (<b>ZG1</b>) 
     */
    public ZG1 getZG1() { 
    	// ZG1 repeats, unlike the GT1 slot just before it.
    	return getTyped("ZG1", ZG1.class);
    }
    
    /** 
     * Returns a specific repetition of
     * ZG1 (<b>ZG1</b>) 
     */
    public ZG1 getZG1(int rep) { 
		return getTyped("ZG1", rep, ZG1.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * ZG1 (<b>ZG1</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getZG1Reps() { 
		return getReps("ZG1");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * ZG1 (<b>ZG1</b>) 
     * <p>
     * Note that unlike {@link #getZG1()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ZG1> getZG1All() throws HL7Exception {
        return getAllAsList("ZG1", ZG1.class);
    }
    
	
	/**
	 * Inserts a specific repetition of ZG1 (<b>ZG1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertZG1(ZG1 structure, int rep) throws HL7Exception { 
		super.insertRepetition("ZG1", structure, rep);
	}


	/**
	 * Inserts a specific repetition of ZG1 (<b>ZG1</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public ZG1 insertZG1(int rep) throws HL7Exception { 
		return (ZG1)super.insertRepetition("ZG1", rep);
	}


	/**
	 * Removes a specific repetition of ZG1 (<b>ZG1</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public ZG1 removeZG1(int rep) throws HL7Exception { 
		return (ZG1)super.removeRepetition("ZG1", rep);
	}




    /** 
     * Returns first repetition of
     * G3O (<b>ADT_A03.G3O</b>) 
     */
    public ADT_A03_G3O getG3O() { 
    	// This returns a group that holds its own child segments. As with the other repeating
    	// children, the first repetition is created if none exists.
    	return getTyped("G3O", ADT_A03_G3O.class);
    }
    
    /** 
     * Returns a specific repetition of
     * G3O (<b>ADT_A03.G3O</b>) 
     */
    public ADT_A03_G3O getG3O(int rep) { 
		return getTyped("G3O", rep, ADT_A03_G3O.class);
    }
	
	/** 
	 * Returns a count of the current number of repetitions of 
     * G3O (<b>ADT_A03.G3O</b>) 
	 * it is a good idea to call this first before attempting 
	 * to retrieve any repetitions.  
	 */
	public int getG3OReps() { 
		return getReps("G3O");
	}
	

    /** 
     * Returns a non-modifiable <code>List</code> containing all current existing repetitions of
     * G3O (<b>ADT_A03.G3O</b>) 
     * <p>
     * Note that unlike {@link #getG3O()}, this method will not create any reps
     * if none are already present, so an empty list may be returned.
     */
    public List<ADT_A03_G3O> getG3OAll() throws HL7Exception {
        // This returns only the G3O groups already present. An empty list means the message has
        // none.
        return getAllAsList("G3O", ADT_A03_G3O.class);
    }
    
	
	/**
	 * Inserts a specific repetition of G3O (<b>ADT_A03.G3O</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public void insertG3O(ADT_A03_G3O structure, int rep) throws HL7Exception { 
		// The structure inserted must be an ADT_A03_G3O. Existing groups at and after rep shift up
		// by one.
		super.insertRepetition("G3O", structure, rep);
	}


	/**
	 * Inserts a specific repetition of G3O (<b>ADT_A03.G3O</b>) 
	 * @see AbstractGroup#insertRepetition( Structure, int ) 
	 */
	public ADT_A03_G3O insertG3O(int rep) throws HL7Exception { 
		return (ADT_A03_G3O)super.insertRepetition("G3O", rep);
	}


	/**
	 * Removes a specific repetition of G3O (<b>ADT_A03.G3O</b>) 
	 * @see AbstractGroup#removeRepetition( Structure, int ) 
	 */
	public ADT_A03_G3O removeG3O(int rep) throws HL7Exception { 
		// The removed group is returned with its child segments still attached.
		return (ADT_A03_G3O)super.removeRepetition("G3O", rep);
	}




    /** 
     * Returns
     * ACC (<b>ACC</b>) 
     */
    public ACC getACC() { 
		// ACC and UB2 come after the G3O groups, so in an incoming message they must follow all
		// G3O repetitions to be matched.
		return getTyped("ACC", ACC.class);
    }
    
    
    /** 
     * Returns
     * UB2 (<b>UB2</b>) 
     */
    public UB2 getUB2() { 
		return getTyped("UB2", UB2.class);
    }
    



}
