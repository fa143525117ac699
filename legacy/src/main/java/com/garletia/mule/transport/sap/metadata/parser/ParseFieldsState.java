/*
 * Works in tandem with ParseFieldState: this state opens a Field for each name line and pushes it,
 * and ParseFieldState fills the field, pops it on an empty line or END_FIELDS and returns control
 * here. End markers pop the current object and pass control to the record or segment state.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.Field;
import com.garletia.mule.transport.sap.metadata.IDocMetadataObject;
import com.garletia.mule.transport.sap.metadata.Record;
import com.garletia.mule.transport.sap.metadata.Segment;

/**
 * State for the fields section of a record or segment. Each field name line
 * adds a new field to the current record or segment.
 */
public class ParseFieldsState extends AbstractIDocParserState {

	@Override
	protected void handleLine(final IDocParserContext parserContext,
	                          final IDocMetadataLine line) {
		// end markers close the current object; other lines besides field names are ignored
		if (isType(line, IDocParserState.END_FIELDS)
				|| isType(line, IDocParserState.END_DATA_RECORD)
				|| isType(line, IDocParserState.END_STATUS_RECORD)
				|| isType(line, IDocParserState.END_CONTROL_RECORD)
				|| isType(line, IDocParserState.END_SEGMENT)) {
			parserContext.popObject();
			return;
		} else if (isType(line, IDocParserState.FIELD_NAME)) {
			final Field field = new Field();
			field.setName(line.getValue());
			final IDocMetadataObject obj = parserContext.peekObject();
			// Any object other than a Record is cast to Segment, so this state needs one of the
			// two on top of the stack.
			if (obj instanceof Record) {
				((Record) obj).getFields().add(field);
			} else {
				((Segment) obj).getFields().add(field);
			}
			parserContext.pushObject(field);
			return;
		}
	}

	@Override
	protected void setTransitions(final IDocParserContext parserContext) {
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		IDocParserState returnTo;
		// The state after END_FIELDS depends on the object second from the top when the
		// transitions are set: a Record leads to ParseRecordState, anything else to
		// ParseSegmentState.
		if (parserContext.peekCallerObject() instanceof Record) {
			returnTo = new ParseRecordState();
		} else {
			returnTo = new ParseSegmentState();
		}
		getTransitions().put(IDocParserState.END_FIELDS, returnTo);
		// One ParseRecordState instance is shared by all three record end markers.
		returnTo = new ParseRecordState();
		getTransitions().put(IDocParserState.END_DATA_RECORD, returnTo);
		getTransitions().put(IDocParserState.END_STATUS_RECORD, returnTo);
		getTransitions().put(IDocParserState.END_CONTROL_RECORD, returnTo);
		getTransitions().put(IDocParserState.END_SEGMENT,
				new ParseSegmentState());
		getTransitions().put(IDocParserState.FIELD_NAME, new ParseFieldState());
	}
}
