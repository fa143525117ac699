/*
 * Picks the action for adding, removing or editing a metadata field according to the mapping
 * format, by passing a visitor to MappingFormat.visit. Each factory method stores the chosen
 * action in a one-element array, because the anonymous visitor can only assign into a final local,
 * and returns that entry after visit. Spreadsheet and bean formats get no action, so all three
 * methods return null for them and callers have to handle that.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddFixedWidthMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddFlatMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.AddXMLTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.EditTreeFixedWidthMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.EditTreeMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.EditTreeXMLMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.RemoveTreeGraphMetadataAction;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public class MetadataEditorActionFactory {

	public Action createAddFieldAction(
			MappingFormat format, 
			final EventBus bus,
			final CommandStack stack, 
			final boolean isInput, 
			final XPath parentXPath,
			final GraphMetadata metadata,
			final IDataMapperFlow flow) {
		// Holder for the visitor's choice; it stays null unless a visit case sets it.
		final Action[] result = new Action[1];
		format.visit(new IMappingFormatVisitor() {

			@Override
			public void visitXls(MappingFormat format) {
				// Spreadsheets have no add action, so the caller receives null.
				result[0] = null;			
			}

			@Override
			public void visitXML(MappingFormat format) {
				// XML has its own add action, which takes the parent XPath but not the format.
				result[0] = new AddXMLTreeMetadataFieldAction(bus, stack, parentXPath, isInput, metadata, flow);
			}

			@Override
			public void visitMap(MappingFormat format) {
				// Map and JSON share the generic tree add action and are told apart by the format
				// passed in.
				result[0] = new AddTreeMetadataFieldAction(bus, stack, parentXPath, isInput, format, metadata, flow);
			}

			@Override
            public void visitJSON(MappingFormat format) {
                result[0] = new AddTreeMetadataFieldAction(bus, stack, parentXPath, isInput, format, metadata, flow);
            }

			@Override
			public void visitCSV(MappingFormat format) {
                // CSV is flat, so its add action takes no parent XPath.
                result[0] = new AddFlatMetadataFieldAction(bus, stack, isInput, format, metadata, flow);
			}

			@Override
			public void visitBean(MappingFormat format) {
				result[0] = null;
			}

			@Override
            public void visitFixedWidth(MappingFormat format) {
                // The fixed-width add action takes only bus, stack, format and metadata; isInput,
                // parentXPath and flow are not passed.
                result[0] = new AddFixedWidthMetadataFieldAction(bus, stack, format, metadata);
            }
		});
		return result[0];
	}

	public Action createRemoveFieldAction(MappingFormat format,
			final EventBus bus, 
			final CommandStack stack, 
			final GraphMetadata metadata,
			final IDataMapperFlow flow, 
			final boolean input) {
		// Every format that has an action gets the same tree removal action, so formats differ
		// here only in the null cases.
		final Action[] result = new Action[1];
		format.visit(new IMappingFormatVisitor() {

			@Override
			public void visitXls(MappingFormat format) {
				result[0] = null;			
			}

			@Override
			public void visitXML(MappingFormat format) {
				// Removal needs the flow and the input flag, unlike editing, which works from the
				// field alone.
				result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
			}

			@Override
			public void visitMap(MappingFormat format) {
				result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
			}

			@Override
            public void visitJSON(MappingFormat format) {
			    result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }

			@Override
			public void visitCSV(MappingFormat format) {
				result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
			}

			@Override
			public void visitBean(MappingFormat format) {
				result[0] = null;
			}

	        @Override
            public void visitFixedWidth(MappingFormat format) {
                result[0] = new RemoveTreeGraphMetadataAction(bus, stack, metadata, flow, input);
            }
		});
		return result[0];
	}

	public Action createEditFieldAction(MappingFormat format, 
			final EventBus bus, 
			final CommandStack stack, 
			final FieldMetadata field) {
		// Edit actions act on one field. XML and fixed width have their own editors, while Map,
		// JSON and CSV share the tree editor, which also receives the format.
		final Action[] result = new Action[1];
		format.visit(new IMappingFormatVisitor() {

			@Override
			public void visitXls(MappingFormat format) {
				result[0] = null;			
			}

			@Override
			public void visitXML(MappingFormat format) {
				result[0] = new EditTreeXMLMetadataFieldAction(bus, stack, field);
			}

			@Override
			public void visitMap(MappingFormat format) {
				result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);
			}

			@Override
            public void visitJSON(MappingFormat format) {
                result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);
            }

			@Override
			public void visitCSV(MappingFormat format) {
				result[0] = new EditTreeMetadataFieldAction(bus, stack, field, format);			
			}

			@Override
			public void visitBean(MappingFormat format) {
				result[0] = null;
			}

			@Override
            public void visitFixedWidth(MappingFormat format) {
                result[0] = new EditTreeFixedWidthMetadataFieldAction(bus, stack, field);
            }
		});
		return result[0];
	}

}
