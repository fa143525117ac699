/*
 * Applies a client edit to a value in the paused message. The root expression of the field path
 * and the new value are both evaluated in the debugging context. The new value then replaces the
 * whole root or is written into a nested field, and the resulting root is stored through an
 * updater chosen for the path. A field definition of the new value is built for the client's view,
 * and any failure becomes a script exception response.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.builder.MuleMessageInfoBuilder;
import com.garletia.mule.debugger.builder.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.dto.FieldNode;
import com.garletia.mule.debugger.dto.FieldPath;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.request.UpdateFieldRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.ScriptExceptionResponse;
import com.garletia.mule.debugger.response.UpdatedFieldResponse;
import com.garletia.mule.debugger.server.impl.FieldPathAccessor;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;
import com.garletia.mule.debugger.util.FieldUpdater;
import com.garletia.mule.debugger.util.UpdaterUtils;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * Update field on Mule message.
 *
 * Manages the {@link UpdateFieldRequest} command
 *
 */
public class UpdateFieldCommand extends AbstractCommand<UpdateFieldRequest> {

    @Override
    public IDebuggerResponse execute() {
        FieldPath fieldPath = getRequest().getPath();
        MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();
        String rootElementScript = fieldPath.getRootExpression();
        // The updater is chosen outside the try, so a failure here is not turned into a script
        // exception response.
        FieldUpdater updater = UpdaterUtils.getUpdaterFor(fieldPath);

        try {
            // The value sent by the client is also an expression, evaluated against the same
            // paused event as the root.
            TypedValue rootElement = debuggingMessage.evaluateExpression(rootElementScript);
            TypedValue typedValue = debuggingMessage.evaluateExpression(getRequest().getValue());
            List<FieldNode> orderedPathElements = fieldPath.getOrderedPathElements();
            ObjectFieldDefinition fieldDefinition;
            if (orderedPathElements.isEmpty()) {
                //Case when fieldPath points to the root element itself
                fieldDefinition = ObjectFieldDefinitionFactory.createFromObject(typedValue.getValue(), rootElementScript, fieldPath,
                                                                                debuggingMessage.getCharset(),
                                                                                rootElementScript);
                // The new value replaces the root as a whole, and its definition uses the root
                // script as both its name and its accessor.
                updater.update(debuggingMessage, typedValue.getValue());
            } else {
                //Case when fieldPath is for a element of the message
                Optional<Object> updatedRoot =
                    FieldPathAccessor.update(orderedPathElements.iterator(), rootElement.getValue(), typedValue.getValue(),
                                             Optional.empty(),
                                             Optional.empty());
                // Each accessor call gets a fresh iterator because an iterator is consumed as it
                // walks the path. An empty result from update means the original root is still the
                // one in use, so the value is read back from it.
                Object result =
                    FieldPathAccessor.get(orderedPathElements.iterator(), updatedRoot.orElseGet(rootElement::getValue));

                // The accessor string for the definition is derived from the same path and root,
                // starting from the root script.
                String dwAccessor = FieldPathAccessor.getDWAccessor(orderedPathElements.iterator(),
                                                                    updatedRoot.orElseGet(rootElement::getValue),
                                                                    rootElementScript);
                // A value read back may still be wrapped in a TypedValue, so it is unwrapped to
                // let the definition describe the plain value.
                if (result instanceof TypedValue) {
                    result = ((TypedValue) result).getValue();
                }
                // The definition is named after the last path node; a path whose last node is city
                // yields a definition named city.
                fieldDefinition = ObjectFieldDefinitionFactory.createFromObject(result,
                                                                                orderedPathElements
                                                                                    .get(orderedPathElements.size() - 1)
                                                                                    .getName(),
                                                                                fieldPath, debuggingMessage.getCharset(),
                                                                                dwAccessor);
                // The rebuilt root is written back when update returned one; otherwise the
                // original root object, which took the change, is written back.
                if (updatedRoot.isPresent()) {
                    updater.update(debuggingMessage, updatedRoot.get());
                } else {
                    updater.update(debuggingMessage, rootElement.getValue());
                }
            }
            // The mime type of the evaluated new value is attached only when the root script is
            // exactly payload or vars.
            if (rootElementScript.equals("payload") || rootElementScript.equals("vars")) {
                MuleMessageInfoBuilder.addMimeTypeToDefinition(typedValue, fieldDefinition);
            }
            return new UpdatedFieldResponse(fieldDefinition);
        } catch (Exception e) {
            // Evaluation, update and definition errors are wrapped in a RemoteDebugException and
            // sent as a script error.
            return new ScriptExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    }

}
