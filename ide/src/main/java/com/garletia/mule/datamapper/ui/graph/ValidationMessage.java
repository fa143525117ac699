package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;

/**
 * <p>
 * This object holds the validation message
 * </p>
 * 
 */
public class ValidationMessage {

	/**
	 * Not set by the constructor; stays null until setTargetField is called.
	 */
	private FieldMetadata targetField;
	/**
	 * The association in question
	 */
	private IMetadataAssociation association;
	/**
	 * The type of the error message
	 */
	private ErrorMessage.ErrorLevel type;
	/**
	 * The suggestion for correcting the field.
	 * Can be null sometimes
	 */
	private String suggestion;
	/**
	 * The error message
	 */
	private String errorMessage;
	/**
	 * The location of the error in the script
	 */
	private ErrorLocation location;
	
	/**
	 * Constructor. 
	 * 
	 */
	public ValidationMessage(IMetadataAssociation association,ErrorMessage.ErrorLevel type, String suggestion,
			String errorMessage, ErrorLocation location) {
		// All fields but targetField come from the arguments, and any of them may be null as far
		// as this class checks.
		super();
		this.association = association;
		this.type = type;
		this.suggestion = suggestion;
		this.errorMessage = errorMessage;
		this.location = location;
	}

	/**
	 * @return the association
	 */
	public IMetadataAssociation getAssociation() {
		return association;
	}

	/**
	 * @param association the association to set
	 */
	public void setAssociation(IMetadataAssociation association) {
		this.association = association;
	}

	/**
	 * @return the type
	 */
	public ErrorMessage.ErrorLevel getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(ErrorMessage.ErrorLevel type) {
		this.type = type;
	}

	/**
	 * @return the suggestion
	 */
	public String getSuggestion() {
		return suggestion;
	}

	/**
	 * @param suggestion the suggestion to set
	 */
	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the location
	 */
	public ErrorLocation getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(ErrorLocation location) {
		this.location = location;
	}

	/**
	 * @param targetField target field
	 */
	public void setTargetField(FieldMetadata targetField) {
		this.targetField = targetField;
	}
	
	/**
	 * @return target field
	 */
	public FieldMetadata getTargetField() {
		return targetField;
	}
}
