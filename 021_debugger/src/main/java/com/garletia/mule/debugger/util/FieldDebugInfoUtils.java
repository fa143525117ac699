/*
 * Turns the Mule debugger's FieldDebugInfo trees into ObjectFieldDefinition trees for debugger
 * responses. The single-item converter picks one of three shapes by runtime type. Object infos
 * recurse into their children. Error infos become a node holding the exception message with one
 * stackTrace child. Anything else becomes a simple field built by the factory. The list converter
 * maps each item through the single-item converter, keeps no state, and gives every node it builds
 * an empty FieldPath.
 */
package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.response.FieldPath;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.api.debug.ErrorFieldDebugInfo;
import org.mule.api.debug.FieldDebugInfo;
import org.mule.api.debug.ObjectFieldDebugInfo;

/**
 * Stateless helper that holds only static conversion methods.
 */
public class FieldDebugInfoUtils
{

    /**
     * Converts a list of <code>FieldDebugInfo</code> to <code>ObjectFieldDefinition</code>
     */
    public static List<ObjectFieldDefinition> toObjectFieldDefinition(List<FieldDebugInfo<?>> debugInfo)
    {
        // Null results are skipped, so the returned list can be shorter than the input, and an
        // empty input gives an empty list.
        List<ObjectFieldDefinition> fieldDefinitions = new ArrayList<>();
        for (FieldDebugInfo fieldDebugInfo : debugInfo)
        {
            ObjectFieldDefinition fieldDefinition = toObjectFieldDefinition(fieldDebugInfo);
            if (fieldDefinition != null)
            {
                fieldDefinitions.add(fieldDefinition);
            }
        }
        return fieldDefinitions;
    }

    /**
     * Converts a <code>FieldDebugInfo</code> to <code>ObjectFieldDefinition</code>
     */
    public static ObjectFieldDefinition toObjectFieldDefinition(FieldDebugInfo<?> debugInfo)
    {
        ObjectFieldDefinition objectFieldDefinition;
        if (debugInfo instanceof ObjectFieldDebugInfo)
        {
            // The value of an object info is read as the list of its child field infos, and each
            // child goes back through this same method, so nesting of any depth is handled by
            // recursion.
            List<FieldDebugInfo<?>> objectDebugInfo = (List<FieldDebugInfo<?>>) ((ObjectFieldDebugInfo) debugInfo).getValue();
            List<ObjectFieldDefinition> composedFields = new ArrayList<>();
            for (FieldDebugInfo<?> fieldDebugInfo : objectDebugInfo)
            {
                ObjectFieldDefinition childFieldDefinition = toObjectFieldDefinition(fieldDebugInfo);
                if (childFieldDefinition != null)
                {
                    composedFields.add(childFieldDefinition);
                }
            }
            // Composite nodes carry an empty string as their value; their content lives only in
            // the converted children, with null children dropped.
            objectFieldDefinition = new ObjectFieldDefinition(debugInfo.getName(),
                                                              debugInfo.getType(),
                                                              "",
                                                              composedFields,
                                                              new FieldPath(""));
        }
        else if (debugInfo instanceof ErrorFieldDebugInfo)
        {
            Throwable value = (Throwable) ((ErrorFieldDebugInfo) debugInfo).getValue();

            StringWriter stackTraceContent = new StringWriter();
            // Writes the full printed trace, including any causes that printStackTrace emits, into
            // memory so it can be shown as text.
            value.printStackTrace(new PrintWriter(stackTraceContent));

            // The trace text becomes the value of a single child named stackTrace with an empty
            // type.
            ObjectFieldDefinition stackTrace = ObjectFieldDefinitionFactory.createSimpleField(stackTraceContent.toString(),
                                                                                              "",
                                                                                              "stackTrace",
                                                                                              0,
                                                                                              new FieldPath(""));
            // The node's value is the exception message, which Throwable returns as null when none
            // was set.
            objectFieldDefinition = new ObjectFieldDefinition(debugInfo.getName(),
                                                              debugInfo.getType(),
                                                              value.getMessage(),
                                                              Arrays.asList(stackTrace),
                                                              new FieldPath(""));

        }
        else
        {
            // Every other kind of info passes its raw value, type and name straight to the
            // factory.
            objectFieldDefinition = ObjectFieldDefinitionFactory.createSimpleField(debugInfo.getValue(),
                                                                                   debugInfo.getType(),
                                                                                   debugInfo.getName(),
                                                                                   0,
                                                                                   new FieldPath(""));
        }
        return objectFieldDefinition;
    }
}
