/*
 * Exception carrying a message plus an array of HL7 validation errors; toString appends a readable
 * summary built by getValidationErrorsAsString.
 */
package com.garletia.mule.transport.epic;

import ca.uhn.hl7v2.HL7Exception;

public class EpicBridgesValidationException extends Exception
{

	private static final long
			serialVersionUID = 222708816661199825L;

	private final HL7Exception[] validationErrors;

	public EpicBridgesValidationException(String message, HL7Exception[] validationErrors)
	{
		super(message);

		this.validationErrors = validationErrors;
	}

	public HL7Exception[]
			getValidationErrors()
	{
		return this.validationErrors;
	}

	public String getValidationErrorsAsString() {
		// Null or empty gives "No problems found"; two errors give "Found 2 problems:" followed by
		// one " * SimpleName - message" line for each.
		if (this.validationErrors == null || this.validationErrors.length == 0) {
			return "No problems found";
		}
		else {
			StringBuffer sb = new StringBuffer();
			sb.append("Found " + this.validationErrors.length + " problems: \n");

			for (int i = 0; i < this.validationErrors.length; i++) {
				HL7Exception exception = this.validationErrors[i];
				sb.append(" * " + exception.getClass().getSimpleName() + " - " + exception.getMessage() + "\n");
			}

			return sb.toString();
		}
	}

	@Override
	public String
			toString()
	{
		// The default toString output followed by the problem summary.
		return super.toString() + "\n" + this.getValidationErrorsAsString();
	}
}
