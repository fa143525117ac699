/*
 * Parser state for a value range. The line it handles pops the RangeValue on top of the context
 * stack and stores the line value as its text. VALUE_TEXT leads back to the field state.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.RangeValue;

public class ParseValueRangeState extends AbstractIDocParserState {

	@Override
	protected void setTransitions(IDocParserContext context) { 
		getTransitions().put("VALUE_TEXT", new ParseFieldState());
	}

	@Override
	protected void handleLine(IDocParserContext context, IDocMetadataLine iDocMetadataLine) {
		
		((RangeValue) context.popObject()).setText(iDocMetadataLine.getValue());
		
	}

}
