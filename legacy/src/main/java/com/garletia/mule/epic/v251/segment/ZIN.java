package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.CE;
import ca.uhn.hl7v2.model.v251.datatype.DR;
import ca.uhn.hl7v2.model.v251.datatype.DT;
import ca.uhn.hl7v2.model.v251.datatype.NM;
import ca.uhn.hl7v2.model.v251.datatype.ST;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * <p>Represents an HL7 ZIN message segment.</p>
 * 
 */
public class ZIN extends AbstractSegment {

	/** 
	 * Creates a ZIN segment object that belongs to any message.
	 */
	public ZIN(Group parent, ModelClassFactory factory) {
		super(parent, factory);
		init(factory);
	}

	/**
	 * This registers ten fields, all optional and none repeating. Their order sets ZIN-1 through
	 * ZIN-10.
	 */
	private void init(ModelClassFactory factory) {
		try {
			// Several free-text ST fields allow up to 999 characters each.
			add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Precertification Agency");
			add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Bed Days Information");
			add(DT.class, false, 1, 8, new Object[]{ getMessage() }, "Bed Days Next Review Date");
			add(NM.class, false, 1, 16, new Object[]{ getMessage() }, "Total Approved Days");
			// ZIN-5 is a DR range limited to 53 characters, unlike the single-number NM fields in
			// ZIN-4 and ZIN-6.
			add(DR.class, false, 1, 53, new Object[]{ getMessage() }, "Denied Days Information");
			add(NM.class, false, 1, 16, new Object[]{ getMessage() }, "Total Denied Days");
			add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Alternative Subscriber Name");
			// The date of birth is held as ST, so it is not checked as a date the way the DT in
			// ZIN-3 is.
			add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Alternative Subscriber Date of Birth");
			// The getters for this field use the name exactly as spelled here.
			add(CE.class, false, 1, 483, new Object[]{ getMessage() }, "Insured's Relationship ot Guarantor");
			add(CE.class, false, 1, 483, new Object[]{ getMessage() }, "Member Relationship to Guarantor");
		} catch(HL7Exception e) {
			// The error is only logged, so fields after the failing call may be missing.
			log.error("Unexpected error creating ZIN - this is probably a bug in the source code generator.", e);
		}
	}

	/**
	 * Returns
	 * ZIN-1: "Precertification Agency" - creates it if necessary
	 */
	public ST getPrecertificationAgency() { 
		ST retVal = this.getTypedField(1, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-1: "Precertification Agency" - creates it if necessary
	 */
	public ST getZin1_PrecertificationAgency() { 
		ST retVal = this.getTypedField(1, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-2: "Bed Days Information" - creates it if necessary
	 */
	public ST getBedDaysInformation() { 
		ST retVal = this.getTypedField(2, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-2: "Bed Days Information" - creates it if necessary
	 */
	public ST getZin2_BedDaysInformation() { 
		ST retVal = this.getTypedField(2, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-3: "Bed Days Next Review Date" - creates it if necessary
	 */
	public DT getBedDaysNextReviewDate() { 
		DT retVal = this.getTypedField(3, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-3: "Bed Days Next Review Date" - creates it if necessary
	 */
	public DT getZin3_BedDaysNextReviewDate() { 
		DT retVal = this.getTypedField(3, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-4: "Total Approved Days" - creates it if necessary
	 */
	public NM getTotalApprovedDays() { 
		NM retVal = this.getTypedField(4, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-4: "Total Approved Days" - creates it if necessary
	 */
	public NM getZin4_TotalApprovedDays() { 
		NM retVal = this.getTypedField(4, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-5: "Denied Days Information" - creates it if necessary
	 */
	public DR getDeniedDaysInformation() { 
		// This returns the whole DR range, and callers read its parts from the returned object.
		DR retVal = this.getTypedField(5, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-5: "Denied Days Information" - creates it if necessary
	 */
	public DR getZin5_DeniedDaysInformation() { 
		DR retVal = this.getTypedField(5, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-6: "Total Denied Days" - creates it if necessary
	 */
	public NM getTotalDeniedDays() { 
		NM retVal = this.getTypedField(6, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-6: "Total Denied Days" - creates it if necessary
	 */
	public NM getZin6_TotalDeniedDays() { 
		NM retVal = this.getTypedField(6, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-7: "Alternative Subscriber Name" - creates it if necessary
	 */
	public ST getAlternativeSubscriberName() { 
		ST retVal = this.getTypedField(7, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-7: "Alternative Subscriber Name" - creates it if necessary
	 */
	public ST getZin7_AlternativeSubscriberName() { 
		ST retVal = this.getTypedField(7, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-8: "Alternative Subscriber Date of Birth" - creates it if necessary
	 */
	public ST getAlternativeSubscriberDateOfBirth() { 
		ST retVal = this.getTypedField(8, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-8: "Alternative Subscriber Date of Birth" - creates it if necessary
	 */
	public ST getZin8_AlternativeSubscriberDateOfBirth() { 
		ST retVal = this.getTypedField(8, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-9: "Insured's Relationship ot Guarantor" - creates it if necessary
	 */
	public CE getInsuredSRelationshipOtGuarantor() { 
		// The method name comes from the field label, including the apostrophe turned into "S".
		CE retVal = this.getTypedField(9, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-9: "Insured's Relationship ot Guarantor" - creates it if necessary
	 */
	public CE getZin9_InsuredSRelationshipOtGuarantor() { 
		CE retVal = this.getTypedField(9, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ZIN-10: "Member Relationship to Guarantor" - creates it if necessary
	 */
	public CE getMemberRelationshipToGuarantor() { 
		CE retVal = this.getTypedField(10, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ZIN-10: "Member Relationship to Guarantor" - creates it if necessary
	 */
	public CE getZin10_MemberRelationshipToGuarantor() { 
		CE retVal = this.getTypedField(10, 0);
		return retVal;
	}




    /**
     * {@inheritDoc}
     */
    protected Type createNewTypeWithoutReflection(int field) {
       // The index is zero-based, so case 4 builds ZIN-5, the DR. Each case must match its add
       // call in init, and an index above 9 returns null.
       switch (field) {
          case 0: return new ST(getMessage());
          case 1: return new ST(getMessage());
          case 2: return new DT(getMessage());
          case 3: return new NM(getMessage());
          case 4: return new DR(getMessage());
          case 5: return new NM(getMessage());
          case 6: return new ST(getMessage());
          case 7: return new ST(getMessage());
          case 8: return new CE(getMessage());
          case 9: return new CE(getMessage());
          default: return null;
       }
   }


}
