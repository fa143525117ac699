/*
 * Undoable command that adds a field for an element or attribute to a tree graph's metadata. The
 * constructor creates the field under the graph's first field and labels it with the
 * prefix-qualified label. It also sets the field's type and format, and records a source path
 * built from the parent path, the name and the attribute flag. The field's name is assigned only
 * in execute. execute and undo attach or detach the field and fire events on a bus that must not
 * be null.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddTreeMetadataFieldCommand extends Command
{

    private GraphMetadata metadata;

    private FieldMetadata newField;

    private EventBus bus;

    private String elementName;

    public AddTreeMetadataFieldCommand(QName name, boolean attribute, String format, IMetadataType type,
            GraphMetadata metadata, XPath parentXPath, String label, EventBus bus)
    {
        this.metadata = metadata;
        this.bus = bus;
        // The graph must have at least one field; with none, get(0) throws
        // IndexOutOfBoundsException.
        FieldMetadata toplevelRecord = (FieldMetadata) metadata.getFields().get(0);
        this.newField = new FieldMetadata(metadata, toplevelRecord);
        elementName = label;
        // For example, prefix "ns" and label "item" give the label "ns:item"; a blank prefix
        // leaves the label unchanged.
        if (!StringUtils.isBlank(name.getPrefix()))
        {
            elementName = name.getPrefix() + ":" + elementName;
        }
        newField.setLabel(new ExString(elementName));

        type.setTypeToField(newField);
        TreeMetadataUtils.setFormat(newField, format);

        // The attribute flag is part of the path, so an attribute and an element with the same
        // name get different source paths.
        final XPath metadataXPath = new XPath(parentXPath, name, name.getPrefix(), attribute);
        newField.setPropertyValue("__sourcePath", new ExString(metadataXPath.toString()));
    }

    public FieldMetadata getNewField()
    {
        return newField;
    }

    public void execute()
    {
        final String normalizeName = StringUtils.normalizeName(elementName);
        // The name is derived from the graph's fields as they are at execution time; because GEF
        // redo calls execute, it is recomputed on every redo.
        newField.setName(new ExString(TreeMetadataUtils.createFieldName(normalizeName, metadata)));
        if (newField.getParentField() != null)
        {
            newField.getParentField().getChildFields().add(newField);
        }
        else
        {
            metadata.getFields().add(newField);
        }
        bus.fireEvent(new AddMetadataFieldEvent(getNewField()));
    }

    public void undo()
    {
        if (newField.getParentField() != null)
        {
            newField.getParentField().getChildFields().remove(newField);
        }
        else
        {
            metadata.getFields().remove(newField);
        }
        bus.fireEvent(new RemoveMetadataFieldEvent(getNewField()));
    }

}
