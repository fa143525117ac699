package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddTreeGraphMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Create the Tree Metadata elements
 * 
 *
 */
public class TreeMetadataElementGenerator {

	/**
	 * Generate a new Tree Metadata
	 * 
	 * @param element to handle
	 * @param metadata that can be used as parent
	 * @param parentXPath that can be used to add new children
	 * @param factory
	 * @param metadataAccessor
	 * @param bus
	 * @return the compound command with the objects to be created in the Metadata Tree
	 */
	public CompoundCommand generateAddMetadataCommand(TreeMetadataElement element,GraphMetadata metadata, XPath parentXPath,ITreeMetadataFactory factory, IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus) {
		// Every add produced for this element and its descendants is collected here so they run
		// and undo as one unit.
		CompoundCommand command = new CompoundCommand();
		IMetadataType type = element.getType();
		QName qname = element.getQname();
		// Leaves become fields; element types only extend the XPath; anything else gets its own
		// graph metadata.
		if(element.isField()){
			handleField(element, metadata, parentXPath, bus, command, type, qname);
		} else {
			if(type instanceof ElementMetadataType ){
				handleElementMetadata(command, element, qname, metadata,parentXPath, factory, metadataAccessor, bus);
			} else {
				handleCollection(element, metadata, parentXPath, factory,metadataAccessor, bus, command, qname);
			}
		}
		return command;
	}

	/**
	 * Handle all the node children as nodes of the metadata model 
	 * 
	 * @param element
	 * @param metadata
	 * @param parentXPath
	 * @param factory
	 * @param metadataAccessor
	 * @param bus
	 * @param command
	 * @param qname
	 */
	protected void handleCollection(TreeMetadataElement element,
			GraphMetadata metadata, XPath parentXPath,
			ITreeMetadataFactory factory,
			IMetadataAccessor<IMappingFormatProperties> metadataAccessor,
			EventBus bus, CompoundCommand command, QName qname) {
		AddTreeGraphMetadataCommand newGraphMetadata = new AddTreeGraphMetadataCommand(qname, metadata, parentXPath,factory,metadataAccessor, bus);
		command.add(newGraphMetadata);
		// The new metadata is taken before the command runs so children can be queued against it
		// at once.
		GraphMetadata newMetadata = newGraphMetadata.getNewMetadata();
		// Children of a collection are placed under the new metadata's own XPath, not the
		// parent's.
		addChildren(element, command, newMetadata,TreeMetadataUtils.getMetadataXPath(newMetadata), factory, metadataAccessor, bus);
	}

	/**
	 * Add the field to be created int the Metadata Tree
	 * 
	 * @param element
	 * @param metadata
	 * @param parentXPath
	 * @param bus
	 * @param command
	 * @param type
	 * @param qname
	 */
	protected void handleField(TreeMetadataElement element,
			GraphMetadata metadata, XPath parentXPath, EventBus bus,
			CompoundCommand command, IMetadataType type, QName qname) {
		// The label shown is the unescaped local part of the name.
		command.add(new AddTreeMetadataFieldCommand(qname,false,element.getFormat(), type, metadata, parentXPath, getLabel(qname),bus));
	}

	/**
	 * @param qname
	 * @return the unescaped local part of the qualified name
	 */
	protected String getLabel(QName qname) {
		return QNameUtils.unEscapeName(qname.getLocalPart());
	}

	/**
	 * Add the children elements to be created int the Metadata Tree
	 * 
	 * @param command
	 * @param element
	 * @param qname
	 * @param metadata
	 * @param parentXPath
	 * @param factory
	 * @param metadataAccessor
	 * @param bus
	 */
	protected void handleElementMetadata(CompoundCommand command,
			TreeMetadataElement element, QName qname,
			GraphMetadata metadata, XPath parentXPath,
			ITreeMetadataFactory factory,
			IMetadataAccessor<IMappingFormatProperties> metadataAccessor,
			EventBus bus) {
		// Element types create no metadata of their own; children stay in the same metadata one
		// XPath step deeper.
		XPath elementXPath = new XPath(parentXPath,qname,qname.getPrefix());
		addChildren(element, command, metadata,elementXPath, factory, metadataAccessor, bus);
	}

	/**
	 * Add the received element childrens to create it on the metadata tree 
	 * 
	 * @param element
	 * @param command
	 * @param metadata
	 * @param parentXPath
	 * @param factory
	 * @param metadataAccessor
	 * @param bus
	 */
	protected void addChildren(TreeMetadataElement element, CompoundCommand command, GraphMetadata metadata,
			XPath parentXPath,
			ITreeMetadataFactory factory, IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus) {
		for (TreeMetadataElement childElement: element.getChildren()) {
			// Recursion per child; the child's commands nest as a compound inside this one,
			// keeping tree order.
			Command generateAddMetadataCommand = generateAddMetadataCommand(childElement, metadata,parentXPath,factory,metadataAccessor,bus);
			command.add(generateAddMetadataCommand);
		}
	}
}
