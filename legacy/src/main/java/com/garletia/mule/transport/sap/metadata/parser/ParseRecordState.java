/*
 * Parser state inside a single record. Its transitions keep it active when a new record opens
 * straight after another, so it repeats the section state's handling: a BEGIN line creates a
 * Record, stores it in the matching metadata slot and pushes it.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.Record;

public class ParseRecordState extends AbstractIDocParserState {

	@Override
	protected void setTransitions(IDocParserContext context) {
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		// Record end lines go back to the section state. Nothing is popped here, so the pushed
		// Record stays on the stack.
		getTransitions().put("END_CONTROL_RECORD", new ParseRecordSectionState());
		getTransitions().put("END_DATA_RECORD", new ParseRecordSectionState());
		getTransitions().put("END_STATUS_RECORD", new ParseRecordSectionState());
		getTransitions().put("END_RECORD_SECTION", new ParseMetadataState());
		getTransitions().put("BEGIN_FIELDS", new ParseFieldsState());
		// Mapping the BEGIN lines to this same instance lets consecutive records be parsed without
		// passing through the section state again.
		getTransitions().put("BEGIN_CONTROL_RECORD", this);
		getTransitions().put("BEGIN_DATA_RECORD", this);
		getTransitions().put("BEGIN_STATUS_RECORD", this);
	}

	@Override
	protected void handleLine(IDocParserContext context, 
			IDocMetadataLine iDocMetadataLine) {


		
		if (isType(iDocMetadataLine, "BEGIN_CONTROL_RECORD") || isType(iDocMetadataLine, "BEGIN_DATA_RECORD")
				|| isType(iDocMetadataLine, "BEGIN_STATUS_RECORD")) {

			Record record = new Record();
			
			// A second BEGIN_CONTROL_RECORD replaces the earlier control Record in the metadata,
			// while both Records stay on the stack.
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

}
