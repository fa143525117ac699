/*
 * Chooses, for the format given at construction, which JFace Action the metadata editor gets to
 * add a field, edit a field, remove fields or remove a whole metadata. Each method runs a visitor
 * over the format and stores the action built by the matching callback in a one-element array,
 * passing on the EventBus and GEF CommandStack it was given. A null result means the format offers
 * no such action, so callers must test for null. Xls yields null from all four methods, and Bean
 * from all but the edit method.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddFixedWidthMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddFlatMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddXMLTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.EditTreeFixedWidthMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.EditTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.EditTreeXMLMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.RemoveTreeGraphMetadataAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.RemoveTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * This class is responsible for creating {@link Action}s.
 * 
 */
class MetadataEditorActionFactory implements IMetadataEditorActionFactory {

    /**
     * Every factory method dispatches on this format; it is set once in the constructor.
     */
    private MappingFormat format;

    public MetadataEditorActionFactory(MappingFormat format) {
        super();
        this.format = format;
    }

    /**
     * XML gets its own tree action, and Map and JSON share the generic tree action, which also
     * takes the format. CSV gets a flat action without parentXPath. Fixed width gets an action
     * built only from bus, stack, format and metadata, so isInput, parentXPath and flow go unused
     * for it. Xls and Bean return null.
     */
    public Action createAddFieldAction(final EventBus bus, final CommandStack stack, final boolean isInput,
            final XPath parentXPath, final GraphMetadata metadata, final IDataMapperFlow flow) {
        final Action[] result = new Action[1];
        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                // This is the same value the array starts with; Xls has no add action.
                result[0] = null;
            }


            public void visitXML(MappingFormat format) {
                // Unlike the Map and JSON action, the XML add action takes no format argument.
                result[0] = new AddXMLTreeMetadataFieldAction(bus, stack, parentXPath, isInput, metadata, flow);
            }


            public void visitMap(MappingFormat format) {
                result[0] = new AddTreeMetadataFieldAction(bus, stack, parentXPath, isInput, format, metadata, flow);
            }


            public void visitJSON(MappingFormat format) {
                result[0] = new AddTreeMetadataFieldAction(bus, stack, parentXPath, isInput, format, metadata, flow);
            }


            public void visitCSV(MappingFormat format) {
                result[0] = new AddFlatMetadataFieldAction(bus, stack, isInput, format, metadata, flow);
            }


            public void visitBean(MappingFormat format) {
                result[0] = null;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = new AddFixedWidthMetadataFieldAction(bus, stack, format, metadata);
            }

        });
        return result[0];
    }


    /**
     * Every format except Xls and Bean gets the same RemoveTreeGraphMetadataAction, CSV and fixed
     * width included; Xls and Bean return null.
     */
    public Action createRemoveMetadataAction(final EventBus bus, final CommandStack stack,
            final GraphMetadata metadata, final IDataMapperFlow flow, final boolean input) {
        final Action[] result = new Action[1];

        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = null;
            }


            public void visitXML(MappingFormat format) {
                result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }


            public void visitMap(MappingFormat format) {
                result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }


            public void visitJSON(MappingFormat format) {
                result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }


            public void visitCSV(MappingFormat format) {
                result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }


            public void visitBean(MappingFormat format) {
                result[0] = null;
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }
        });
        return result[0];
    }


    /**
     * Only Xls returns null here. XML and fixed width get edit actions of their own that take no
     * format, while Map, JSON, CSV and Bean share the generic edit action. Bean is therefore the
     * one format whose fields can be edited although this factory gives it no add or remove
     * action.
     */
    public Action createEditFieldAction(final EventBus bus, final CommandStack stack, final FieldMetadata field) {
        final Action[] result = new Action[1];

        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = null;
            }


            public void visitXML(MappingFormat format) {
                result[0] = new EditTreeXMLMetadataFieldAction(bus, stack, field);
            }


            public void visitMap(MappingFormat format) {
                result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);
            }


            public void visitJSON(MappingFormat format) {
                result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);
            }


            public void visitCSV(MappingFormat format) {
                result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);
            }


            public void visitBean(MappingFormat format) {
                result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);
            }


            public void visitFixedWidth(MappingFormat format) {
                result[0] = new EditTreeFixedWidthMetadataFieldAction(bus, stack, field);
            }


        });

        // The result is null only for Xls.
        return result[0];
    }


    /**
     * Every format except Xls and Bean gets a RemoveTreeMetadataFieldAction built the same way,
     * with the last constructor argument fixed to true whatever the format.
     */
    public Action createRemoveFieldAction(final EventBus bus, final CommandStack stack,
            final List<FieldMetadata> fieldsToRemove, final IDataMapperFlow flow,
            final IMetadataAssociation iMetadataAssociation) {
        final Action[] result = new Action[1];

        format.visit(new IMappingFormatVisitor() {

            public void visitXls(MappingFormat format) {
                result[0] = null;
            }


            public void visitXML(MappingFormat format) {
                RemoveTreeMetadataFieldAction removeTreeMetadataFieldAction = new RemoveTreeMetadataFieldAction(bus,
                        stack, fieldsToRemove, true);
                // The constructor call here does not pass the association, so it is set right
                // after construction and before the action is returned; each branch below repeats
                // the same two steps.
                removeTreeMetadataFieldAction.setCurrentMapping(iMetadataAssociation);
                result[0] = removeTreeMetadataFieldAction;
            }


            public void visitMap(MappingFormat format) {
                RemoveTreeMetadataFieldAction removeTreeMetadataFieldAction = new RemoveTreeMetadataFieldAction(bus,
                        stack, fieldsToRemove, true);
                removeTreeMetadataFieldAction.setCurrentMapping(iMetadataAssociation);
                result[0] = removeTreeMetadataFieldAction;
            }


            public void visitJSON(MappingFormat format) {
                RemoveTreeMetadataFieldAction removeTreeMetadataFieldAction = new RemoveTreeMetadataFieldAction(bus,
                        stack, fieldsToRemove, true);
                removeTreeMetadataFieldAction.setCurrentMapping(iMetadataAssociation);
                result[0] = removeTreeMetadataFieldAction;
            }


            public void visitCSV(MappingFormat format) {
                RemoveTreeMetadataFieldAction removeTreeMetadataFieldAction = new RemoveTreeMetadataFieldAction(bus,
                        stack, fieldsToRemove, true);
                removeTreeMetadataFieldAction.setCurrentMapping(iMetadataAssociation);
                result[0] = removeTreeMetadataFieldAction;
            }


            public void visitBean(MappingFormat format) {
                result[0] = null;
            }


            public void visitFixedWidth(MappingFormat format) {
                RemoveTreeMetadataFieldAction removeTreeMetadataFieldAction = new RemoveTreeMetadataFieldAction(bus,
                        stack, fieldsToRemove, true);
                removeTreeMetadataFieldAction.setCurrentMapping(iMetadataAssociation);
                result[0] = removeTreeMetadataFieldAction;
            }


        });
        // The result is null for Xls and Bean; otherwise it is an action already carrying
        // iMetadataAssociation.
        return result[0];
    }
}
