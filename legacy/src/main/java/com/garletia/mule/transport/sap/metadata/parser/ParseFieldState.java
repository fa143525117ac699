/*
 * Handles lines inside one field, with that Field on top of the context stack. Property lines fill
 * the field, value lines attach SingleValue, RangeValue or TableValue entries to its value list,
 * and an empty line or END_FIELDS pops the field. setTransitions maps each line type to the state
 * that takes the following lines.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.Field;
import com.garletia.mule.transport.sap.metadata.RangeValue;
import com.garletia.mule.transport.sap.metadata.SingleValue;
import com.garletia.mule.transport.sap.metadata.TableValue;

public class ParseFieldState extends AbstractIDocParserState {
	@Override
	protected void handleLine(final IDocParserContext parserContext,
	                          final IDocMetadataLine line) {
		// An empty line ends the field just like END_FIELDS; both pop it, leaving the record or
		// segment on top.
		if (line.isEmpty() || isType(line, IDocParserState.END_FIELDS)) {
			parserContext.popObject();
		} else if (isType(line, IDocParserState.VALUE)) {
			final SingleValue value = new SingleValue();
			value.setValue(line.getQuotedValue());
			((Field) parserContext.peekObject()).getValues().add(value);
			// Pushing the value puts it on top for the following lines, which the VALUE transition
			// hands to ParseValueState.
			parserContext.pushObject(value);
		} else if (isType(line, IDocParserState.VALUE_RANGE)) {
			final RangeValue value = new RangeValue();
			value.setFrom(line.getFromValue());
			value.setTo(line.getToValue());
			((Field) parserContext.peekObject()).getValues().add(value);
			// A range value is pushed the same way, and the lines after it go to
			// ParseValueRangeState.
			parserContext.pushObject(value);
		} else if (isType(line, IDocParserState.VALUE_TABLE)) {
			final TableValue value = new TableValue();
			// A table value holds only a table name and is not pushed, so the field stays on top
			// and this same state takes the next line.
			value.setTable(line.getValue());
			((Field) parserContext.peekObject()).getValues().add(value);
		} else if (isType(line, IDocParserState.FIELD_TEXT)) {
			((Field) parserContext.peekObject()).setText(line.getValue());
		} else if (isType(line, IDocParserState.FIELD_TYPE)) {
			((Field) parserContext.peekObject()).setType(line.getValue());
		} else if (isType(line, IDocParserState.FIELD_LENGTH)) {
			((Field) parserContext.peekObject()).setLength(line.getValue());
		} else if (isType(line, IDocParserState.FIELD_POS)) {
			((Field) parserContext.peekObject()).setPos(line.getValue());
		} else if (isType(line, IDocParserState.FIELD_BYTE_FIRST)
				|| isType(line, IDocParserState.FIELD_CHARACTER_FIRST)) {
			((Field) parserContext.peekObject()).setByteFirst(line.getValue());
		} else if (isType(line, IDocParserState.FIELD_BYTE_LAST)
				|| isType(line, IDocParserState.FIELD_CHARACTER_LAST)) {
			((Field) parserContext.peekObject()).setByteLast(line.getValue());
		}
	}

	@Override
	protected void setTransitions(final IDocParserContext parserContext) {
		// Empty lines and END_FIELDS both lead back to ParseFieldsState, matching their shared
		// handling in handleLine.
		getTransitions().put("_EMPTY_LINE_TYPE_",
				new ParseFieldsState());
		getTransitions().put(IDocParserState.END_FIELDS,
				new ParseFieldsState());
		// Property lines and VALUE_TABLE keep this same instance as the current state.
		getTransitions().put(IDocParserState.FIELD_TEXT, this);
		getTransitions().put(IDocParserState.FIELD_TYPE, this);
		getTransitions().put(IDocParserState.FIELD_LENGTH, this);
		getTransitions().put(IDocParserState.FIELD_POS, this);
		getTransitions().put(IDocParserState.FIELD_BYTE_FIRST, this);
		getTransitions().put(IDocParserState.FIELD_BYTE_LAST, this);
		getTransitions().put(IDocParserState.FIELD_CHARACTER_FIRST, this);
		getTransitions().put(IDocParserState.FIELD_CHARACTER_LAST, this);
		getTransitions().put(IDocParserState.VALUE, new ParseValueState());
		getTransitions().put(IDocParserState.VALUE_RANGE,
				new ParseValueRangeState());
		getTransitions().put(IDocParserState.VALUE_TABLE, this);
	}

}
