package com.garletia.mule.epic.v251.segment;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.v251.datatype.CE;
import ca.uhn.hl7v2.model.v251.datatype.EI;
import ca.uhn.hl7v2.model.v251.datatype.ID;
import ca.uhn.hl7v2.model.v251.datatype.TS;
import ca.uhn.hl7v2.model.v251.datatype.XAD;
import ca.uhn.hl7v2.model.v251.datatype.XCN;
import ca.uhn.hl7v2.model.v251.datatype.XTN;
import ca.uhn.hl7v2.parser.ModelClassFactory;

/**
 * <p>Represents an HL7 ROL message segment.</p>
 * 
 */
public class ROL extends AbstractSegment {

	/** 
	 * Creates a ROL segment object that belongs to any message.
	 */
	public ROL(Group parent, ModelClassFactory factory) {
		super(parent, factory);
		init(factory);
	}

	/**
	 * Field order matters: each add call appends the next field, so the first call defines ROL-1
	 * and the twelfth defines ROL-12. The accessors below and createNewTypeWithoutReflection both
	 * rely on this order.
	 */
	private void init(ModelClassFactory factory) {
		try {
			// Arguments are type, required flag, max repetitions (-1 means unlimited), max length,
			// constructor arguments and field name. ROL-1 is optional, allows one repetition and
			// holds up to 427 characters.
			add(EI.class, false, 1, 427, new Object[]{ getMessage() }, "Role Instance ID");
			// ID takes a table number as a second constructor argument, so Action Code values are
			// tied to table 287. This must match case 1 in createNewTypeWithoutReflection.
			add(ID.class, false, -1, 2, new Object[]{ getMessage(), new Integer(287) }, "Action Code");
			// ROL-3 and ROL-4 are the only required fields in this segment.
			add(CE.class, true, 1, 483, new Object[]{ getMessage() }, "Role-ROL");
			// Role Person may repeat without limit, and each repetition may hold up to 2950
			// characters.
			add(XCN.class, true, -1, 2950, new Object[]{ getMessage() }, "Role Person");
			add(TS.class, false, 1, 26, new Object[]{ getMessage() }, "Role Begin Date/Time");
			add(TS.class, false, 1, 26, new Object[]{ getMessage() }, "Role End Date/Time");
			add(CE.class, false, -1, 483, new Object[]{ getMessage() }, "Role Duration");
			add(CE.class, false, 1, 483, new Object[]{ getMessage() }, "Role Action Reason");
			add(CE.class, false, -1, 483, new Object[]{ getMessage() }, "Provider Type");
			add(CE.class, false, 1, 483, new Object[]{ getMessage() }, "Organization Unit Type");
			add(XAD.class, false, -1, 578, new Object[]{ getMessage() }, "Office/Home Address/Birthplace");
			add(XTN.class, false, -1, 666, new Object[]{ getMessage() }, "Phone");
		} catch(HL7Exception e) {
			// A failure here is only logged and the constructor still returns. Any fields after
			// the one that failed are never registered, so accessors for them will fail later.
			log.error("Unexpected error creating ROL - this is probably a bug in the source code generator.", e);
		}
	}

	/**
	 * Returns
	 * ROL-1: "Role Instance ID" - creates it if necessary
	 */
	public EI getRoleInstanceID() { 
		// Repetition 0 is created on demand, so this never returns null for a defined field.
		// Reading it can therefore add an empty field to the segment.
		EI retVal = this.getTypedField(1, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ROL-1: "Role Instance ID" - creates it if necessary
	 */
	public EI getRol1_RoleInstanceID() { 
		EI retVal = this.getTypedField(1, 0);
		return retVal;
	}

	/**
	 * Returns a reference to the field containing 
	 * ROL-2: "Action Code" - creates it if necessary
	 */
	public ID[] getActionCode() {
		// The empty array only supplies the element type. The result holds the existing
		// repetitions and may have length zero.
		ID[] retVal = this.getTypedField(2, new ID[0]);
		return retVal;
	}


	/**
	 * Returns a reference to the field containing 
	 * ROL-2: "Action Code" - creates it if necessary
	 */
	public ID[] getRol2_ActionCode() {
		ID[] retVal = this.getTypedField(2, new ID[0]);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-2: "Action Code"
	 */
	public int getActionCodeReps() {
		// This counts repetitions that already exist and does not create any, unlike the getters.
		return this.getReps(2);
	}


	/**
	 * Returns a specific repetition of
	 * ROL-2: "Action Code" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public ID getActionCode(int rep) { 
		// With rep equal to the current count, a new repetition is appended. An index further past
		// the end cannot be created and fails.
		ID retVal = this.getTypedField(2, rep);
		return retVal;
	}

	/**
	 * Returns a specific repetition of
	 * ROL-2: "Action Code" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public ID getRol2_ActionCode(int rep) { 
		ID retVal = this.getTypedField(2, rep);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-2: "Action Code"
	 */
	public int getRol2_ActionCodeReps() {
		return this.getReps(2);
	}

	/**
	 * Inserts a repetition of
	 * ROL-2: "Action Code" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public ID insertActionCode(int rep) throws HL7Exception { 
		// Later repetitions shift up by one. The cast holds because field 2 is registered as ID.
		return (ID) super.insertRepetition(2, rep);
	}


	/**
	 * Inserts a repetition of
	 * ROL-2: "Action Code" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public ID insertRol2_ActionCode(int rep) throws HL7Exception { 
		return (ID) super.insertRepetition(2, rep);
	}


	/**
	 * Removes a repetition of
	 * ROL-2: "Action Code" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public ID removeActionCode(int rep) throws HL7Exception { 
		// Later repetitions shift down by one. An index outside the existing repetitions throws
		// HL7Exception.
		return (ID) super.removeRepetition(2, rep);
	}

	/**
	 * Removes a repetition of
	 * ROL-2: "Action Code" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public ID removeRol2_ActionCode(int rep) throws HL7Exception { 
		return (ID) super.removeRepetition(2, rep);
	}



	/**
	 * Returns
	 * ROL-3: "Role-ROL" - creates it if necessary
	 */
	public CE getRoleROL() { 
		// ROL-3 is required, but calling this getter does not check that it has a value.
		CE retVal = this.getTypedField(3, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ROL-3: "Role-ROL" - creates it if necessary
	 */
	public CE getRol3_RoleROL() { 
		CE retVal = this.getTypedField(3, 0);
		return retVal;
	}

	/**
	 * Returns a reference to the field containing 
	 * ROL-4: "Role Person" - creates it if necessary
	 */
	public XCN[] getRolePerson() {
		// Reading the array does not create a repetition, so an empty ROL-4 gives length zero even
		// though the field is required.
		XCN[] retVal = this.getTypedField(4, new XCN[0]);
		return retVal;
	}


	/**
	 * Returns a reference to the field containing 
	 * ROL-4: "Role Person" - creates it if necessary
	 */
	public XCN[] getRol4_RolePerson() {
		XCN[] retVal = this.getTypedField(4, new XCN[0]);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-4: "Role Person"
	 */
	public int getRolePersonReps() {
		return this.getReps(4);
	}


	/**
	 * Returns a specific repetition of
	 * ROL-4: "Role Person" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public XCN getRolePerson(int rep) { 
		XCN retVal = this.getTypedField(4, rep);
		return retVal;
	}

	/**
	 * Returns a specific repetition of
	 * ROL-4: "Role Person" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public XCN getRol4_RolePerson(int rep) { 
		XCN retVal = this.getTypedField(4, rep);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-4: "Role Person"
	 */
	public int getRol4_RolePersonReps() {
		return this.getReps(4);
	}

	/**
	 * Inserts a repetition of
	 * ROL-4: "Role Person" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public XCN insertRolePerson(int rep) throws HL7Exception { 
		return (XCN) super.insertRepetition(4, rep);
	}


	/**
	 * Inserts a repetition of
	 * ROL-4: "Role Person" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public XCN insertRol4_RolePerson(int rep) throws HL7Exception { 
		return (XCN) super.insertRepetition(4, rep);
	}


	/**
	 * Removes a repetition of
	 * ROL-4: "Role Person" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public XCN removeRolePerson(int rep) throws HL7Exception { 
		return (XCN) super.removeRepetition(4, rep);
	}

	/**
	 * Removes a repetition of
	 * ROL-4: "Role Person" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public XCN removeRol4_RolePerson(int rep) throws HL7Exception { 
		return (XCN) super.removeRepetition(4, rep);
	}



	/**
	 * Returns
	 * ROL-5: "Role Begin Date/Time" - creates it if necessary
	 */
	public TS getRoleBeginDateTime() { 
		// Begin and End are separate TS fields, and nothing here checks that Begin comes before
		// End.
		TS retVal = this.getTypedField(5, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ROL-5: "Role Begin Date/Time" - creates it if necessary
	 */
	public TS getRol5_RoleBeginDateTime() { 
		TS retVal = this.getTypedField(5, 0);
		return retVal;
	}



	/**
	 * Returns
	 * ROL-6: "Role End Date/Time" - creates it if necessary
	 */
	public TS getRoleEndDateTime() { 
		TS retVal = this.getTypedField(6, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ROL-6: "Role End Date/Time" - creates it if necessary
	 */
	public TS getRol6_RoleEndDateTime() { 
		TS retVal = this.getTypedField(6, 0);
		return retVal;
	}

	/**
	 * Returns a reference to the field containing 
	 * ROL-7: "Role Duration" - creates it if necessary
	 */
	public CE[] getRoleDuration() {
		// Role Duration repeats, unlike Role Action Reason in ROL-8, which allows only one
		// repetition.
		CE[] retVal = this.getTypedField(7, new CE[0]);
		return retVal;
	}


	/**
	 * Returns a reference to the field containing 
	 * ROL-7: "Role Duration" - creates it if necessary
	 */
	public CE[] getRol7_RoleDuration() {
		CE[] retVal = this.getTypedField(7, new CE[0]);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-7: "Role Duration"
	 */
	public int getRoleDurationReps() {
		return this.getReps(7);
	}


	/**
	 * Returns a specific repetition of
	 * ROL-7: "Role Duration" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public CE getRoleDuration(int rep) { 
		CE retVal = this.getTypedField(7, rep);
		return retVal;
	}

	/**
	 * Returns a specific repetition of
	 * ROL-7: "Role Duration" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public CE getRol7_RoleDuration(int rep) { 
		CE retVal = this.getTypedField(7, rep);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-7: "Role Duration"
	 */
	public int getRol7_RoleDurationReps() {
		return this.getReps(7);
	}

	/**
	 * Inserts a repetition of
	 * ROL-7: "Role Duration" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public CE insertRoleDuration(int rep) throws HL7Exception { 
		return (CE) super.insertRepetition(7, rep);
	}


	/**
	 * Inserts a repetition of
	 * ROL-7: "Role Duration" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public CE insertRol7_RoleDuration(int rep) throws HL7Exception { 
		return (CE) super.insertRepetition(7, rep);
	}


	/**
	 * Removes a repetition of
	 * ROL-7: "Role Duration" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public CE removeRoleDuration(int rep) throws HL7Exception { 
		return (CE) super.removeRepetition(7, rep);
	}

	/**
	 * Removes a repetition of
	 * ROL-7: "Role Duration" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public CE removeRol7_RoleDuration(int rep) throws HL7Exception { 
		return (CE) super.removeRepetition(7, rep);
	}



	/**
	 * Returns
	 * ROL-8: "Role Action Reason" - creates it if necessary
	 */
	public CE getRoleActionReason() { 
		CE retVal = this.getTypedField(8, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ROL-8: "Role Action Reason" - creates it if necessary
	 */
	public CE getRol8_RoleActionReason() { 
		CE retVal = this.getTypedField(8, 0);
		return retVal;
	}

	/**
	 * Returns a reference to the field containing 
	 * ROL-9: "Provider Type" - creates it if necessary
	 */
	public CE[] getProviderType() {
		CE[] retVal = this.getTypedField(9, new CE[0]);
		return retVal;
	}


	/**
	 * Returns a reference to the field containing 
	 * ROL-9: "Provider Type" - creates it if necessary
	 */
	public CE[] getRol9_ProviderType() {
		CE[] retVal = this.getTypedField(9, new CE[0]);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-9: "Provider Type"
	 */
	public int getProviderTypeReps() {
		return this.getReps(9);
	}


	/**
	 * Returns a specific repetition of
	 * ROL-9: "Provider Type" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public CE getProviderType(int rep) { 
		CE retVal = this.getTypedField(9, rep);
		return retVal;
	}

	/**
	 * Returns a specific repetition of
	 * ROL-9: "Provider Type" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public CE getRol9_ProviderType(int rep) { 
		CE retVal = this.getTypedField(9, rep);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-9: "Provider Type"
	 */
	public int getRol9_ProviderTypeReps() {
		return this.getReps(9);
	}

	/**
	 * Inserts a repetition of
	 * ROL-9: "Provider Type" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public CE insertProviderType(int rep) throws HL7Exception { 
		return (CE) super.insertRepetition(9, rep);
	}


	/**
	 * Inserts a repetition of
	 * ROL-9: "Provider Type" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public CE insertRol9_ProviderType(int rep) throws HL7Exception { 
		return (CE) super.insertRepetition(9, rep);
	}


	/**
	 * Removes a repetition of
	 * ROL-9: "Provider Type" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public CE removeProviderType(int rep) throws HL7Exception { 
		return (CE) super.removeRepetition(9, rep);
	}

	/**
	 * Removes a repetition of
	 * ROL-9: "Provider Type" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public CE removeRol9_ProviderType(int rep) throws HL7Exception { 
		return (CE) super.removeRepetition(9, rep);
	}



	/**
	 * Returns
	 * ROL-10: "Organization Unit Type" - creates it if necessary
	 */
	public CE getOrganizationUnitType() { 
		CE retVal = this.getTypedField(10, 0);
		return retVal;
	}
	
	/**
	 * Returns
	 * ROL-10: "Organization Unit Type" - creates it if necessary
	 */
	public CE getRol10_OrganizationUnitType() { 
		CE retVal = this.getTypedField(10, 0);
		return retVal;
	}

	/**
	 * Returns a reference to the field containing 
	 * ROL-11: "Office/Home Address/Birthplace" - creates it if necessary
	 */
	public XAD[] getOfficeHomeAddressBirthplace() {
		// Addresses are limited to 578 characters per repetition, and the number of repetitions is
		// unlimited.
		XAD[] retVal = this.getTypedField(11, new XAD[0]);
		return retVal;
	}


	/**
	 * Returns a reference to the field containing 
	 * ROL-11: "Office/Home Address/Birthplace" - creates it if necessary
	 */
	public XAD[] getRol11_OfficeHomeAddressBirthplace() {
		XAD[] retVal = this.getTypedField(11, new XAD[0]);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-11: "Office/Home Address/Birthplace"
	 */
	public int getOfficeHomeAddressBirthplaceReps() {
		return this.getReps(11);
	}


	/**
	 * Returns a specific repetition of
	 * ROL-11: "Office/Home Address/Birthplace" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public XAD getOfficeHomeAddressBirthplace(int rep) { 
		XAD retVal = this.getTypedField(11, rep);
		return retVal;
	}

	/**
	 * Returns a specific repetition of
	 * ROL-11: "Office/Home Address/Birthplace" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public XAD getRol11_OfficeHomeAddressBirthplace(int rep) { 
		XAD retVal = this.getTypedField(11, rep);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-11: "Office/Home Address/Birthplace"
	 */
	public int getRol11_OfficeHomeAddressBirthplaceReps() {
		return this.getReps(11);
	}

	/**
	 * Inserts a repetition of
	 * ROL-11: "Office/Home Address/Birthplace" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public XAD insertOfficeHomeAddressBirthplace(int rep) throws HL7Exception { 
		return (XAD) super.insertRepetition(11, rep);
	}


	/**
	 * Inserts a repetition of
	 * ROL-11: "Office/Home Address/Birthplace" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public XAD insertRol11_OfficeHomeAddressBirthplace(int rep) throws HL7Exception { 
		return (XAD) super.insertRepetition(11, rep);
	}


	/**
	 * Removes a repetition of
	 * ROL-11: "Office/Home Address/Birthplace" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public XAD removeOfficeHomeAddressBirthplace(int rep) throws HL7Exception { 
		return (XAD) super.removeRepetition(11, rep);
	}

	/**
	 * Removes a repetition of
	 * ROL-11: "Office/Home Address/Birthplace" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public XAD removeRol11_OfficeHomeAddressBirthplace(int rep) throws HL7Exception { 
		return (XAD) super.removeRepetition(11, rep);
	}



	/**
	 * Returns a reference to the field containing 
	 * ROL-12: "Phone" - creates it if necessary
	 */
	public XTN[] getPhone() {
		// Phone is the last field, so 12 is the highest valid field number for this segment.
		XTN[] retVal = this.getTypedField(12, new XTN[0]);
		return retVal;
	}


	/**
	 * Returns a reference to the field containing 
	 * ROL-12: "Phone" - creates it if necessary
	 */
	public XTN[] getRol12_Phone() {
		XTN[] retVal = this.getTypedField(12, new XTN[0]);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-12: "Phone"
	 */
	public int getPhoneReps() {
		return this.getReps(12);
	}


	/**
	 * Returns a specific repetition of
	 * ROL-12: "Phone" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public XTN getPhone(int rep) { 
		XTN retVal = this.getTypedField(12, rep);
		return retVal;
	}

	/**
	 * Returns a specific repetition of
	 * ROL-12: "Phone" - creates it if necessary
	 * 
	 * @param rep The repetition index (0-indexed)
	 */
	public XTN getRol12_Phone(int rep) { 
		XTN retVal = this.getTypedField(12, rep);
		return retVal;
	}

	/**
	 * Returns the number of existing repetitions of 
	 * ROL-12: "Phone"
	 */
	public int getRol12_PhoneReps() {
		return this.getReps(12);
	}

	/**
	 * Inserts a repetition of
	 * ROL-12: "Phone" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public XTN insertPhone(int rep) throws HL7Exception { 
		return (XTN) super.insertRepetition(12, rep);
	}


	/**
	 * Inserts a repetition of
	 * ROL-12: "Phone" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be created
	 */
	public XTN insertRol12_Phone(int rep) throws HL7Exception { 
		return (XTN) super.insertRepetition(12, rep);
	}


	/**
	 * Removes a repetition of
	 * ROL-12: "Phone" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public XTN removePhone(int rep) throws HL7Exception { 
		return (XTN) super.removeRepetition(12, rep);
	}

	/**
	 * Removes a repetition of
	 * ROL-12: "Phone" at a specific index
	 * 
	 * @param rep The repetition index (0-indexed)
	 * @throws HL7Exception if the repetition can't be removed
	 */
	public XTN removeRol12_Phone(int rep) throws HL7Exception { 
		return (XTN) super.removeRepetition(12, rep);
	}




    /**
     * {@inheritDoc}
     */
    protected Type createNewTypeWithoutReflection(int field) {
       // The switch index is zero-based, one less than the ROL field number, so case 0 builds
       // ROL-1 and case 11 builds ROL-12. Each case must match the class used for that field in
       // init.
       switch (field) {
          case 0: return new EI(getMessage());
          // This repeats table 287 from init, so a type created here is bound to the same table as
          // one created through add.
          case 1: return new ID(getMessage(), new Integer( 287 ));
          case 2: return new CE(getMessage());
          case 3: return new XCN(getMessage());
          case 4: return new TS(getMessage());
          case 5: return new TS(getMessage());
          case 6: return new CE(getMessage());
          case 7: return new CE(getMessage());
          case 8: return new CE(getMessage());
          case 9: return new CE(getMessage());
          case 10: return new XAD(getMessage());
          case 11: return new XTN(getMessage());
          // Any index beyond the twelve fields returns null. The caller can then fall back to
          // creating the type another way.
          default: return null;
       }
   }


}
