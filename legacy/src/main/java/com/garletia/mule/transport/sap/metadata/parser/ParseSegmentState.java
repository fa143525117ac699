/*
 * Parser state for the contents of nested segments and groups. New segments and groups are
 * attached to whichever group or IDoc is on top of the context stack and then pushed. END lines
 * pop them. Attribute lines write level, status, loop bounds, type and the qualified flag into the
 * Segment on top. When the transitions are set, the state that follows an END line is chosen from
 * the caller object the context reports.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.IDocSegment;
import com.garletia.mule.transport.sap.metadata.Segment;
import com.garletia.mule.transport.sap.metadata.SegmentGroup;

/**
 * Handles both segments and groups, since they are stackable.
 *
 */
public class ParseSegmentState extends AbstractIDocParserState {

	@Override
	protected void setTransitions(IDocParserContext context) { 
		
		// Blank lines keep the parser in this state.
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		
		// return to the IDoc state when the caller is the IDoc itself, otherwise to the enclosing group
		IDocParserState returnTo = context.peekCallerObject() instanceof IDocSegment ?
				new ParseIDocState() : new ParseGroupState();
		// Both end markers share one target, so the state that follows closing a segment is the
		// same as after closing a group.
		getTransitions().put("END_SEGMENT", returnTo);
		getTransitions().put("END_GROUP", returnTo);
		
		getTransitions().put("END_IDOC", new ParseSegmentSectionState());
		getTransitions().put("BEGIN_FIELDS", new ParseFieldsState());
		getTransitions().put("BEGIN_SEGMENT", this);
		getTransitions().put("BEGIN_GROUP", new ParseGroupState());
		// Attribute lines stay in this state because handleLine writes them into the Segment
		// currently on top of the stack.
		getTransitions().put("LEVEL", this);
		getTransitions().put("STATUS", this);
		getTransitions().put("LOOPMIN", this);
		getTransitions().put("LOOPMAX", this);
		getTransitions().put("SEGMENTTYPE", this);
		getTransitions().put("QUALIFIED", this);
		
	}
	
	@Override
	protected void handleLine(IDocParserContext context, 
			IDocMetadataLine iDocMetadataLine) {

			
			
		// Popping the finished segment or group brings its parent back to the top for the lines
		// that follow.
		if (isType(iDocMetadataLine, "END_SEGMENT") || isType(iDocMetadataLine, "END_GROUP")) {

			context.popObject();

		} else if (isType(iDocMetadataLine, "BEGIN_SEGMENT")) {

			Segment segment = new Segment();
			segment.setName(iDocMetadataLine.getValue());
			
			// A nested segment goes into the group's elements; otherwise the top of the stack must
			// be the IDocSegment, or the cast fails.
			if (context.peekObject() instanceof SegmentGroup) {
				((SegmentGroup) context.peekObject()).getElements().add(segment);
			} else {	
				((IDocSegment) context.peekObject()).getElements().add(segment);
			}
			
			// Once pushed, this segment receives the LEVEL, STATUS, LOOPMIN, LOOPMAX, SEGMENTTYPE
			// and QUALIFIED lines that follow it.
			context.pushObject(segment);
			
		} else if (isType(iDocMetadataLine, "BEGIN_GROUP")) {

			SegmentGroup segmentGroup = new SegmentGroup();
			segmentGroup.setNumber(iDocMetadataLine.getValue());
			
			// Groups nest the same way as segments, so a group can sit inside another group or
			// directly under the IDoc.
			if (context.peekObject() instanceof SegmentGroup) {
				((SegmentGroup) context.peekObject()).getElements().add(segmentGroup);
			} else {	
				((IDocSegment) context.peekObject()).getElements().add(segmentGroup);
			}
			
			// The group stays on top until its END_GROUP line, so segments that begin inside it
			// become its elements.
			context.pushObject(segmentGroup);
			
		} else if (isType(iDocMetadataLine, "LEVEL")) {

			((Segment) context.peekObject()).setLevel(iDocMetadataLine.getValue());
			
		} else if (isType(iDocMetadataLine, "STATUS")) {

			((Segment) context.peekObject()).setStatus(iDocMetadataLine.getValue());
			
		} else if (isType(iDocMetadataLine, "LOOPMIN")) {
			
			((Segment) context.peekObject()).setLoopMin(iDocMetadataLine.getValue());
			
		} else if (isType(iDocMetadataLine, "LOOPMAX")) {
			
			((Segment) context.peekObject()).setLoopMax(iDocMetadataLine.getValue());
			
		} else if (isType(iDocMetadataLine, "SEGMENTTYPE")) {
			
			((Segment) context.peekObject()).setType(iDocMetadataLine.getValue());
			
		} else if (isType(iDocMetadataLine, "QUALIFIED")) {
			
			((Segment) context.peekObject()).setQualified(true);
			
		}
		
	}

}
