/*
 * Parser state for the body of one IDoc. Each top-level segment or group line creates the object,
 * adds it to the IDocSegment on top of the context stack and pushes it. END_IDOC pops the IDoc.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.IDocSegment;
import com.garletia.mule.transport.sap.metadata.Segment;
import com.garletia.mule.transport.sap.metadata.SegmentGroup;

public class ParseIDocState extends AbstractIDocParserState {


	@Override
	protected void setTransitions(IDocParserContext context) {
		// An empty line maps back to this same instance, so blank lines between entries do not
		// change state.
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		getTransitions().put("END_IDOC", new ParseSegmentSectionState());
		getTransitions().put("BEGIN_SEGMENT", new ParseSegmentState());
		getTransitions().put("BEGIN_GROUP", new ParseGroupState());
	}

	@Override
	protected void handleLine(IDocParserContext context, 
			IDocMetadataLine iDocMetadataLine) {

			
		if (isType(iDocMetadataLine, "END_IDOC")) {

			// Removes the IDocSegment that the segment-section state pushed, which leaves the
			// stack as it was before the IDoc began.
			context.popObject();

		} else if (isType(iDocMetadataLine, "BEGIN_SEGMENT")) {

			Segment segment = new Segment();
			segment.setName(iDocMetadataLine.getValue());
			
			((IDocSegment) context.peekObject()).getElements().add(segment);
			context.pushObject(segment);
			
		} else if (isType(iDocMetadataLine, "BEGIN_GROUP")) {

			SegmentGroup segmentGroup = new SegmentGroup();
			segmentGroup.setNumber(iDocMetadataLine.getValue());
			
			((IDocSegment) context.peekObject()).getElements().add(segmentGroup);
			context.pushObject(segmentGroup);
			
		}
		
		
	}

}
