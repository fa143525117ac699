/*
 * Turns a data mapper flow into arrow data for drawing mappings between the input and output
 * trees. getData walks every mapping of the flow and adds one arrow from its input graph to its
 * output graph. When assignments are shown, it also adds arrows to each output field from each
 * source the script analyzer reports: input fields, rules of the selected mapping, input arguments
 * and lookup table fields. Output arguments get field and rule arrows from every mapping whenever
 * mappings are shown. The selected mapping is tracked through the association selection callbacks,
 * and all of its arrows get a z index of 100, against 0 for the rest.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.LookupUsage;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.widget.DefaultArrowData;
import com.garletia.mule.datamapper.ui.widget.IArrowContentProvider;
import com.garletia.mule.datamapper.ui.widget.IArrowData;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The arrow content provider depends on the model and the selected mapping.
 * 
 * 
 */
public class MappingArrowContentProvider implements IArrowContentProvider, IAssociationSelectionListener {

    /**
     * Gates all arrows: when false, getData returns an empty list whatever showAssignments says.
     */
    private boolean showMappings;
    /**
     * Gates only the per-field arrows to output fields; output argument arrows are added
     * regardless.
     */
    private boolean showAssignments;

    /**
     * Selected association or null; it sets the z index and decides whether unresolved source ids
     * are matched against rules.
     */
    private IMetadataAssociation currentMapping;

    /**
     * Both flags are fixed at construction and nothing here changes them later.
     */
    public MappingArrowContentProvider(boolean showMappings, boolean showAssignments) {
        this.showMappings = showMappings;
        this.showAssignments = showAssignments;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.garletia.mule.datamapper.ui.widget.IArrowContentProvider#getData(java.lang.Object
     * )
     */
    @Override
    public List<IArrowData> getData(Object input) {

        // The input must be the flow itself; any other object fails this cast.
        IDataMapperFlow flow = (IDataMapperFlow) input;
        List<IMetadataAssociation> mappings = flow.getMappings();

        List<IArrowData> arrows = new ArrayList<IArrowData>();

        if (showMappings) {
            for (IMetadataAssociation mapping : mappings) {

                // Example: with mappings A and B and A selected, every arrow built for A carries
                // 100 and every arrow built for B carries 0.
                int z_index = mapping.equals(currentMapping) ? 100 : 0;
                // The mapping arrow links simple nodes built for the whole input and output graph
                // metadata.
                arrows.add(new DefaultArrowData(mapping,
                    MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForMetadata(mapping.getInput()), MetadataTreeNodeBuilder
                        .createSimpleMetadataTreeNodeForMetadata(mapping.getOutput()),
                    z_index));

                if (mapping != null && showAssignments) {
                    // Each output field is checked against the script analyzer for the input field
                    // ids, argument names and lookup usages assigned to it.
                    List<FieldMetadata> outputFields = TreeMetadataUtils.getFields(mapping.getOutput());

                    for (FieldMetadata targetField : outputFields) {

                        List<String> usedFieldsFor = mapping.getScriptAnalyzer().getAssignedFieldsTo(targetField);

                        for (String sourceFieldId : usedFieldsFor) {

                            // An id found in the mapping's input metadata gives a field arrow that
                            // also carries the mapping.
                            FieldMetadata sourceField = TreeMetadataUtils.getField(mapping.getInput(), sourceFieldId);
                            if (sourceField != null) {
                                arrows.add(new DefaultArrowData(new FieldAssignment(sourceField, targetField, mapping),
                                    MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForField(sourceField),
                                    MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForField(targetField), z_index));
                            } else {
                                // Ids not found as fields are tried as rule names, but only for
                                // the selected mapping; every rule with that exact name gets an
                                // arrow, and an id matching nothing is dropped.
                                if (mapping.equals(currentMapping)) {
                                    List<IMetadataRule> rules = currentMapping.getRules();
                                    for (IMetadataRule rule : rules) {
                                        if (rule.getName().equals(sourceFieldId)) {
                                            arrows.add(new DefaultArrowData(new RuleAssignment(rule, targetField),
                                                new MetadataTreeNode(rule), MetadataTreeNodeBuilder
                                                    .createSimpleMetadataTreeNodeForField(targetField), z_index));
                                        }
                                    }
                                }
                            }
                        }

                        List<String> usedArguments = mapping.getScriptAnalyzer().getAssignedArgumentsTo(targetField);

                        for (String argumentName : usedArguments) {
                            // A new InputArgument is built from the name alone for each use, so
                            // the arrow sources are not the flow's own argument objects.
                            InputArgument sourceArg = new InputArgument(argumentName, "");
                            arrows.add(new DefaultArrowData(new InputArgumentAssignment(sourceArg, targetField),
                                new MetadataTreeNode(sourceArg), MetadataTreeNodeBuilder
                                    .createSimpleMetadataTreeNodeForField(targetField), z_index));
                        }

                        List<LookupUsage> usedLookupsFor = mapping.getScriptAnalyzer().getAssignedLookupsTo(targetField);

                        for (LookupUsage lookupUsage : usedLookupsFor) {
                            // Each usage is matched by name against every lookup table of the
                            // flow; a usage naming no table adds nothing, and each table with that
                            // name adds its own arrow.
                            List<ILookupTable> lookupTables = flow.getLookupTables();
                            for (ILookupTable lookupTable : lookupTables) {
                                if (lookupTable.getName().equals(lookupUsage.getLookupId())) {
                                    // The field is resolved inside the table's metadata by the
                                    // usage's field id, then wrapped together with its table as
                                    // the arrow's source.
                                    FieldMetadata field =
                                        TreeMetadataUtils.getField(lookupTable.getMetadata(), lookupUsage.getFieldId());

                                    LookupTableFieldDecorator lookupTableFieldDecorator =
                                        new LookupTableFieldDecorator(field, false, lookupTable);
                                    arrows.add(new DefaultArrowData(new LookupTableAssignment(
                                        lookupTableFieldDecorator, targetField),
                                        new MetadataTreeNode(lookupTableFieldDecorator),
                                        MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForField(targetField),
                                        z_index));
                                }

                            }
                        }

                    }
                }

                // take care of output arguments
                List<OutputArgument> arguments = flow.getOutputArgumentAccessor().getArguments();

                // Output arguments come from the flow, not from the mapping, so each one is
                // checked against every mapping's script and can get arrows from several mappings.
                // The same field-then-rule lookup used for output fields applies here.
                for (OutputArgument outputArgument : arguments) {
                    List<String> usedFieldsFor = mapping.getScriptAnalyzer().getAssignedFieldsTo(outputArgument);

                    for (String sourceFieldId : usedFieldsFor) {

                        FieldMetadata sourceField = TreeMetadataUtils.getField(mapping.getInput(), sourceFieldId);
                        if (sourceField != null) {
                            arrows.add(new DefaultArrowData(new FieldAssignment(sourceField, outputArgument, mapping),
                                MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForField(sourceField),
                                new MetadataTreeNode(outputArgument), z_index));
                        } else {
                            if (mapping.equals(currentMapping)) {
                                List<IMetadataRule> rules = currentMapping.getRules();
                                for (IMetadataRule rule : rules) {
                                    if (rule.getName().equals(sourceFieldId)) {
                                        arrows.add(new DefaultArrowData(new RuleAssignment(rule, outputArgument),
                                            new MetadataTreeNode(rule), new MetadataTreeNode(outputArgument), z_index));
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // A new list is built on each call.
        return arrows;

    }

    /*
     * (non-Javadoc)
     * @see
     * com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener
     * #onAssociationSelected(com.garletia.mule.datamapper.ui.graph.IMetadataAssociation
     * )
     */
    @Override
    public void onAssociationSelected(IMetadataAssociation mapping) {
        // Only stores the selection; the arrows change at the next getData call.
        this.currentMapping = mapping;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener
     * #onAssociationUnselected
     * (com.garletia.mule.datamapper.ui.graph.IMetadataAssociation)
     */
    @Override
    public void onAssociationUnselected(IMetadataAssociation mapping) {
        // With the selection cleared, the next getData call gives every arrow z index 0 and adds
        // no rule arrows.
        this.currentMapping = null;
    }

}
