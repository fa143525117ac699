/*
 * Writes a mapping tree into the supplied DOM Document as nested Context and Mapping elements.
 * visitBegin creates a Context element, attaches it under the element on top of the stack (or
 * under the Document when the stack is empty) and pushes it. visit adds a Mapping element under
 * the current top, and visitEnd pops. The DOM nesting therefore follows the order of the begin and
 * end calls, which must come in matching pairs. Each attribute is written only when its value is
 * non-null, except trim.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.aldetec.component.tree.reader.mappping.FieldMapping;
import org.aldetec.component.tree.reader.mappping.MappingContext;
import org.aldetec.component.tree.reader.mappping.MappingElement;
import org.aldetec.component.tree.reader.mappping.MappingVisitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingSerializingVisitor implements MappingVisitor {

	private Document document;

	/**
	 * Context elements that are still open, with the innermost on top; an empty stack marks the
	 * next context as the document element.
	 */
	private Stack<org.w3c.dom.Node> nodes = new Stack<org.w3c.dom.Node>();

	public MappingSerializingVisitor(Document document) {
		this.document = document;
	}

	@Override
	public void visitBegin(MappingContext context) {
		Element contextElement = document.createElement("Context");
		// With an empty stack the context becomes the Document's own element, and a DOM Document
		// accepts only one such element child.
		if (nodes.isEmpty())
			document.appendChild(contextElement);
		else
			nodes.peek().appendChild(contextElement);
		// Pushed before its attributes are set, so every later visit nests under this element
		// until the matching visitEnd.
		nodes.push(contextElement);

		if (context.getXPath() != null)
			contextElement.setAttribute("xpath", context.getXPath());

		if (context.getNamespaceBinding() != null
				&& !context.getNamespaceBinding().isEmpty())
			contextElement.setAttribute("namespacePaths",
					createNamespacePathsAttrValue(context));

		if (context.getOutputPort() != null)
			contextElement.setAttribute("outPort", context.getOutputPort()
					.toString());

		// Keys are joined with commas, so {"a","b"} becomes "a,b".
		if (context.getGeneratedKeys() != null)
			contextElement.setAttribute("generatedKey",
					join(context.getGeneratedKeys(), ","));

		if (context.getParentKeys() != null)
			contextElement.setAttribute("parentKey",
					join(context.getParentKeys(), ","));

		if (context.getSequenceField() != null)
			contextElement
					.setAttribute("sequenceField", context.getSequenceField());

		if (context.getSequenceId() != null)
			contextElement.setAttribute("sequenceId", context.getSequenceId());

	}

	@Override
	public void visitEnd(MappingContext context) {
		// Pops without comparing the context argument, so it relies on the calls being paired.
		nodes.pop();
	}

	@Override
	public void visit(FieldMapping mapping) {
		Element mappingElement = document.createElement("Mapping");
		// Needs an open context: with an empty stack, peek throws EmptyStackException.
		nodes.peek().appendChild(mappingElement);

		if (mapping.getXPath() != null)
			mappingElement.setAttribute("xpath", mapping.getXPath());

		if (mapping.getNamespaceBinding() != null
				&& !mapping.getNamespaceBinding().isEmpty())
			mappingElement.setAttribute("namespacePaths",
					createNamespacePathsAttrValue(mapping));

		if (mapping.getNodeName() != null)
			mappingElement.setAttribute("nodeName", mapping.getNodeName());

		if (mapping.getCloverField() != null)
			mappingElement
					.setAttribute("cloverField", mapping.getCloverField());

		// Always written, as "true" or "false".
		mappingElement.setAttribute("trim", String.valueOf(mapping.isTrim()));
	}

	/**
	 * Returns the bindings as a semicolon-separated list, with an empty key written as only the
	 * quoted value. For example, {""→u1, p→u2} gives "u1";p="u2", in the map's iteration order.
	 * Returns null for a null or empty map.
	 */
	private String createNamespacePathsAttrValue(MappingElement element) {
		Map<String, String> bindings = element.getNamespaceBinding();
		if (bindings == null || bindings.isEmpty())
			return null;

		StringBuilder attr = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> i = bindings.entrySet().iterator(); i
				.hasNext();) {
			Map.Entry<String, String> binding = i.next();
			if (binding.getKey().isEmpty()) {
				attr.append('"').append(binding.getValue()).append('"');
			} else {
				attr.append(binding.getKey());
				attr.append('=').append('"').append(binding.getValue())
						.append('"');
			}
			// Puts a separator only between entries, so there is no trailing ';'.
			if (i.hasNext())
				attr.append(';');

		}
		return attr.toString();
	}

	/**
	 * Puts the separator only between tokens, so an empty array gives "".
	 */
	private String join(String[] tokens, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			sb.append(tokens[i]);
			if (i < tokens.length - 1)
				sb.append(separator);
		}
		return sb.toString();
	}
}
