/*
 * Parser state between sections. It changes no data and only registers the states that follow the
 * record and segment section markers.
 */
package com.garletia.mule.transport.sap.metadata.parser;

public class ParseMetadataState extends AbstractIDocParserState {

	@Override
	protected void setTransitions(IDocParserContext context) {
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		getTransitions().put("BEGIN_RECORD_SECTION", new ParseRecordSectionState());
		getTransitions().put("BEGIN_SEGMENT_SECTION", new ParseSegmentSectionState());
	}

	@Override
	protected void handleLine(IDocParserContext context, IDocMetadataLine iDocMetadataLine) {
	}

}
