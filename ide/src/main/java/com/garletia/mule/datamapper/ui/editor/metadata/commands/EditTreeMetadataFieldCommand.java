/*
 * Applies an edit to one metadata field's name, type and format, and optionally its width, length
 * and scale, and reverses it on undo. Every prior value is read from the field in the constructor,
 * so the command must be built before the field changes. Execute and undo run the same steps in
 * mirror: set the type, format and label, rewrite the stored XPath when the mapping format
 * supports trees, then apply the size and decimal settings, and finally fire an edit event
 * carrying the values being replaced.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.event.EditMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditTreeMetadataFieldCommand extends Command {

    private final QName name;
    private final IMetadataType type;
    private final String format;
    private FieldMetadata fieldToEdit;
    private EventBus bus;
    private final QName oldName;
    private final IMetadataType oldType;
    private final String oldFormat;
    private final String oldLabel;
    private IMappingFormat mappingFormat;
    private String width = null;
    private String oldWidth = null;
    private String length = null;
    private String oldLength = null;
    private String scale = null;
    private String oldScale = null;

    public EditTreeMetadataFieldCommand(QName name, IMappingFormat mappingFormat, IMetadataType type, String format, String length, String scale, FieldMetadata fieldToEdit, EventBus bus) {
        this.name = name;
        this.mappingFormat = mappingFormat;
        this.length = length;
        this.oldLength = TreeMetadataUtils.getLength(fieldToEdit);
        this.scale = scale;
        this.oldScale = TreeMetadataUtils.getScale(fieldToEdit);
        this.type = type;
        this.format = format;
        this.fieldToEdit = fieldToEdit;
        this.bus = bus;
        XPath fieldXPath = TreeMetadataUtils.getFieldXPath(fieldToEdit);
        // A field without an XPath falls back to a name built from its label, so oldName is always
        // set once the constructor completes.
        this.oldName = fieldXPath != null ? fieldXPath.getName() : new QName(TreeMetadataUtils.getFieldLabel(fieldToEdit));
        this.oldType = MetadataFieldTypeFactory.createMetadataFieldType(fieldToEdit);
        this.oldFormat = TreeMetadataUtils.getFormat(fieldToEdit);
        this.oldLabel = TreeMetadataUtils.getFieldLabel(fieldToEdit);
    }

    /**
     * Width-aware variant; with the shorter constructor, width and oldWidth stay null, so execute
     * and undo leave the field size untouched.
     */
    public EditTreeMetadataFieldCommand(QName name, IMappingFormat mappingFormat, IMetadataType type, String format, String width,
            String length, String scale, FieldMetadata fieldToEdit, EventBus bus) {
        this(name, mappingFormat, type, format, length, scale, fieldToEdit, bus);
        this.width = width;
        // The current size is saved as text so that undo can restore it by wrapping it in a new
        // ExString.
        this.oldWidth = fieldToEdit.getSize().toString();
    }

    public void execute() {
        type.setTypeToField(fieldToEdit);
        TreeMetadataUtils.setFormat(fieldToEdit, format);
        String label = name.getLocalPart();
        // Prefixes the label only when the name has a non-blank prefix that is not already
        // present; for example, prefix "ns" with local part "item" gives "ns:item", while a local
        // part "ns:item" is kept as it is.
        if (!StringUtils.isBlank(name.getPrefix()) && !label.startsWith(name.getPrefix() + ":")) {
            label = name.getPrefix() + ":" + label;
        }
        fieldToEdit.setLabel(new ExString(label));
        // Only tree-capable formats keep an XPath in the "__sourcePath" property, so the path is
        // renamed and written back there; other formats keep just the label.
        boolean supportTreeFormat = this.mappingFormat.getFactory().createMappingFormatSupports()
                .supportTreeFormat();
        if (supportTreeFormat) {
            XPath metadataXPath = TreeMetadataUtils.getFieldXPath(fieldToEdit);
            metadataXPath.setName(name);
            metadataXPath.setPrefix(name.getPrefix());
            fieldToEdit.setPropertyValue("__sourcePath", metadataXPath.toExString());
        }
        if (this.width != null) {
            this.fieldToEdit.setSize(new ExString(this.width));
        }
        // Length and scale are written only when the new type is Decimal; for other types the
        // field keeps its earlier values.
        if (this.type == SimpleMetadataFieldType.Decimal) {
            TreeMetadataUtils.setLength(fieldToEdit, this.length);
            TreeMetadataUtils.setScale(fieldToEdit, this.scale);
        }
        // The event carries the type and local name the field had before this edit, so listeners
        // can tell what was replaced.
        bus.fireEvent(new EditMetadataFieldEvent(fieldToEdit, oldType, oldName.getLocalPart()));
    }

    public void undo() {
        oldType.setTypeToField(fieldToEdit);
        TreeMetadataUtils.setFormat(fieldToEdit, oldFormat);
        // Undo restores the label exactly as it was before the edit, prefix included.
        fieldToEdit.setLabel(new ExString(oldLabel));
        boolean supportTreeFormat = this.mappingFormat.getFactory().createMappingFormatSupports()
                .supportTreeFormat();
        if (supportTreeFormat) {
            XPath metadataXPath = TreeMetadataUtils.getFieldXPath(fieldToEdit);
            metadataXPath.setName(oldName);
            metadataXPath.setPrefix(oldName.getPrefix());
            fieldToEdit.setPropertyValue("__sourcePath", metadataXPath.toExString());
        }
        if (this.oldWidth != null) {
            this.fieldToEdit.setSize(new ExString(this.oldWidth));
        }
        // Decimal settings are restored only if the field was Decimal before, matching the values
        // the constructor saved.
        if (this.oldType == SimpleMetadataFieldType.Decimal) {
            TreeMetadataUtils.setLength(fieldToEdit, this.oldLength);
            TreeMetadataUtils.setScale(fieldToEdit, this.oldScale);
        }
        // Mirrors execute: the event reports the type and name being undone as the previous ones.
        bus.fireEvent(new EditMetadataFieldEvent(fieldToEdit, type, name.getLocalPart()));

    }
}
