/*
 * Sets a value inside the paused event from a client-supplied expression and reports the new value
 * back. The field path's root expression picks a FieldUpdater through UpdaterUtils. The root and
 * the new value are both evaluated against the current debugging context. With an empty path, the
 * new value replaces the root. Otherwise FieldPathAccessor writes the value at the path inside the
 * root and reads it back, and the updater stores the resulting root. Any failure during evaluation
 * or update is returned as a ScriptExceptionResponse.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.FieldNode;
import com.garletia.mule.debugger.response.FieldPath;
import com.garletia.mule.debugger.response.FieldPathAccessor;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.response.ScriptExceptionResponse;
import com.garletia.mule.debugger.response.UpdatedFieldResponse;
import com.garletia.mule.debugger.server.MuleMessageInfoBuilder;
import com.garletia.mule.debugger.util.FieldUpdater;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * Command to update the value of a {@link TypedValue } via a script and store the result into the execution context
 */
public class UpdateFieldCommand extends AbstractCommand {

    private FieldPath fieldPath;
    /**
     * An expression whose evaluated result becomes the new value, not a literal value.
     */
    private String script;

    /**
     * Create a new command
     *
     * @param path     the field path
     * @param script   the new value
     */
    public UpdateFieldCommand(FieldPath path, String script) {
        fieldPath = path;
        this.script = script;
    }

    @Override
    public IDebuggerServerEvent execute() {
        MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();

        String rootElementScript = this.fieldPath.getRootExpression();

        // The updater is chosen before the try block; choosing it reads no path element, so it
        // cannot throw.
        FieldUpdater updater = UpdaterUtils.getUpdaterFor(fieldPath);
        try {

            TypedValue rootElement = debuggingMessage.evaluateExpression(rootElementScript);
            // Both expressions are evaluated before anything is written, so an evaluation error
            // leaves the event as it was.
            TypedValue typedValue = debuggingMessage.evaluateExpression(this.script);
            List<FieldNode> orderedPathElements = fieldPath.getOrderedPathElements();

            ObjectFieldDefinition fieldDefinition;
            if (orderedPathElements.isEmpty()) {
                // With no path elements the whole root is replaced. The definition is then named
                // after the root expression, for example payload.
                fieldDefinition = ObjectFieldDefinitionFactory.createFromObject(typedValue.getValue(), rootElementScript,
                        fieldPath, debuggingMessage.getCharset(), rootElementScript);

                updater.update(debuggingMessage, typedValue.getValue());
            } else {
                // When update returns an empty Optional, the originally evaluated root is used
                // both for the read-back and for storing.
                Optional<Object> updatedRoot = FieldPathAccessor.update(orderedPathElements.iterator(),
                        rootElement.getValue(), typedValue.getValue(), Optional.empty(), Optional.empty());
                Object result = FieldPathAccessor.get(orderedPathElements.iterator(), updatedRoot.orElseGet(rootElement::getValue));

                String dwAccessor = FieldPathAccessor.getDWAccessor(orderedPathElements.iterator(), updatedRoot.orElseGet(rootElement::getValue), rootElementScript);
                // Unwraps a TypedValue so the definition describes the held value, not the
                // wrapper.
                if (result instanceof TypedValue) {
                    result = ((TypedValue) result).getValue();
                }
                // Named after the last path element. For example, a path ending in id gives a
                // definition called id.
                fieldDefinition =
                        ObjectFieldDefinitionFactory.createFromObject(result, orderedPathElements.get(orderedPathElements.size() - 1)
                                .getName(),
                                fieldPath, debuggingMessage.getCharset(), dwAccessor);

                if (updatedRoot.isPresent()) {
                    updater.update(debuggingMessage, updatedRoot.get());
                } else {
                    updater.update(debuggingMessage, rootElement.getValue());
                }

            }

            // Only payload and vars results get a mime type. It is taken from the evaluated new
            // value, not from the field that was read back.
            if (rootElementScript.equals("payload") || rootElementScript.equals("vars")) {
                MuleMessageInfoBuilder.addMimeTypeToDefinition(typedValue, fieldDefinition);
            }

            return new UpdatedFieldResponse(fieldDefinition);
        } catch (Exception e) {
            return new ScriptExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    }

}
