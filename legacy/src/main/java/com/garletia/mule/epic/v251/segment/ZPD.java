package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.ID;
import ca.uhn.hl7v2.model.v251.datatype.IS;
import ca.uhn.hl7v2.model.v251.datatype.NM;
import ca.uhn.hl7v2.model.v251.datatype.ST;
import ca.uhn.hl7v2.model.v251.datatype.XON;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * <p>Represents an HL7 ZPD message segment. 
 */
public class ZPD extends AbstractSegment {

    /** 
     * Creates a new ZPD segment
     */
    public ZPD(Group parent, ModelClassFactory factory) {
       super(parent, factory);
       init(factory);
    }

    private void init(ModelClassFactory factory) {
       try {
          // Field order here fixes the 1-based field numbers used by the getters: the first add is
          // ZPD-1, the ninth is ZPD-9. Inserting or reordering an add shifts every later getter
          // onto a different field.
          this.add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Patient Ancestry");
          this.add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Preferred Communicaiton Method");
          this.add(NM.class, false, 1, 16, new Object[]{ getMessage() }, "Multiple Birth Total");
          // IS and ID take a table number as their second constructor argument; 0 means no table
          // is attached, so values are not checked against a coded list.
          this.add(IS.class, false, 1, 20, new Object[]{ getMessage(), new Integer(0) }, "MyChart Status");
          this.add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Research Study IDs");
          this.add(XON.class, false, 1, 563, new Object[]{ getMessage() }, "Authorized Service Areas");
          // The third argument is the repetition limit and the fourth the maximum length, so 65536
          // is a length cap for this ID field, not a repeat count. Every field here allows exactly
          // one repetition.
          this.add(ID.class, false, 1, 65536, new Object[]{ getMessage(), new Integer(0) }, "Pregnancy Flag");
          this.add(ST.class, false, 1, 999, new Object[]{ getMessage() }, "Expected Delivery Date");
          this.add(ID.class, false, 1, 65536, new Object[]{ getMessage(), new Integer(0) }, "Transplant Patient Flag");
       } catch(HL7Exception e) {
          // The exception is only logged, so construction still succeeds and leaves the segment
          // with the fields added before the failure.
          log.error("Unexpected error creating ZPD - this is probably a bug in the source code generator.", e);
       }
    }


    /**
     * Returns
     * ZPD-1-Patient Ancestry (ST) <b>optional </b>
     */
    public ST getPatientAncestry() { 
		// Repetition index 0 asks for the first and only allowed repetition; since the field is
		// optional, reading it still returns an object, which may be empty.
		ST retVal = this.getTypedField(1, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-1-Patient Ancestry (ST) <b>optional </b>
     */
    public ST getZpd1_PatientAncestry() { 
		// The Zpd-prefixed getters duplicate the plain getters and read the same field, so both
		// names must change together if a field number moves.
		ST retVal = this.getTypedField(1, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-2-Preferred Communicaiton Method (ST) <b>optional </b>
     */
    public ST getPreferredCommunicaitonMethod() { 
		ST retVal = this.getTypedField(2, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-2-Preferred Communicaiton Method (ST) <b>optional </b>
     */
    public ST getZpd2_PreferredCommunicaitonMethod() { 
		ST retVal = this.getTypedField(2, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-3-Multiple Birth Total (NM) <b>optional </b>
     */
    public NM getMultipleBirthTotal() { 
		NM retVal = this.getTypedField(3, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-3-Multiple Birth Total (NM) <b>optional </b>
     */
    public NM getZpd3_MultipleBirthTotal() { 
		NM retVal = this.getTypedField(3, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-4-MyChart Status (IS) <b>optional </b>
     */
    public IS getMyChartStatus() { 
		IS retVal = this.getTypedField(4, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-4-MyChart Status (IS) <b>optional </b>
     */
    public IS getZpd4_MyChartStatus() { 
		IS retVal = this.getTypedField(4, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-5-Research Study IDs (ST) <b>optional </b>
     */
    public ST getResearchStudyIDs() { 
		ST retVal = this.getTypedField(5, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-5-Research Study IDs (ST) <b>optional </b>
     */
    public ST getZpd5_ResearchStudyIDs() { 
		ST retVal = this.getTypedField(5, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-6-Authorized Service Areas (XON) <b>optional </b>
     */
    public XON getAuthorizedServiceAreas() { 
		XON retVal = this.getTypedField(6, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-6-Authorized Service Areas (XON) <b>optional </b>
     */
    public XON getZpd6_AuthorizedServiceAreas() { 
		XON retVal = this.getTypedField(6, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-7-Pregnancy Flag (ID) <b>optional </b>
     */
    public ID getPregnancyFlag() { 
		ID retVal = this.getTypedField(7, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-7-Pregnancy Flag (ID) <b>optional </b>
     */
    public ID getZpd7_PregnancyFlag() { 
		ID retVal = this.getTypedField(7, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-8-Expected Delivery Date (ST) <b>optional </b>
     */
    public ST getExpectedDeliveryDate() { 
		ST retVal = this.getTypedField(8, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-8-Expected Delivery Date (ST) <b>optional </b>
     */
    public ST getZpd8_ExpectedDeliveryDate() { 
		ST retVal = this.getTypedField(8, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-9-Transplant Patient Flag (ID) <b>optional </b>
     */
    public ID getTransplantPatientFlag() { 
		ID retVal = this.getTypedField(9, 0);
		return retVal;
    }
    

    /**
     * Returns
     * ZPD-9-Transplant Patient Flag (ID) <b>optional </b>
     */
    public ID getZpd9_TransplantPatientFlag() { 
		ID retVal = this.getTypedField(9, 0);
		return retVal;
    }
    



    /** {@inheritDoc} */   
    protected Type createNewTypeWithoutReflection(int field) {
       // The switch index is 0-based while the getters use 1-based field numbers, so case 3 builds
       // the type for ZPD-4. Each case must match the class and constructor arguments of the add
       // call at the same position in init, or a reflection-free creation yields a different type
       // than the declared one.
       switch (field) {
          case 0: return new ST(getMessage());
          case 1: return new ST(getMessage());
          case 2: return new NM(getMessage());
          case 3: return new IS(getMessage(), new Integer( 0 ));
          case 4: return new ST(getMessage());
          case 5: return new XON(getMessage());
          case 6: return new ID(getMessage(), new Integer( 0 ));
          case 7: return new ST(getMessage());
          case 8: return new ID(getMessage(), new Integer( 0 ));
          // Any index past the ninth field returns null instead of throwing.
          default: return null;
       }
   }


}
