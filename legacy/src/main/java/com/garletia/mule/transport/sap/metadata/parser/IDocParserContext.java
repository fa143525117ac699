/*
 * Holds the shared state of a line-by-line IDoc metadata parse: the current parser state, the
 * IDocMetadata root and a stack of objects under construction. parseLine hands each line to the
 * current state, which pushes and pops objects and can replace the state through setState.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.IDocMetadata;
import com.garletia.mule.transport.sap.metadata.IDocMetadataObject;

import java.util.Stack;

public class IDocParserContext {

    private IDocParserState state;
    private final IDocMetadata metadata;
    private final Stack<IDocMetadataObject> objectStack = new Stack<>();

    /**
     * Pushing the root first means parsing starts in ParseMetadataState with the metadata on top
     * of the stack.
     */
    public IDocParserContext() {
        state = new ParseMetadataState();
        metadata = new IDocMetadata();
        objectStack.add(metadata);
    }

    public void parseLine(final IDocMetadataLine line) {
        state.parseLine(this, line);
    }

    public IDocMetadata getMetadata() {
        return metadata;
    }

    public IDocParserState getState() {
        return state;
    }

    public void setState(final IDocParserState state) {
        this.state = state;
    }

    /**
     * Returns the object just below the top, for example the Record when the stack holds metadata,
     * Record, Field; returns null when fewer than two objects remain.
     */
    public IDocMetadataObject peekCallerObject() {
        return objectStack.size() > 1 ? objectStack.get(objectStack.size() - 2) : null;
    }

    public IDocMetadataObject peekObject() {
        return objectStack.peek();
    }

    public void pushObject(final IDocMetadataObject object) {
        objectStack.push(object);
    }

    public IDocMetadataObject popObject() {
        return objectStack.pop();
    }
}
