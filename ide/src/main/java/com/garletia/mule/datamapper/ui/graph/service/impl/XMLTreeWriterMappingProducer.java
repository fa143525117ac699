/*
 * Produces XML-flavoured mappings by overriding three hooks of the base producer. Each metadata
 * node becomes one named object node with no collection wrapper, optionally tagged with an
 * xsi:type attribute. Text fields may become CDATA sections, and field containers are always
 * object nodes whatever their cardinality.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.mule.tooling.core.runtime.server.ServerDefinition;

public class XMLTreeWriterMappingProducer extends TreeWriterMappingProducer {

	@Override
	protected ContainerNode createMetadataContainer(Node<GraphMetadata> node, ContainerNode parentContainer, String name) {
		ObjectNode container = new ObjectNode(parentContainer);
		container.setProperty(MappingProperty.NAME, name);
		setupParentKeyReferenceIfNeeded(container, node, node.getValue());
		
		// The xsi prefix is declared on this container unless it is already available from above.
		if (TreeMetadataUtils.isUseXSIType(node.getValue())) {
			QName schemaType = TreeMetadataUtils.getXSIType(node.getValue());
			QName xsiType = new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi");
			addNamespacePrefixToNodeIfNotAlreadyDeclared(xsiType, container);
			Map<String, String> namesSpacesDeclared = TreeMetadataUtils.getNamesSpacesDeclared(Arrays.asList(node.getValue()));
			
			
			String localPart = schemaType.getLocalPart();
			String value = localPart;
			// A type with no namespace is written as its bare local part.
			if (!StringUtils.isEmpty(schemaType.getNamespaceURI())) {
				// Reuses the prefix already declared for the type's namespace; otherwise a prefix
				// "loctype" plus 0..99 is declared here, for example "loctype42:Foo".
				if (namesSpacesDeclared.containsKey(schemaType.getNamespaceURI())) {
					value =namesSpacesDeclared.get(schemaType.getNamespaceURI()) + ":" + localPart;
				} else {
					Random randomeNumber = new Random();
					String prefix = "loctype" + randomeNumber.nextInt(100);
					addNamespacePrefixToNodeIfNotAlreadyDeclared(new QName(schemaType.getNamespaceURI(), localPart, prefix), container);
					value = prefix + ":" + localPart;
				}
			}
			
			// Inserted at index 0 with the qualified name "xsi:type".
			container.addAttribute(0, xsiType.getPrefix() + ":" + xsiType.getLocalPart(), value);
		}
		return container;
	}

	@Override
	protected AbstractNode createTextNode(ContainerNode parentElement, FieldMetadata field) {
		ServerDefinition serverDefinition = getServerDefinition();
		// CDATA is used only when the server version compares at least equal to 3.5 and the field
		// is flagged for CDATA.
		boolean isServer35OrBigger = serverDefinition.compareVersionTo("3.5") >= 0;
		if (isServer35OrBigger && TreeMetadataUtils.isUseCData(field)) {
			return new CDataSection(parentElement);
		}
		return super.createTextNode(parentElement, field);
	}
	
	@Override
	protected ContainerNode createContainerNodeForField(FieldMetadata field, ContainerNode parentElement) {
		// Cardinality is ignored here, so LIST fields do not get a collection node.
		return new ObjectNode(parentElement);
	}
}
