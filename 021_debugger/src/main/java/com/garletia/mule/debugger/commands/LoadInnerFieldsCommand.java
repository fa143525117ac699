/*
 * Resolves one node of an object tree that the client is expanding and returns its field
 * definition. execute first finds a root object. For ordinary paths it evaluates the root
 * expression against the current debugging context. For the two synthetic root markers it instead
 * resolves the processor parameter named by the first path element and drops that element from the
 * path. loadInnerFieldsFrom then walks the remaining elements from that root and builds the
 * definition plus an accessor string. Any exception inside the try block is logged and returned as
 * a ScriptExceptionResponse.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.FieldNode;
import com.garletia.mule.debugger.response.FieldPath;
import com.garletia.mule.debugger.response.FieldPathAccessor;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.LoadInnerFieldsResponse;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.response.ScriptExceptionResponse;
import com.garletia.mule.debugger.server.MuleMessageInfoBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.metadata.TypedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that loads the fields for a given {@link FieldPath} into the current debugged context
 */
public class LoadInnerFieldsCommand extends AbstractCommand {

	private FieldPath fieldPath;
	private static transient Logger logger = LoggerFactory.getLogger(LoadInnerFieldsCommand.class);

	/**
	 * Creates a new command
	 * @param fieldPath the fieldPath of the object to be loaded
	 */
	public LoadInnerFieldsCommand(FieldPath fieldPath) {
		this.fieldPath = fieldPath;
	}

	@Override
	public IDebuggerServerEvent execute() {
		// Read before the try block, so an exception here reaches the caller instead of becoming a
		// ScriptExceptionResponse.
		MuleDebuggingContext debuggingMessage = getMuleDebuggingMessage();
		String script = fieldPath.getRootExpression();
		try {
			logger.debug("Load Inner Fields From: " + fieldPath);
			Object rootElement;
			List<FieldNode> orderedPathElements;
			Charset charset;
			// Example: a root of payload is evaluated as an expression and the whole path is kept.
			// A root of SYNTHETIC_OPERATION_ROOT means the first path element is a parameter name
			// instead.
			if (!"SYNTHETIC_OPERATION_ROOT".equals(script) && !"SYNTHETIC_OPERATION_ERROR_ROOT".equals(script)) {

				TypedValue rootElementTyped = debuggingMessage.evaluateExpression(script);
				rootElement = rootElementTyped.getValue();
				orderedPathElements = fieldPath.getOrderedPathElements();
				// The charset comes from the evaluated value's data type; the synthetic branch
				// uses the context's charset instead.
				charset = MuleMessageInfoBuilder.calculateCharset(rootElementTyped.getDataType());


			} else {

				// The first path element names the processor parameter to resolve
				FieldNode fieldNode = fieldPath.getOrderedPathElements().get(0);

				ProcessorParameterValue processorParameterValue =
					(ProcessorParameterValue) debuggingMessage.getParameters().get(fieldNode.getName());
				Object resolvedParameterValue;
				try {
					resolvedParameterValue = processorParameterValue.resolveValue();
				} catch (MuleRuntimeException exception) {
					// A parameter that fails to resolve is not treated as an error here. The
					// exception itself becomes the root, so its fields can be browsed like any
					// other value.
					resolvedParameterValue = exception;
				}
				rootElement = resolvedParameterValue;
				// Copied before removing the parameter-name element, so the list returned by
				// fieldPath is left unmodified.
				orderedPathElements = new ArrayList<>(fieldPath.getOrderedPathElements());
				orderedPathElements.remove(0);
				charset = debuggingMessage.getCharset();
			}
			return loadInnerFieldsFrom(rootElement, orderedPathElements, charset, script);

		} catch (Exception e) {
			logger.warn("Error while evaluating path" + this.fieldPath, e);
			return new ScriptExceptionResponse(new RemoteDebugException(e.getMessage(), e));
		}
	}

	private IDebuggerServerEvent loadInnerFieldsFrom(Object rootElement, List<FieldNode> orderedPathElements,
				Charset rootElementCharset, String rootElementScript)
			throws IllegalAccessException {
		Object result;
		// Each FieldPathAccessor call gets a fresh iterator, so both walk the path from its first
		// element.
		result = FieldPathAccessor.get(orderedPathElements.iterator(), rootElement);

		String dwAccessor = FieldPathAccessor.getDWAccessor(orderedPathElements.iterator(), rootElement, rootElementScript);
		String rootExpression = fieldPath.getRootExpression();
		// Labelled with the original root expression, which for synthetic paths is the marker
		// string, not the parameter name.
		ObjectFieldDefinition fieldDefinition =
				ObjectFieldDefinitionFactory.createFromObject(result, rootExpression, fieldPath, rootElementCharset, dwAccessor);
		return new LoadInnerFieldsResponse(fieldDefinition);
	}

}
