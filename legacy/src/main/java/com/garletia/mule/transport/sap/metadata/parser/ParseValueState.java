/*
 * Parser state for a single value. The line it handles pops the SingleValue on top of the context
 * stack and sets its text to the line value. VALUE_TEXT returns to the field state.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.SingleValue;

public class ParseValueState extends AbstractIDocParserState {

	@Override
	protected void setTransitions(IDocParserContext context) { 
		
		getTransitions().put("VALUE_TEXT", new ParseFieldState());
		
	}

	@Override
	protected void handleLine(IDocParserContext context, 
			IDocMetadataLine iDocMetadataLine) {
		
		
		((SingleValue) context.popObject()).setText(iDocMetadataLine.getValue());

		
	}

}
