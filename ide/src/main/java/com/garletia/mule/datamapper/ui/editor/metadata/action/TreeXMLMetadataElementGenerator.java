/*
 * Builds GEF commands that add tree metadata fields for XML and collects them in a
 * CompoundCommand, so they execute and undo as one unit. It overrides three methods of
 * TreeMetadataElementGenerator. Childless elements get an extra text() String field before the
 * inherited element handling runs. Fields become AddTreeMetadataFieldCommand entries that carry
 * the element's format. Labels use only the QName local part.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.CompoundCommand;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Class for generating {@link CompoundCommand} from {@link TreeMetadataElement}.
 * 
 */
public class TreeXMLMetadataElementGenerator extends TreeMetadataElementGenerator {

    @Override
    protected void handleElementMetadata(CompoundCommand command, TreeMetadataElement element, QName qname,
            GraphMetadata metadata, XPath parentXPath, ITreeMetadataFactory factory,
            IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus) {
        // The text() field is placed under the parent XPath extended by this element's name, so it
        // belongs to the element itself; getLabel gives it the label text().
        if (!element.hasChildren()) {
            //elements without children always get a text() field
            command.add(new AddTreeMetadataFieldCommand(new QName("text()"), false, null,
            		SimpleMetadataFieldType.String, metadata, new XPath(parentXPath, qname, qname.getPrefix()),
                    getLabel(qname), bus));
        }
        super.handleElementMetadata(command, element, qname, metadata, parentXPath, factory, metadataAccessor, bus);
    }

    @Override
    protected void handleField(TreeMetadataElement element, GraphMetadata metadata, XPath parentXPath, EventBus bus,
            CompoundCommand command, IMetadataType type, QName qname) {
        command.add(new AddTreeMetadataFieldCommand(qname, true, element.getFormat(), type, metadata, parentXPath,
                getLabel(qname), bus));
    }

    @Override
    protected String getLabel(QName qname) {
        // The prefix is dropped: a QName with prefix ns and local part price is labeled price.
        return qname.getLocalPart();
    }
}
