package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.FT;
import ca.uhn.hl7v2.model.v251.datatype.ID;
import ca.uhn.hl7v2.model.v251.datatype.SI;
import ca.uhn.hl7v2.model.v251.datatype.ST;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * HL7 v2.5.1 NTE segment. Only NTE-4 is single. The others repeat, so they have array, index,
 * insert and remove accessors.
 */
public class NTE extends AbstractSegment {
    
    /**
     * Creates a new NTE segment
     */
    public NTE(Group parent, ModelClassFactory factory) {
        super(parent, factory);
        init(factory);
    }
    
    private void init(ModelClassFactory factory) {
        try {
                  // Set ID is declared repeating (-1) here, so its getter returns SI[] and not a
                  // single SI.
                  this.add(SI.class, false, -1, 4, new Object[]{ getMessage() }, "Set ID - NTE");
                  // 105 is the table number for ID and must match case 1 below.
                  this.add(ID.class, false, -1, 8, new Object[]{ getMessage(), new Integer(105) }, "Source of Comment");
                  // The max length of 65536 is for the free-text Comment. Its repetitions are
                  // unbounded.
                  this.add(FT.class, false, -1, 65536, new Object[]{ getMessage() }, "Comment");
                  this.add(ST.class, false, 1, 483, new Object[]{ getMessage() }, "Comment Type");
        } catch(HL7Exception e) {
            // Logged and not rethrown. A failed add leaves later fields missing or renumbered.
            log.error("Unexpected error creating NTE - this is probably a bug in the source code generator.", e);
        }
    }
    

    
    /**
     * Returns
     * NTE-1: "Set ID - NTE" - creates it if necessary
     */
    public SI[] getSetIDNTE() { 
		// Empty when no repetitions exist. The array argument only sets the element type.
		SI[] retVal = this.getTypedField(1, new SI[0]);
		return retVal;
    }

    /**
     * Returns
     * NTE-1: "Set ID - NTE" - creates it if necessary
     */
    public SI[] getNte1_SetIDNTE() { 
		SI[] retVal = this.getTypedField(1, new SI[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of NTE-1: "Set ID - NTE".
     * This method does not create a repetition.
     */
     public int getSetIDNTEReps() {
        return getReps(1);
    } 


    /**
     * Returns a specific repetition of
     * NTE-1: "Set ID - NTE" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public SI getSetIDNTE(int rep) { 
		// Reading a rep past the end creates it and raises the count.
		SI retVal = this.getTypedField(1, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * NTE-1: "Set ID - NTE" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public SI getNte1_SetIDNTE(int rep) { 
		SI retVal = this.getTypedField(1, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of NTE-1: "Set ID - NTE".
     * This method does not create a repetition.  
     */
     public int getNte1_SetIDNTEReps() {
        return getReps(1);
    } 





    /** 
     * Inserts a repetition of
     * NTE-1: "Set ID - NTE" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public SI insertSetIDNTE(int rep) throws HL7Exception { 
        // rep may range from 0 up to the current count. Anything larger throws.
        return (SI) super.insertRepetition(1, rep);
    }

    /** 
     * Inserts a repetition of
     * NTE-1: "Set ID - NTE" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public SI insertNte1_SetIDNTE(int rep) throws HL7Exception { 
        return (SI) super.insertRepetition(1, rep);
    }


    /** 
     * Removes a repetition of
     * NTE-1: "Set ID - NTE" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public SI removeSetIDNTE(int rep) throws HL7Exception { 
        return (SI) super.removeRepetition(1, rep);
    }

    /** 
     * Removes a repetition of
     * NTE-1: "Set ID - NTE" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public SI removeNte1_SetIDNTE(int rep) throws HL7Exception { 
        return (SI) super.removeRepetition(1, rep);
    }




    /**
     * Returns
     * NTE-2: "Source of Comment" - creates it if necessary
     */
    public ID[] getSourceOfComment() { 
		ID[] retVal = this.getTypedField(2, new ID[0]);
		return retVal;
    }

    /**
     * Returns
     * NTE-2: "Source of Comment" - creates it if necessary
     */
    public ID[] getNte2_SourceOfComment() { 
		ID[] retVal = this.getTypedField(2, new ID[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of NTE-2: "Source of Comment".
     * This method does not create a repetition.
     */
     public int getSourceOfCommentReps() {
        return getReps(2);
    } 


    /**
     * Returns a specific repetition of
     * NTE-2: "Source of Comment" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public ID getSourceOfComment(int rep) { 
		ID retVal = this.getTypedField(2, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * NTE-2: "Source of Comment" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public ID getNte2_SourceOfComment(int rep) { 
		ID retVal = this.getTypedField(2, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of NTE-2: "Source of Comment".
     * This method does not create a repetition.  
     */
     public int getNte2_SourceOfCommentReps() {
        return getReps(2);
    } 





    /** 
     * Inserts a repetition of
     * NTE-2: "Source of Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public ID insertSourceOfComment(int rep) throws HL7Exception { 
        return (ID) super.insertRepetition(2, rep);
    }

    /** 
     * Inserts a repetition of
     * NTE-2: "Source of Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public ID insertNte2_SourceOfComment(int rep) throws HL7Exception { 
        return (ID) super.insertRepetition(2, rep);
    }


    /** 
     * Removes a repetition of
     * NTE-2: "Source of Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public ID removeSourceOfComment(int rep) throws HL7Exception { 
        return (ID) super.removeRepetition(2, rep);
    }

    /** 
     * Removes a repetition of
     * NTE-2: "Source of Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public ID removeNte2_SourceOfComment(int rep) throws HL7Exception { 
        return (ID) super.removeRepetition(2, rep);
    }




    /**
     * Returns
     * NTE-3: "Comment" - creates it if necessary
     */
    public FT[] getComment() { 
		// The result holds every Comment repetition in order, and is empty when none exist.
		FT[] retVal = this.getTypedField(3, new FT[0]);
		return retVal;
    }

    /**
     * Returns
     * NTE-3: "Comment" - creates it if necessary
     */
    public FT[] getNte3_Comment() { 
		FT[] retVal = this.getTypedField(3, new FT[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of NTE-3: "Comment".
     * This method does not create a repetition.
     */
     public int getCommentReps() {
        return getReps(3);
    } 


    /**
     * Returns a specific repetition of
     * NTE-3: "Comment" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public FT getComment(int rep) { 
		FT retVal = this.getTypedField(3, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * NTE-3: "Comment" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public FT getNte3_Comment(int rep) { 
		FT retVal = this.getTypedField(3, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of NTE-3: "Comment".
     * This method does not create a repetition.  
     */
     public int getNte3_CommentReps() {
        return getReps(3);
    } 





    /** 
     * Inserts a repetition of
     * NTE-3: "Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public FT insertComment(int rep) throws HL7Exception { 
        return (FT) super.insertRepetition(3, rep);
    }

    /** 
     * Inserts a repetition of
     * NTE-3: "Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public FT insertNte3_Comment(int rep) throws HL7Exception { 
        return (FT) super.insertRepetition(3, rep);
    }


    /** 
     * Removes a repetition of
     * NTE-3: "Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public FT removeComment(int rep) throws HL7Exception { 
        return (FT) super.removeRepetition(3, rep);
    }

    /** 
     * Removes a repetition of
     * NTE-3: "Comment" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public FT removeNte3_Comment(int rep) throws HL7Exception { 
        return (FT) super.removeRepetition(3, rep);
    }




    /**
     * Returns
     * NTE-4: "Comment Type" - creates it if necessary
     */
    public ST getCommentType() { 
		// NTE-4 is single (max 1), so the getter takes repetition 0 and creates it when absent.
		ST retVal = this.getTypedField(4, 0);
		return retVal;
    }
    
    /**
     * Returns
     * NTE-4: "Comment Type" - creates it if necessary
     */
    public ST getNte4_CommentType() { 
		ST retVal = this.getTypedField(4, 0);
		return retVal;
    }




    /** {@inheritDoc} */   
    protected Type createNewTypeWithoutReflection(int field) {
       // The 0-based case maps to the 1-based field: case 2 is NTE-3. Each case must match its add
       // in init, and other numbers return null.
       switch (field) {
          case 0: return new SI(getMessage());
          case 1: return new ID(getMessage(), new Integer(105));
          case 2: return new FT(getMessage());
          case 3: return new ST(getMessage());
          default: return null;
       }   }


}
