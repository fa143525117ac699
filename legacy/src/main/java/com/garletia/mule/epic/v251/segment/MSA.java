package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.CE;
import ca.uhn.hl7v2.model.v251.datatype.ID;
import ca.uhn.hl7v2.model.v251.datatype.NM;
import ca.uhn.hl7v2.model.v251.datatype.NULLDT;
import ca.uhn.hl7v2.model.v251.datatype.ST;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * HL7 v2.5.1 MSA segment. MSA-1 and MSA-2 are required. The switch below is 0-based against the
 * 1-based getters.
 */
public class MSA extends AbstractSegment {
    
    /**
     * Creates a new MSA segment
     */
    public MSA(Group parent, ModelClassFactory factory) {
        super(parent, factory);
        init(factory);
    }
    
    private void init(ModelClassFactory factory) {
        try {
                  // Required with one repetition and max length 2. ID is bound to table 8. Field
                  // order fixes the numbers that the getters rely on.
                  this.add(ID.class, true, 1, 2, new Object[]{ getMessage(), new Integer(8) }, "Acknowledgment Code");
                  this.add(ST.class, true, 1, 20, new Object[]{ getMessage() }, "Message Control ID");
                  this.add(ST.class, false, 1, 80, new Object[]{ getMessage() }, "Text Message");
                  this.add(NM.class, false, 1, 15, new Object[]{ getMessage() }, "Expected Sequence Number");
                  // NULLDT with max length 0 and unbounded repetitions. It is kept so that Error
                  // Condition stays at field 6.
                  this.add(NULLDT.class, false, -1, 0, new Object[]{ getMessage() }, "Delayed Acknowledgment Type");
                  this.add(CE.class, false, -1, 483, new Object[]{ getMessage() }, "Error Condition");
        } catch(HL7Exception e) {
            // Logged and swallowed. A failed add leaves fewer fields, so later field numbers no
            // longer line up.
            log.error("Unexpected error creating MSA - this is probably a bug in the source code generator.", e);
        }
    }
    

    
    /**
     * Returns
     * MSA-1: "Acknowledgment Code" - creates it if necessary
     */
    public ID getAcknowledgmentCode() { 
		// Created when absent, even though the field is required, so an empty code reads as an
		// empty ID and not as null.
		ID retVal = this.getTypedField(1, 0);
		return retVal;
    }
    
    /**
     * Returns
     * MSA-1: "Acknowledgment Code" - creates it if necessary
     */
    public ID getMsa1_AcknowledgmentCode() { 
		ID retVal = this.getTypedField(1, 0);
		return retVal;
    }

    /**
     * Returns
     * MSA-2: "Message Control ID" - creates it if necessary
     */
    public ST getMessageControlID() { 
		// MSA-2 has a max length of 20 in init.
		ST retVal = this.getTypedField(2, 0);
		return retVal;
    }
    
    /**
     * Returns
     * MSA-2: "Message Control ID" - creates it if necessary
     */
    public ST getMsa2_MessageControlID() { 
		ST retVal = this.getTypedField(2, 0);
		return retVal;
    }

    /**
     * Returns
     * MSA-3: "Text Message" - creates it if necessary
     */
    public ST getTextMessage() { 
		ST retVal = this.getTypedField(3, 0);
		return retVal;
    }
    
    /**
     * Returns
     * MSA-3: "Text Message" - creates it if necessary
     */
    public ST getMsa3_TextMessage() { 
		ST retVal = this.getTypedField(3, 0);
		return retVal;
    }

    /**
     * Returns
     * MSA-4: "Expected Sequence Number" - creates it if necessary
     */
    public NM getExpectedSequenceNumber() { 
		NM retVal = this.getTypedField(4, 0);
		return retVal;
    }
    
    /**
     * Returns
     * MSA-4: "Expected Sequence Number" - creates it if necessary
     */
    public NM getMsa4_ExpectedSequenceNumber() { 
		NM retVal = this.getTypedField(4, 0);
		return retVal;
    }

    /**
     * Returns
     * MSA-5: "Delayed Acknowledgment Type" - creates it if necessary
     */
    public NULLDT[] getDelayedAcknowledgmentType() { 
		// The result is empty when no repetition exists. The element type is NULLDT.
		NULLDT[] retVal = this.getTypedField(5, new NULLDT[0]);
		return retVal;
    }

    /**
     * Returns
     * MSA-5: "Delayed Acknowledgment Type" - creates it if necessary
     */
    public NULLDT[] getMsa5_DelayedAcknowledgmentType() { 
		NULLDT[] retVal = this.getTypedField(5, new NULLDT[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of MSA-5: "Delayed Acknowledgment Type".
     * This method does not create a repetition.
     */
     public int getDelayedAcknowledgmentTypeReps() {
        return getReps(5);
    } 


    /**
     * Returns a specific repetition of
     * MSA-5: "Delayed Acknowledgment Type" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public NULLDT getDelayedAcknowledgmentType(int rep) { 
		// A rep beyond the current count is created on read.
		NULLDT retVal = this.getTypedField(5, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * MSA-5: "Delayed Acknowledgment Type" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public NULLDT getMsa5_DelayedAcknowledgmentType(int rep) { 
		NULLDT retVal = this.getTypedField(5, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of MSA-5: "Delayed Acknowledgment Type".
     * This method does not create a repetition.  
     */
     public int getMsa5_DelayedAcknowledgmentTypeReps() {
        return getReps(5);
    } 





    /** 
     * Inserts a repetition of
     * MSA-5: "Delayed Acknowledgment Type" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public NULLDT insertDelayedAcknowledgmentType(int rep) throws HL7Exception { 
        // rep must not exceed the current repetition count, or this throws.
        return (NULLDT) super.insertRepetition(5, rep);
    }

    /** 
     * Inserts a repetition of
     * MSA-5: "Delayed Acknowledgment Type" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public NULLDT insertMsa5_DelayedAcknowledgmentType(int rep) throws HL7Exception { 
        return (NULLDT) super.insertRepetition(5, rep);
    }


    /** 
     * Removes a repetition of
     * MSA-5: "Delayed Acknowledgment Type" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public NULLDT removeDelayedAcknowledgmentType(int rep) throws HL7Exception { 
        return (NULLDT) super.removeRepetition(5, rep);
    }

    /** 
     * Removes a repetition of
     * MSA-5: "Delayed Acknowledgment Type" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public NULLDT removeMsa5_DelayedAcknowledgmentType(int rep) throws HL7Exception { 
        return (NULLDT) super.removeRepetition(5, rep);
    }




    /**
     * Returns
     * MSA-6: "Error Condition" - creates it if necessary
     */
    public CE[] getErrorCondition() { 
		// MSA-6 repeats, so the no-argument getter returns every CE repetition.
		CE[] retVal = this.getTypedField(6, new CE[0]);
		return retVal;
    }

    /**
     * Returns
     * MSA-6: "Error Condition" - creates it if necessary
     */
    public CE[] getMsa6_ErrorCondition() { 
		CE[] retVal = this.getTypedField(6, new CE[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of MSA-6: "Error Condition".
     * This method does not create a repetition.
     */
     public int getErrorConditionReps() {
        return getReps(6);
    } 


    /**
     * Returns a specific repetition of
     * MSA-6: "Error Condition" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public CE getErrorCondition(int rep) { 
		CE retVal = this.getTypedField(6, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * MSA-6: "Error Condition" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public CE getMsa6_ErrorCondition(int rep) { 
		CE retVal = this.getTypedField(6, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of MSA-6: "Error Condition".
     * This method does not create a repetition.  
     */
     public int getMsa6_ErrorConditionReps() {
        return getReps(6);
    } 





    /** 
     * Inserts a repetition of
     * MSA-6: "Error Condition" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public CE insertErrorCondition(int rep) throws HL7Exception { 
        return (CE) super.insertRepetition(6, rep);
    }

    /** 
     * Inserts a repetition of
     * MSA-6: "Error Condition" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public CE insertMsa6_ErrorCondition(int rep) throws HL7Exception { 
        return (CE) super.insertRepetition(6, rep);
    }


    /** 
     * Removes a repetition of
     * MSA-6: "Error Condition" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public CE removeErrorCondition(int rep) throws HL7Exception { 
        return (CE) super.removeRepetition(6, rep);
    }

    /** 
     * Removes a repetition of
     * MSA-6: "Error Condition" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public CE removeMsa6_ErrorCondition(int rep) throws HL7Exception { 
        return (CE) super.removeRepetition(6, rep);
    }




    /** {@inheritDoc} */   
    protected Type createNewTypeWithoutReflection(int field) {
       // Case n builds field n+1. It must mirror init, including table 8 for MSA-1. Any other
       // number returns null.
       switch (field) {
          case 0: return new ID(getMessage(), new Integer(8));
          case 1: return new ST(getMessage());
          case 2: return new ST(getMessage());
          case 3: return new NM(getMessage());
          case 4: return new NULLDT(getMessage());
          case 5: return new CE(getMessage());
          default: return null;
       }   }


}
