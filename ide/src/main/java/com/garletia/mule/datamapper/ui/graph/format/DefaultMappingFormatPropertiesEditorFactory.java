/*
 * Builds and opens the properties editor for an accessor's format, with one method for the input
 * side and one for the output side of a mapping. Each method reads the format from the accessor,
 * lets a visitor choose the concrete editor class, casts the result to the accessor's property
 * type and calls open with the accessor before handing it back, so callers receive an editor
 * already bound to its data.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.garletia.mule.datamapper.ui.editor.properties.AbstractPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.BeanInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.BeanOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.CSVInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.CSVOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.FixedWidthInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.FixedWidthOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.JSONInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.JSONOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.MapInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.MapOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.XMLInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.XMLOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.XlsInputPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.XlsOutputPropertiesEditor;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Package-private and stateless, so a caller in this package can create a throwaway instance per
 * request, as DefaultMappingFormatFactory does.
 */
class DefaultMappingFormatPropertiesEditorFactory {

    /**
     * Passed as the second constructor argument of every editor built in both methods.
     */
    private static final int PROPERTIES_EDITOR = 0;

    /**
     * The format comes from the accessor rather than from any factory field, so the editor class
     * follows the properties it will open.
     */
    public <T extends IMappingFormatProperties> AbstractPropertiesEditor<?> createInputPropertiesEditor(
            IMetadataAccessor<T> accessor, final Composite parent, final CommandStack stack, final IDataMapperFlow flow,
            final EventBus bus) {
        final AbstractPropertiesEditor<?>[] result = new AbstractPropertiesEditor<?>[1];
        // The cast assumes the accessor reports a MappingFormat; any other IMappingFormat
        // implementation throws ClassCastException here.
        IMappingFormat format = accessor.getFormat();
        ((MappingFormat) format).visit(new IMappingFormatVisitor() {

            @Override
            public void visitJSON(MappingFormat format) {
                result[0] = new JSONInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitXML(MappingFormat format) {
                result[0] = new XMLInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitCSV(MappingFormat format) {
                result[0] = new CSVInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitBean(MappingFormat format) {
                // Bean's input editor takes stack before flow and bus, unlike the flow, bus, stack
                // order used by the other input editors.
                result[0] = new BeanInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, stack, flow, bus);
            }

            @Override
            public void visitMap(MappingFormat format) {
                result[0] = new MapInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitXls(MappingFormat format) {
                result[0] = new XlsInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {
                result[0] = new FixedWidthInputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

        });

        // Unchecked cast: with erasure nothing is checked at run time, and it only lets open
        // accept the IMetadataAccessor<T>. If no visitor callback assigned an editor, result[0] is
        // null and the open call below throws NullPointerException.
        AbstractPropertiesEditor<T> abstractPropertiesEditor = (AbstractPropertiesEditor<T>) result[0];
        // Opening happens before returning, so the caller receives an editor already opened on
        // this accessor.
        abstractPropertiesEditor.open(accessor);

        return abstractPropertiesEditor;
    }

    /**
     * Mirror of createInputPropertiesEditor using the output editor classes; the same
     * MappingFormat cast and null rules apply.
     */
    public <T extends IMappingFormatProperties> AbstractPropertiesEditor<?> createOutputPropertiesEditor(
            IMetadataAccessor<T> accessor, final Composite parent, final CommandStack stack, final IDataMapperFlow flow,
            final EventBus bus) {

        final AbstractPropertiesEditor<?>[] result = new AbstractPropertiesEditor<?>[1];
        IMappingFormat format = accessor.getFormat();
        ((MappingFormat) format).visit(new IMappingFormatVisitor() {

            @Override
            public void visitJSON(MappingFormat format) {
                result[0] = new JSONOutputPropertiesEditor(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitXML(MappingFormat format) {
                result[0] = new XMLOutputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitCSV(MappingFormat format) {
                result[0] = new CSVOutputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitBean(MappingFormat format) {
                // Bean's output editor takes flow, stack, bus, an order different both from the
                // other output editors and from Bean's input editor above.
                result[0] = new BeanOutputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, stack, bus);
            }

            @Override
            public void visitMap(MappingFormat format) {
                result[0] = new MapOutputPropertiesEditor(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitXls(MappingFormat format) {
                result[0] = new XlsOutputPropertiesEditor<>(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {
                result[0] =
                        new FixedWidthOutputPropertiesEditor(parent, PROPERTIES_EDITOR, flow, bus, stack);
            }

        });
        // As on the input side, the cast is unchecked and open is called on the accessor before
        // the editor is returned.
        AbstractPropertiesEditor<T> abstractPropertiesEditor = (AbstractPropertiesEditor<T>) result[0];
        abstractPropertiesEditor.open(accessor);
        return abstractPropertiesEditor;
    }

}
