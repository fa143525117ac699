/*
 * Base for the states of a line-driven state machine that reads IDoc metadata. For each line,
 * parseLine rebuilds the transition map through the subclass's setTransitions. It then looks up
 * the next state by the line's type, or by the empty-line key for a blank line. handleLine updates
 * the model, and the context is moved to the next state. A type with no transition produces a
 * logged IllegalStateException that lists the types allowed from this state.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base state implementation.
 * </p>
 *
 */
public abstract class AbstractIDocParserState implements IDocParserState {

    private final static Logger logger = LoggerFactory.getLogger(AbstractIDocParserState.class);

    /**
     * A subclass adds this key to its transitions to accept a blank line. allowsEmptyLine tests
     * for it, and getPossibleTypesAsString shows it as "Empty Line".
     */
    protected final static String EMPTY_LINE_TYPE = "_EMPTY_LINE_TYPE_";

    /**
     * Transtitions to valid states. See {@link AbstractIDocParserState#setTransitions(com.garletia.mule.transport.sap.metadata.parser.IDocParserContext)}
     */
    private final Map<String, IDocParserState> transitions = Maps.newHashMap();

    /**
     * Emptiness is checked first, so an empty line never matches any type and getType is compared
     * only when set.
     */
    protected boolean isType(final IDocMetadataLine line, final String type) {
        return !line.isEmpty() && line.getType().equals(type);
    }

    protected void handleInvalidState(IDocMetadataLine line) {

        StringBuilder message = new StringBuilder("Line " + line.getLineNumber());

        if (!allowsEmptyLine() && line.isEmpty()) {
            message.append(" Unexpected empty line");
        } else {
            message.append(" Unexpected type ").append(line.getType());
        }

        message.append(" for state ").append(getClass().getSimpleName()).append(". Expected types are: ").append(getPossibleTypesAsString());
        logger.error(message.toString());
        throw new IllegalStateException(message.toString());
    }

    protected boolean allowsEmptyLine() {
        return transitions.containsKey(EMPTY_LINE_TYPE);
    }

    protected Map<String, IDocParserState> getTransitions() {
        return transitions;
    }

    /**
     * Subclasses should add transitions to valid states in this method.
     * @param context Parser context
     */
    protected abstract void setTransitions(IDocParserContext context);

    /**
     * Subclasses should handle the lines they ca handle in this method. This is responsible
     * for updating the state of the IDoc metadata model. If exception is thrown, transition will
     * not occur.
     * @param context Parser context
     * @param line The line being parsed by this state
     */
    protected abstract void handleLine(IDocParserContext context, IDocMetadataLine line);

    /**
     * Lists the current transition keys in HashMap iteration order, so the order is not fixed. For
     * example, keys VALUE and the empty-line key give "[VALUE, Empty Line]" or the reverse, and an
     * empty map gives "[]".
     */
    protected String getPossibleTypesAsString() {
        StringBuilder sb = new StringBuilder("[");
        for (Iterator<String> types = getTransitions().keySet().iterator(); types.hasNext(); ) {
            String type = types.next();

            if (EMPTY_LINE_TYPE.equals(type)) {
                sb.append("Empty Line");
            }  else {
                sb.append(type);
            }
            if (types.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public void parseLine(IDocParserContext context, IDocMetadataLine line) {
        try {
            logger.debug("Line {}\t-> {}", line.getLineNumber(), (line.isEmpty() ? "Empty line" : line.getType() + " ["+line.getValue()+"]"));
            // Rebuilt on every line so setTransitions can choose targets from the current context;
            // without clear, keys added for earlier lines would linger.
            getTransitions().clear();
            setTransitions(context);
            IDocParserState nextState = getTransitions().get(line.isEmpty() ? EMPTY_LINE_TYPE : line.getType());
            logger.debug("Transition: {}\t->\t{}", getClass().getSimpleName(), (nextState != null ? nextState.getClass().getSimpleName() : "** INVALID STATE **"));
            if (nextState != null) {
                // handleLine runs before setState, so if it throws the context keeps its current
                // state, as the handleLine contract promises.
                handleLine(context, line);
                context.setState(nextState);
            } else {
                handleInvalidState(line);
            }
        } catch (Exception ex) {
            logger.error("Error parsing line: {}", line.getLineNumber(), ex);
            // Rethrown unchanged after logging; the try block declares no checked exceptions, so
            // only unchecked ones reach here.
            throw ex;
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
