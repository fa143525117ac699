package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.CNE;
import ca.uhn.hl7v2.model.v251.datatype.CWE;
import ca.uhn.hl7v2.model.v251.datatype.DR;
import ca.uhn.hl7v2.model.v251.datatype.SI;
import ca.uhn.hl7v2.model.v251.datatype.ST;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * Each field has two equivalent accessor names, a descriptive one and an ArvN_ one, that read the
 * same field number. A change to one should be mirrored in its twin.
 */
public class ARV extends AbstractSegment {

    /** 
     * Creates a new ARV segment
     */
    public ARV(Group parent, ModelClassFactory factory) {
       // The superclass constructor must run before init, because every add call passes
       // getMessage() from the parent chain.
       super(parent, factory);
       init(factory);
    }

    private void init(ModelClassFactory factory) {
       try {
                              // Field order in init fixes the one-based field numbers used by
                              // every accessor below: the first add is ARV-1, the sixth is ARV-6.
                              // Reordering these calls silently renumbers every field.
                              this.add(SI.class, false, -1, 1, new Object[]{ getMessage() }, "Set ID");
                  // All six fields pass false for the required flag, so an ARV with every field
                  // empty is still structurally valid.
                  this.add(CNE.class, false, -1, 705, new Object[]{ getMessage() }, "Access Restriction Action Code");
                  // ARV-3 allows at most one repetition, unlike its neighbours that pass -1 for
                  // unlimited repetitions. That is why its accessors below always read repetition
                  // 0 and there are no count, insert or remove methods for it.
                  this.add(CWE.class, false, 1, 705, new Object[]{ getMessage() }, "Access Restriction Value");
                  this.add(CWE.class, false, -1, 705, new Object[]{ getMessage() }, "Access Restriction Reason");
                  // ARV-5 is limited to one repetition, like ARV-3, and its length limit of 999 is
                  // the largest in the segment.
                  this.add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Special Access Restriction Instructions");
                  this.add(DR.class, false, -1, 53, new Object[]{ getMessage() }, "Access Restriction Date Range");
              } catch(HL7Exception e) {
         // The exception is logged rather than rethrown, so the constructor always returns. If an
         // add fails, the fields after it are never declared and their accessors will not find
         // them.
         log.error("Unexpected error creating ARV - this is probably a bug in the source code generator.", e);
       }
    }

    
    /**
     * Returns
     * ARV-1: "Set ID" - creates it if necessary
     */
    public SI[] getSetID() {
       // The array form returns only the repetitions currently held, so for an empty field it
       // returns an empty array, never null.
       SI[] retVal = this.getTypedField(1, new SI[0]);
       return retVal;
    }

    
    /**
     * Returns
     * ARV-1: "Set ID" - creates it if necessary
     */
    public SI[] getArv1_SetID() {
       SI[] retVal = this.getTypedField(1, new SI[0]);
       return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of ARV-1: "Set ID".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getSetIDReps() {
        // The count reflects only the repetitions currently held and is 0 for an empty field.
        return this.getReps(1);
     }

     /**
     * Returns a specific repetition of
     * ARV-1: "Set ID" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public SI getSetID(int rep) { 
       // Asking for a repetition index beyond the current count makes the field grow to that
       // index, so a read here can change getSetIDReps().
       SI retVal = this.getTypedField(1, rep);
       return retVal;
     }

    /**
     * Returns a specific repetition of
     * ARV-1: "Set ID" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public SI getArv1_SetID(int rep) { 
       SI retVal = this.getTypedField(1, rep);
       return retVal;
     }

    /**
     * Returns a count of the current number of repetitions of ARV-1: "Set ID".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getArv1_SetIDReps() {
        return this.getReps(1);
     }


    /**
     * Inserts a specific repetition of ARV-1: "Set ID"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public SI insertSetID(int rep) throws HL7Exception { 
       // Index 1 here is the one-based field number, ARV-1, not the zero-based index used in
       // createNewTypeWithoutReflection.
       return (SI) super.insertRepetition(1, rep);
     }
     
    /**
     * Inserts a specific repetition of ARV-1: "Set ID"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public SI insertArv1_SetID(int rep) throws HL7Exception { 
       return (SI) super.insertRepetition(1, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-1: "Set ID"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public SI removeSetID(int rep) throws HL7Exception {
       // Removing a repetition shifts later ones up, so indexes held by a caller from before the
       // call point at different repetitions afterwards.
       return (SI) super.removeRepetition(1, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-1: "Set ID"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public SI removeArv1_SetID(int rep) throws HL7Exception {
       return (SI) super.removeRepetition(1, rep);
     }
     

    
    /**
     * Returns
     * ARV-2: "Access Restriction Action Code" - creates it if necessary
     */
    public CNE[] getAccessRestrictionActionCode() {
       // ARV-2 is declared as CNE, not CWE, so the cast in the insert and remove methods below
       // must stay CNE.
       CNE[] retVal = this.getTypedField(2, new CNE[0]);
       return retVal;
    }

    
    /**
     * Returns
     * ARV-2: "Access Restriction Action Code" - creates it if necessary
     */
    public CNE[] getArv2_AccessRestrictionActionCode() {
       CNE[] retVal = this.getTypedField(2, new CNE[0]);
       return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of ARV-2: "Access Restriction Action Code".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getAccessRestrictionActionCodeReps() {
        return this.getReps(2);
     }

     /**
     * Returns a specific repetition of
     * ARV-2: "Access Restriction Action Code" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public CNE getAccessRestrictionActionCode(int rep) { 
       // As with ARV-1, reading a repetition past the current count adds repetitions up to that
       // index.
       CNE retVal = this.getTypedField(2, rep);
       return retVal;
     }

    /**
     * Returns a specific repetition of
     * ARV-2: "Access Restriction Action Code" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public CNE getArv2_AccessRestrictionActionCode(int rep) { 
       CNE retVal = this.getTypedField(2, rep);
       return retVal;
     }

    /**
     * Returns a count of the current number of repetitions of ARV-2: "Access Restriction Action Code".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getArv2_AccessRestrictionActionCodeReps() {
        return this.getReps(2);
     }


    /**
     * Inserts a specific repetition of ARV-2: "Access Restriction Action Code"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CNE insertAccessRestrictionActionCode(int rep) throws HL7Exception { 
       return (CNE) super.insertRepetition(2, rep);
     }
     
    /**
     * Inserts a specific repetition of ARV-2: "Access Restriction Action Code"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CNE insertArv2_AccessRestrictionActionCode(int rep) throws HL7Exception { 
       return (CNE) super.insertRepetition(2, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-2: "Access Restriction Action Code"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CNE removeAccessRestrictionActionCode(int rep) throws HL7Exception {
       return (CNE) super.removeRepetition(2, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-2: "Access Restriction Action Code"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CNE removeArv2_AccessRestrictionActionCode(int rep) throws HL7Exception {
       return (CNE) super.removeRepetition(2, rep);
     }
     

    
    /**
     * Returns
     * ARV-3: "Access Restriction Value" - creates it if necessary
     */
    public CWE getAccessRestrictionValue() {
      // ARV-3 allows one repetition, so repetition 0 is the only one. It is created on first
      // access, which means a plain read leaves the field present.
      CWE retVal = this.getTypedField(3, 0);
      return retVal;
   }
   
    /**
     * Returns
     * ARV-3: "Access Restriction Value" - creates it if necessary
     */
    public CWE getArv3_AccessRestrictionValue() {
      CWE retVal = this.getTypedField(3, 0);
      return retVal;
   }
   

    
    /**
     * Returns
     * ARV-4: "Access Restriction Reason" - creates it if necessary
     */
    public CWE[] getAccessRestrictionReason() {
       // ARV-4 and ARV-3 share the CWE type, but only ARV-4 repeats, so its accessors take a
       // repetition index.
       CWE[] retVal = this.getTypedField(4, new CWE[0]);
       return retVal;
    }

    
    /**
     * Returns
     * ARV-4: "Access Restriction Reason" - creates it if necessary
     */
    public CWE[] getArv4_AccessRestrictionReason() {
       CWE[] retVal = this.getTypedField(4, new CWE[0]);
       return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of ARV-4: "Access Restriction Reason".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getAccessRestrictionReasonReps() {
        return this.getReps(4);
     }

     /**
     * Returns a specific repetition of
     * ARV-4: "Access Restriction Reason" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public CWE getAccessRestrictionReason(int rep) { 
       // Reading a repetition index past the current count extends ARV-4 to that index.
       CWE retVal = this.getTypedField(4, rep);
       return retVal;
     }

    /**
     * Returns a specific repetition of
     * ARV-4: "Access Restriction Reason" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public CWE getArv4_AccessRestrictionReason(int rep) { 
       CWE retVal = this.getTypedField(4, rep);
       return retVal;
     }

    /**
     * Returns a count of the current number of repetitions of ARV-4: "Access Restriction Reason".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getArv4_AccessRestrictionReasonReps() {
        return this.getReps(4);
     }


    /**
     * Inserts a specific repetition of ARV-4: "Access Restriction Reason"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CWE insertAccessRestrictionReason(int rep) throws HL7Exception { 
       // The cast holds only while field 4 stays declared as CWE in init.
       return (CWE) super.insertRepetition(4, rep);
     }
     
    /**
     * Inserts a specific repetition of ARV-4: "Access Restriction Reason"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CWE insertArv4_AccessRestrictionReason(int rep) throws HL7Exception { 
       return (CWE) super.insertRepetition(4, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-4: "Access Restriction Reason"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CWE removeAccessRestrictionReason(int rep) throws HL7Exception {
       return (CWE) super.removeRepetition(4, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-4: "Access Restriction Reason"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public CWE removeArv4_AccessRestrictionReason(int rep) throws HL7Exception {
       return (CWE) super.removeRepetition(4, rep);
     }
     

    
    /**
     * Returns
     * ARV-5: "Special Access Restriction Instructions" - creates it if necessary
     */
    public ST getSpecialAccessRestrictionInstructions() {
      // ARV-5 allows one repetition, so this always reads repetition 0 and creates it on first
      // access.
      ST retVal = this.getTypedField(5, 0);
      return retVal;
   }
   
    /**
     * Returns
     * ARV-5: "Special Access Restriction Instructions" - creates it if necessary
     */
    public ST getArv5_SpecialAccessRestrictionInstructions() {
      ST retVal = this.getTypedField(5, 0);
      return retVal;
   }
   

    
    /**
     * Returns
     * ARV-6: "Access Restriction Date Range" - creates it if necessary
     */
    public DR[] getAccessRestrictionDateRange() {
       // ARV-6 allows unlimited DR repetitions, and the array holds only the ones present now.
       DR[] retVal = this.getTypedField(6, new DR[0]);
       return retVal;
    }

    
    /**
     * Returns
     * ARV-6: "Access Restriction Date Range" - creates it if necessary
     */
    public DR[] getArv6_AccessRestrictionDateRange() {
       DR[] retVal = this.getTypedField(6, new DR[0]);
       return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of ARV-6: "Access Restriction Date Range".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getAccessRestrictionDateRangeReps() {
        return this.getReps(6);
     }

     /**
     * Returns a specific repetition of
     * ARV-6: "Access Restriction Date Range" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public DR getAccessRestrictionDateRange(int rep) { 
       // Reading an index past the current count extends ARV-6 to that index.
       DR retVal = this.getTypedField(6, rep);
       return retVal;
     }

    /**
     * Returns a specific repetition of
     * ARV-6: "Access Restriction Date Range" - creates it if necessary
     *
     * @param rep the zero-based repetition index
     */
     public DR getArv6_AccessRestrictionDateRange(int rep) { 
       DR retVal = this.getTypedField(6, rep);
       return retVal;
     }

    /**
     * Returns a count of the current number of repetitions of ARV-6: "Access Restriction Date Range".
     * Note that this method can be used even if no repetitions are actually present.
     */
    public int getArv6_AccessRestrictionDateRangeReps() {
        return this.getReps(6);
     }


    /**
     * Inserts a specific repetition of ARV-6: "Access Restriction Date Range"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public DR insertAccessRestrictionDateRange(int rep) throws HL7Exception { 
       // The DR cast depends on field 6 being the sixth add in init.
       return (DR) super.insertRepetition(6, rep);
     }
     
    /**
     * Inserts a specific repetition of ARV-6: "Access Restriction Date Range"
     * at a specific index in the field ( shifting down all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to insert the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public DR insertArv6_AccessRestrictionDateRange(int rep) throws HL7Exception { 
       return (DR) super.insertRepetition(6, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-6: "Access Restriction Date Range"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public DR removeAccessRestrictionDateRange(int rep) throws HL7Exception {
       return (DR) super.removeRepetition(6, rep);
     }
     
    /**
     * Removes a specific repetition of ARV-6: "Access Restriction Date Range"
     * at a specific index in the field ( shifting up all subsequent repetitions, if any )
     *
     * @param rep the zero-based index at which to remove the repetition
     *
     * @throws HL7Exception if the rep index not valid
     */
     public DR removeArv6_AccessRestrictionDateRange(int rep) throws HL7Exception {
       return (DR) super.removeRepetition(6, rep);
     }
     


    @Override
    protected Type createNewTypeWithoutReflection(int field) {
       // The switch index is zero-based, so case 0 builds ARV-1 and case 5 builds ARV-6; each case
       // must stay aligned with the add() call at the same position in init, or a field would be
       // created with the wrong datatype.
       switch (field) {
          case 0: return new SI(getMessage());
          case 1: return new CNE(getMessage());
          case 2: return new CWE(getMessage());
          case 3: return new CWE(getMessage());
          case 4: return new ST(getMessage());
          case 5: return new DR(getMessage());
          // Any index outside 0 to 5 gets null here, because the segment declares only six fields.
          default: return null;
       }
    }


}
