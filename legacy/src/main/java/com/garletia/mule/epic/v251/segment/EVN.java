package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.HD;
import ca.uhn.hl7v2.model.v251.datatype.ID;
import ca.uhn.hl7v2.model.v251.datatype.IS;
import ca.uhn.hl7v2.model.v251.datatype.TS;
import ca.uhn.hl7v2.model.v251.datatype.XCN;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * HL7 v2.5.1 EVN segment. Fields are 1-based in the getters, but the switch in
 * createNewTypeWithoutReflection is 0-based, so EVN-3 is case 2 there.
 */
public class EVN extends AbstractSegment {
    
    /**
     * Creates a new EVN segment
     */
    public EVN(Group parent, ModelClassFactory factory) {
        super(parent, factory);
        // init runs after the super constructor, so getMessage() already returns the owning
        // message when each field type is built.
        init(factory);
    }
    
    private void init(ModelClassFactory factory) {
        try {
                  // Field order here sets the field numbers. Moving a line renumbers every later
                  // field and breaks the getters, which use fixed indices. The arguments after the
                  // class are required flag, max repetitions (1 = single, -1 = unbounded), max
                  // length, constructor arguments and name. The Integer 3 passed to ID is a table
                  // number.
                  this.add(ID.class, false, 1, 3, new Object[]{ getMessage(), new Integer(3) }, "Event Type Code");
                  this.add(TS.class, false, 1, 26, new Object[]{ getMessage() }, "Recorded Date/Time");
                  // A max repetitions of -1 allows any number of repetitions. That is why EVN-3
                  // through EVN-7 have array getters and insert and remove methods, while EVN-1
                  // and EVN-2 do not.
                  this.add(TS.class, false, -1, 26, new Object[]{ getMessage() }, "Date/Time Planned Event");
                  // 62 is the table number handed to the IS constructor. It must match case 3 in
                  // createNewTypeWithoutReflection.
                  this.add(IS.class, false, -1, 3, new Object[]{ getMessage(), new Integer(62) }, "Event Reason Code");
                  // The max length of 2945 is a declared limit for the composite XCN.
                  this.add(XCN.class, false, -1, 2945, new Object[]{ getMessage() }, "Operator ID");
                  this.add(TS.class, false, -1, 26, new Object[]{ getMessage() }, "Event Occurred");
                  this.add(HD.class, false, -1, 241, new Object[]{ getMessage() }, "Event Facility");
        } catch(HL7Exception e) {
            // The exception is logged and not rethrown, so a failed add leaves the segment built
            // with fewer fields. Later indices then miss or shift without any error at
            // construction.
            log.error("Unexpected error creating EVN - this is probably a bug in the source code generator.", e);
        }
    }
    

    
    /**
     * Returns
     * EVN-1: "Event Type Code" - creates it if necessary
     */
    public ID getEventTypeCode() { 
		// Repetition 0 of field 1. It is created when absent, so this never returns null for a
		// declared field.
		ID retVal = this.getTypedField(1, 0);
		return retVal;
    }
    
    /**
     * Returns
     * EVN-1: "Event Type Code" - creates it if necessary
     */
    public ID getEvn1_EventTypeCode() { 
		ID retVal = this.getTypedField(1, 0);
		return retVal;
    }

    /**
     * Returns
     * EVN-2: "Recorded Date/Time" - creates it if necessary
     */
    public TS getRecordedDateTime() { 
		TS retVal = this.getTypedField(2, 0);
		return retVal;
    }
    
    /**
     * Returns
     * EVN-2: "Recorded Date/Time" - creates it if necessary
     */
    public TS getEvn2_RecordedDateTime() { 
		TS retVal = this.getTypedField(2, 0);
		return retVal;
    }

    /**
     * Returns
     * EVN-3: "Date/Time Planned Event" - creates it if necessary
     */
    public TS[] getDateTimePlannedEvent() { 
		// The empty array only carries the element type. The result holds the current repetitions
		// and is empty when none exist.
		TS[] retVal = this.getTypedField(3, new TS[0]);
		return retVal;
    }

    /**
     * Returns
     * EVN-3: "Date/Time Planned Event" - creates it if necessary
     */
    public TS[] getEvn3_DateTimePlannedEvent() { 
		TS[] retVal = this.getTypedField(3, new TS[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of EVN-3: "Date/Time Planned Event".
     * This method does not create a repetition.
     */
     public int getDateTimePlannedEventReps() {
        // Counts repetitions without creating any, unlike the getters, which add a repetition when
        // absent.
        return getReps(3);
    } 


    /**
     * Returns a specific repetition of
     * EVN-3: "Date/Time Planned Event" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public TS getDateTimePlannedEvent(int rep) { 
		// Asking for a rep beyond the current count creates it. Reading an index therefore changes
		// the repetition count.
		TS retVal = this.getTypedField(3, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * EVN-3: "Date/Time Planned Event" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public TS getEvn3_DateTimePlannedEvent(int rep) { 
		TS retVal = this.getTypedField(3, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of EVN-3: "Date/Time Planned Event".
     * This method does not create a repetition.  
     */
     public int getEvn3_DateTimePlannedEventReps() {
        return getReps(3);
    } 





    /** 
     * Inserts a repetition of
     * EVN-3: "Date/Time Planned Event" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS insertDateTimePlannedEvent(int rep) throws HL7Exception { 
        // rep may be at most the current count. For example, with 2 reps, 0 to 2 work and 3
        // throws.
        return (TS) super.insertRepetition(3, rep);
    }

    /** 
     * Inserts a repetition of
     * EVN-3: "Date/Time Planned Event" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS insertEvn3_DateTimePlannedEvent(int rep) throws HL7Exception { 
        return (TS) super.insertRepetition(3, rep);
    }


    /** 
     * Removes a repetition of
     * EVN-3: "Date/Time Planned Event" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS removeDateTimePlannedEvent(int rep) throws HL7Exception { 
        // The cast holds because field 3 is declared as TS in init.
        return (TS) super.removeRepetition(3, rep);
    }

    /** 
     * Removes a repetition of
     * EVN-3: "Date/Time Planned Event" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS removeEvn3_DateTimePlannedEvent(int rep) throws HL7Exception { 
        return (TS) super.removeRepetition(3, rep);
    }




    /**
     * Returns
     * EVN-4: "Event Reason Code" - creates it if necessary
     */
    public IS[] getEventReasonCode() { 
		// Same pattern as EVN-3. Elements are IS bound to table 62.
		IS[] retVal = this.getTypedField(4, new IS[0]);
		return retVal;
    }

    /**
     * Returns
     * EVN-4: "Event Reason Code" - creates it if necessary
     */
    public IS[] getEvn4_EventReasonCode() { 
		IS[] retVal = this.getTypedField(4, new IS[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of EVN-4: "Event Reason Code".
     * This method does not create a repetition.
     */
     public int getEventReasonCodeReps() {
        return getReps(4);
    } 


    /**
     * Returns a specific repetition of
     * EVN-4: "Event Reason Code" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public IS getEventReasonCode(int rep) { 
		IS retVal = this.getTypedField(4, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * EVN-4: "Event Reason Code" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public IS getEvn4_EventReasonCode(int rep) { 
		IS retVal = this.getTypedField(4, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of EVN-4: "Event Reason Code".
     * This method does not create a repetition.  
     */
     public int getEvn4_EventReasonCodeReps() {
        return getReps(4);
    } 





    /** 
     * Inserts a repetition of
     * EVN-4: "Event Reason Code" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public IS insertEventReasonCode(int rep) throws HL7Exception { 
        return (IS) super.insertRepetition(4, rep);
    }

    /** 
     * Inserts a repetition of
     * EVN-4: "Event Reason Code" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public IS insertEvn4_EventReasonCode(int rep) throws HL7Exception { 
        return (IS) super.insertRepetition(4, rep);
    }


    /** 
     * Removes a repetition of
     * EVN-4: "Event Reason Code" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public IS removeEventReasonCode(int rep) throws HL7Exception { 
        return (IS) super.removeRepetition(4, rep);
    }

    /** 
     * Removes a repetition of
     * EVN-4: "Event Reason Code" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public IS removeEvn4_EventReasonCode(int rep) throws HL7Exception { 
        return (IS) super.removeRepetition(4, rep);
    }




    /**
     * Returns
     * EVN-5: "Operator ID" - creates it if necessary
     */
    public XCN[] getOperatorID() { 
		// The result holds every current XCN repetition, and is empty when none exist.
		XCN[] retVal = this.getTypedField(5, new XCN[0]);
		return retVal;
    }

    /**
     * Returns
     * EVN-5: "Operator ID" - creates it if necessary
     */
    public XCN[] getEvn5_OperatorID() { 
		XCN[] retVal = this.getTypedField(5, new XCN[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of EVN-5: "Operator ID".
     * This method does not create a repetition.
     */
     public int getOperatorIDReps() {
        return getReps(5);
    } 


    /**
     * Returns a specific repetition of
     * EVN-5: "Operator ID" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public XCN getOperatorID(int rep) { 
		XCN retVal = this.getTypedField(5, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * EVN-5: "Operator ID" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public XCN getEvn5_OperatorID(int rep) { 
		XCN retVal = this.getTypedField(5, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of EVN-5: "Operator ID".
     * This method does not create a repetition.  
     */
     public int getEvn5_OperatorIDReps() {
        return getReps(5);
    } 





    /** 
     * Inserts a repetition of
     * EVN-5: "Operator ID" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public XCN insertOperatorID(int rep) throws HL7Exception { 
        return (XCN) super.insertRepetition(5, rep);
    }

    /** 
     * Inserts a repetition of
     * EVN-5: "Operator ID" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public XCN insertEvn5_OperatorID(int rep) throws HL7Exception { 
        return (XCN) super.insertRepetition(5, rep);
    }


    /** 
     * Removes a repetition of
     * EVN-5: "Operator ID" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public XCN removeOperatorID(int rep) throws HL7Exception { 
        return (XCN) super.removeRepetition(5, rep);
    }

    /** 
     * Removes a repetition of
     * EVN-5: "Operator ID" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public XCN removeEvn5_OperatorID(int rep) throws HL7Exception { 
        return (XCN) super.removeRepetition(5, rep);
    }




    /**
     * Returns
     * EVN-6: "Event Occurred" - creates it if necessary
     */
    public TS[] getEventOccurred() { 
		// EVN-6 repeats, so the no-argument getter returns an array rather than a single TS.
		TS[] retVal = this.getTypedField(6, new TS[0]);
		return retVal;
    }

    /**
     * Returns
     * EVN-6: "Event Occurred" - creates it if necessary
     */
    public TS[] getEvn6_EventOccurred() { 
		TS[] retVal = this.getTypedField(6, new TS[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of EVN-6: "Event Occurred".
     * This method does not create a repetition.
     */
     public int getEventOccurredReps() {
        return getReps(6);
    } 


    /**
     * Returns a specific repetition of
     * EVN-6: "Event Occurred" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public TS getEventOccurred(int rep) { 
		TS retVal = this.getTypedField(6, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * EVN-6: "Event Occurred" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public TS getEvn6_EventOccurred(int rep) { 
		TS retVal = this.getTypedField(6, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of EVN-6: "Event Occurred".
     * This method does not create a repetition.  
     */
     public int getEvn6_EventOccurredReps() {
        return getReps(6);
    } 





    /** 
     * Inserts a repetition of
     * EVN-6: "Event Occurred" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS insertEventOccurred(int rep) throws HL7Exception { 
        return (TS) super.insertRepetition(6, rep);
    }

    /** 
     * Inserts a repetition of
     * EVN-6: "Event Occurred" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS insertEvn6_EventOccurred(int rep) throws HL7Exception { 
        return (TS) super.insertRepetition(6, rep);
    }


    /** 
     * Removes a repetition of
     * EVN-6: "Event Occurred" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS removeEventOccurred(int rep) throws HL7Exception { 
        return (TS) super.removeRepetition(6, rep);
    }

    /** 
     * Removes a repetition of
     * EVN-6: "Event Occurred" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public TS removeEvn6_EventOccurred(int rep) throws HL7Exception { 
        return (TS) super.removeRepetition(6, rep);
    }




    /**
     * Returns
     * EVN-7: "Event Facility" - creates it if necessary
     */
    public HD[] getEventFacility() { 
		// EVN-7 repeats. The array is empty when no facility repetition exists.
		HD[] retVal = this.getTypedField(7, new HD[0]);
		return retVal;
    }

    /**
     * Returns
     * EVN-7: "Event Facility" - creates it if necessary
     */
    public HD[] getEvn7_EventFacility() { 
		HD[] retVal = this.getTypedField(7, new HD[0]);
		return retVal;
    }


    /**
     * Returns a count of the current number of repetitions of EVN-7: "Event Facility".
     * This method does not create a repetition.
     */
     public int getEventFacilityReps() {
        return getReps(7);
    } 


    /**
     * Returns a specific repetition of
     * EVN-7: "Event Facility" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public HD getEventFacility(int rep) { 
		HD retVal = this.getTypedField(7, rep);
		return retVal;
    }

    /**
     * Returns a specific repetition of
     * EVN-7: "Event Facility" - creates it if necessary
     *
     * @param rep The repetition index (0-indexed)
     */
    public HD getEvn7_EventFacility(int rep) { 
		HD retVal = this.getTypedField(7, rep);
		return retVal;
    }

    /**
     * Returns a count of the current number of repetitions of EVN-7: "Event Facility".
     * This method does not create a repetition.  
     */
     public int getEvn7_EventFacilityReps() {
        return getReps(7);
    } 





    /** 
     * Inserts a repetition of
     * EVN-7: "Event Facility" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public HD insertEventFacility(int rep) throws HL7Exception { 
        return (HD) super.insertRepetition(7, rep);
    }

    /** 
     * Inserts a repetition of
     * EVN-7: "Event Facility" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public HD insertEvn7_EventFacility(int rep) throws HL7Exception { 
        return (HD) super.insertRepetition(7, rep);
    }


    /** 
     * Removes a repetition of
     * EVN-7: "Event Facility" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public HD removeEventFacility(int rep) throws HL7Exception { 
        return (HD) super.removeRepetition(7, rep);
    }

    /** 
     * Removes a repetition of
     * EVN-7: "Event Facility" at a specific index
     * 
     * @param rep The repetition index (0-indexed)
     * @throws HL7Exception if the repetition requested is more than one
     *         greater than the reps currently in the list
     */
    public HD removeEvn7_EventFacility(int rep) throws HL7Exception { 
        return (HD) super.removeRepetition(7, rep);
    }




    /** {@inheritDoc} */   
    protected Type createNewTypeWithoutReflection(int field) {
       // The case numbers are field numbers minus one: case 0 is EVN-1. The type and table number
       // in each case must match the matching add in init. Unknown fields return null, which
       // leaves creation to the caller's fallback.
       switch (field) {
          // 3 must equal the table number passed for EVN-1 in init.
          case 0: return new ID(getMessage(), new Integer(3));
          case 1: return new TS(getMessage());
          case 2: return new TS(getMessage());
          // 62 must equal the table number passed for EVN-4 in init.
          case 3: return new IS(getMessage(), new Integer(62));
          case 4: return new XCN(getMessage());
          case 5: return new TS(getMessage());
          case 6: return new HD(getMessage());
          default: return null;
       }   }


}
