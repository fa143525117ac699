package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.MDM_T01_COMMON_ORDER;
import com.garletia.mule.epic.v251.segment.EVN;
import com.garletia.mule.epic.v251.segment.MSH;
import com.garletia.mule.epic.v251.segment.NTE;
import com.garletia.mule.epic.v251.segment.PID;
import com.garletia.mule.epic.v251.segment.PV1;
import com.garletia.mule.epic.v251.segment.TXA;

import java.util.List;

/**
 * <p>Represents an HL7 MDM_T01 message structure. This structure contains the 
 * following elements: </p>
 * <ul>
 * <li>1: MSH (Message Header) <b> </b> </li>
 * <li>2: EVN (Event Type) <b> </b> </li>
 * <li>3: PID (Patient Identification) <b> </b> </li>
 * <li>4: NTE (Notes and Comments) <b>optional repeating</b> </li>
 * <li>5: PV1 (Patient Visit) <b> </b> </li>
 * <li>6: COMMON_ORDER (COMMON_ORDER) <b>optional repeating</b> </li>
 * <li>7: TXA (Transcription Document Header) <b> </b> </li>
 * </ul>
 */
public class MDM_T01 extends AbstractMessage  {

	/** 
	 * Creates a new MDM_T01 message with DefaultModelClassFactory.
	 */
	public MDM_T01() { 
		this(new DefaultModelClassFactory());
	}

	/** 
	 * Creates a new MDM_T01 message with custom ModelClassFactory.
	 */
	public MDM_T01(ModelClassFactory factory) {
		super(factory);
		init(factory);
	}

	private void init(ModelClassFactory factory) {
		try {
			// Unlike ADT_A31, PV1 and TXA are required here as well as MSH, EVN and PID, so a
			// message lacking them fails structure validation.
			this.add(MSH.class, true, false);
			this.add(EVN.class, true, false);
			this.add(PID.class, true, false);
			this.add(NTE.class, false, true);
			// PV1 sits after the optional NTE repetitions, so notes must come between PID and PV1
			// to be parsed into this slot.
			this.add(PV1.class, true, false);
			// COMMON_ORDER is a repeating group; each repetition is an MDM_T01_COMMON_ORDER with
			// its own children, and it must precede TXA.
			this.add(MDM_T01_COMMON_ORDER.class, false, true);
			this.add(TXA.class, true, false);
		} catch(HL7Exception e) {
			// Errors from add are only logged, so construction never throws and a partly built
			// structure may result.
			log.error("Unexpected error creating MDM_T01 - this is probably a bug in the source code generator.", e);
		}
	}


	/** 
	 * Returns "2.5.1"
	 */
	public String getVersion() {
		return "2.5.1";
	}


	/**
	 * Returns
	 * MSH (Message Header) - creates it if necessary
	 */
	public MSH getMSH() { 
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
	 * NTE (Notes and Comments) - creates it if necessary
	 */
	public NTE getNTE() { 
		// Returns the first NTE and creates it when absent, which adds an empty segment to the
		// message.
		return (NTE)this.getTyped("NTE", NTE.class);
	}

	/**
	 * Returns a specific repetition of
	 * NTE (Notes and Comments) - creates it if necessary <p>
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
	 * Returns all repetitions of NTE (Notes and Comments) - creates it if necessary <p>
	 */
	public List<NTE> getNTEAll() throws HL7Exception {
		return getAllAsList("NTE", NTE.class);
	}

	/**
	 * Inserts a repetition of NTE (Notes and Comments) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertNTE(NTE structure, int rep) throws HL7Exception { 
		super.insertRepetition("NTE", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * NTE (Notes and Comments) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE insertNTE(int rep) throws HL7Exception { 
		return (NTE)super.insertRepetition("NTE", rep);
	}

	/**
	 * Removes a repetition of NTE (Notes and Comments) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public NTE removeNTE(int rep) throws HL7Exception { 
		return (NTE)super.removeRepetition("NTE", rep);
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
	 * COMMON_ORDER (COMMON_ORDER) - creates it if necessary
	 */
	public MDM_T01_COMMON_ORDER getCOMMON_ORDER() { 
		// Creates the first COMMON_ORDER group if none exists; use getCOMMON_ORDERReps to check
		// for presence without adding one.
		return (MDM_T01_COMMON_ORDER)this.getTyped("COMMON_ORDER", MDM_T01_COMMON_ORDER.class);
	}

	/**
	 * Returns a specific repetition of
	 * COMMON_ORDER (COMMON_ORDER) - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public MDM_T01_COMMON_ORDER getCOMMON_ORDER(int rep) { 
		return (MDM_T01_COMMON_ORDER)this.getTyped("COMMON_ORDER", rep, MDM_T01_COMMON_ORDER.class);
	}

	/**
	 * Returns the number of existing repetitions of COMMON_ORDER 
	 */
	public int getCOMMON_ORDERReps() { 
		return this.getReps("COMMON_ORDER");
	}

	/** 
	 * <p>
	 * Returns all repetitions of COMMON_ORDER (COMMON_ORDER) - creates it if necessary <p>
	 */
	public List<MDM_T01_COMMON_ORDER> getCOMMON_ORDERAll() throws HL7Exception {
		return getAllAsList("COMMON_ORDER", MDM_T01_COMMON_ORDER.class);
	}

	/**
	 * Inserts a repetition of COMMON_ORDER (COMMON_ORDER) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition requested is more than one 
	 *     greater than the number of existing repetitions.
	 */
	public void insertCOMMON_ORDER(MDM_T01_COMMON_ORDER structure, int rep) throws HL7Exception { 
		// rep may be at most the current repetition count; a larger index throws HL7Exception.
		super.insertRepetition("COMMON_ORDER", structure, rep);
	}

	/**
	 * Inserts a repetition of
	 * COMMON_ORDER (COMMON_ORDER) at a specific index - creates it if necessary <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public MDM_T01_COMMON_ORDER insertCOMMON_ORDER(int rep) throws HL7Exception { 
		return (MDM_T01_COMMON_ORDER)super.insertRepetition("COMMON_ORDER", rep);
	}

	/**
	 * Removes a repetition of COMMON_ORDER (COMMON_ORDER) at a specific index <p>
	 * * @param rep The repetition index (0-indexed)
	 */
	public MDM_T01_COMMON_ORDER removeCOMMON_ORDER(int rep) throws HL7Exception { 
		return (MDM_T01_COMMON_ORDER)super.removeRepetition("COMMON_ORDER", rep);
	}

	/**
	 * Returns
	 * TXA (Transcription Document Header) - creates it if necessary
	 */
	public TXA getTXA() { 
		return (TXA)this.getTyped("TXA", TXA.class);
	}


}
