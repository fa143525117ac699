/*
 * Parser state inside the segment section. Each BEGIN_IDOC line creates an IDocSegment named by
 * the line value, adds it to the metadata's IDoc list and pushes it. The IDoc state then attaches
 * segments to it and pops it at END_IDOC.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.IDocSegment;

public class ParseSegmentSectionState extends AbstractIDocParserState {

	@Override
	protected void setTransitions(IDocParserContext context) {
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		getTransitions().put("END_SEGMENT_SECTION", new ParseMetadataState());
		getTransitions().put("BEGIN_IDOC", new ParseIDocState());
	}
	
	@Override
	protected void handleLine(IDocParserContext context, 
			IDocMetadataLine iDocMetadataLine) {

		// END_SEGMENT_SECTION only triggers the transition back to the metadata state.
		if (isType(iDocMetadataLine, "END_SEGMENT_SECTION")) {

			// nothing to do at the end of the section

		} else if (isType(iDocMetadataLine, "BEGIN_IDOC")) {

			IDocSegment iDocSegment = new IDocSegment();
			iDocSegment.setName(iDocMetadataLine.getValue());
			
			context.getMetadata().getiDocSegments().add(iDocSegment);
			// Pushing makes this IDoc the parent that the IDoc state casts the top of the stack
			// to.
			context.pushObject(iDocSegment);
			
		}
		
		
	}

}
