/*
 * Parser state inside the record section. Each control, data or status record opening creates a
 * Record, stores it in the matching slot of the context metadata and pushes it for the record
 * state to fill. END_RECORD_SECTION leads back to the metadata state.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.Record;

public class ParseRecordSectionState extends AbstractIDocParserState {

	@Override
	protected void handleLine(IDocParserContext context, 
			IDocMetadataLine iDocMetadataLine) {

		
			
		// Any other line type, such as END_RECORD_SECTION, leaves the metadata and the stack
		// unchanged.
		if (isType(iDocMetadataLine, "BEGIN_CONTROL_RECORD") || isType(iDocMetadataLine, "BEGIN_DATA_RECORD")
				|| isType(iDocMetadataLine, "BEGIN_STATUS_RECORD")) {

			Record record = new Record();
			
			// Only one branch can match. For example, BEGIN_STATUS_RECORD stores the new Record
			// through setStatus and leaves the control and data slots untouched.
			if (isType(iDocMetadataLine, "BEGIN_CONTROL_RECORD")) {
				context.getMetadata().setControl(record);
			} else if (isType(iDocMetadataLine, "BEGIN_DATA_RECORD")) {
				context.getMetadata().setData(record);
			} else if (isType(iDocMetadataLine, "BEGIN_STATUS_RECORD")) {
				context.getMetadata().setStatus(record);
			}
			
			context.pushObject(record);
			
		} 
		
		
	}

	@Override
	protected void setTransitions(IDocParserContext context) {
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		getTransitions().put("END_RECORD_SECTION", new ParseMetadataState());
		getTransitions().put("BEGIN_CONTROL_RECORD", new ParseRecordState());
		getTransitions().put("BEGIN_DATA_RECORD", new ParseRecordState());
		getTransitions().put("BEGIN_STATUS_RECORD", new ParseRecordState());
	}

}
