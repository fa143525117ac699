/*
 * Handles lines inside a segment group, with that SegmentGroup on top of the context stack.
 * Property lines fill level, status and loop bounds. BEGIN_SEGMENT and BEGIN_GROUP add a child and
 * push it, so groups can nest, and END_GROUP pops the group.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.IDocSegment;
import com.garletia.mule.transport.sap.metadata.Segment;
import com.garletia.mule.transport.sap.metadata.SegmentGroup;

public class ParseGroupState extends AbstractIDocParserState {
	@Override
	protected void setTransitions(final IDocParserContext parserContext) {
		getTransitions().put("_EMPTY_LINE_TYPE_", this);
		IDocParserState returnTo;
		// After END_GROUP, control returns to ParseIDocState when the object second from the top
		// is an IDocSegment; otherwise another ParseGroupState takes over for the enclosing group.
		if (parserContext.peekCallerObject() instanceof IDocSegment) {
			returnTo = new ParseIDocState();
		} else {
			returnTo = new ParseGroupState();
		}
		getTransitions().put(IDocParserState.END_GROUP, returnTo);
		// END_IDOC has no branch in handleLine, so it only switches to ParseSegmentSectionState
		// and changes no objects.
		getTransitions().put(IDocParserState.END_IDOC, new ParseSegmentSectionState());
		getTransitions().put(IDocParserState.BEGIN_SEGMENT, new ParseSegmentState());
		getTransitions().put(IDocParserState.BEGIN_GROUP, new ParseGroupState());
		getTransitions().put(IDocParserState.SEGMENT_LEVEL, this);
		getTransitions().put(IDocParserState.SEGMENT_STATUS, this);
		getTransitions().put(IDocParserState.SEGMENT_LOOPMIN, this);
		getTransitions().put(IDocParserState.SEGMENT_LOOPMAX, this);
	}

	@Override
	protected void handleLine(IDocParserContext parserContext, IDocMetadataLine line) {
		if (isType(line, IDocParserState.END_GROUP)) {
			parserContext.popObject();
		} else if (isType(line, IDocParserState.SEGMENT_LEVEL)) {
			((SegmentGroup) parserContext.peekObject()).setLevel(line.getValue());
		} else if (isType(line, IDocParserState.SEGMENT_STATUS)) {
			((SegmentGroup) parserContext.peekObject()).setStatus(line.getValue());
		} else if (isType(line, IDocParserState.SEGMENT_LOOPMIN)) {
			((SegmentGroup) parserContext.peekObject()).setLoopMin(line.getValue());
		} else if (isType(line, IDocParserState.SEGMENT_LOOPMAX)) {
			((SegmentGroup) parserContext.peekObject()).setLoopMax(line.getValue());
		} else if (isType(line, IDocParserState.BEGIN_SEGMENT)) {
			final Segment segment = new Segment();
			// The line value becomes the segment name. The segment is appended to the group's
			// elements in input order and pushed, so ParseSegmentState finds it on top.
			segment.setName(line.getValue());
			((SegmentGroup) parserContext.peekObject()).getElements().add(segment);
			parserContext.pushObject(segment);
		} else if (isType(line, IDocParserState.BEGIN_GROUP)) {
			final SegmentGroup group = new SegmentGroup();
			// A nested group is identified by the number taken from the line value and is pushed
			// so this state's lines apply to it.
			group.setNumber(line.getValue());
			((SegmentGroup) parserContext.peekObject()).getElements().add(group);
			parserContext.pushObject(group);
		}
	}
}
