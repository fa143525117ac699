/*
 * Chooses the line style code and the color for each item the arrow widget draws, highlighting the
 * items tied to the user's selection. Selections arrive on the bus. The two inner listeners record
 * the selected source field, rule, input argument, target field or output argument and then
 * redraw, while onAssociationSelected and onAssociationUnselected track the selected association.
 * getColor reads this shared state on every paint.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.DefaultTreeMetadataElementSelectedListener;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.widget.ArrowComposite;
import com.garletia.mule.datamapper.ui.widget.IArrowStyleProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

public class MappingArrowStyleProvider implements IArrowStyleProvider, IAssociationSelectionListener {

	private FieldMetadata currentSourceField;
	private FieldMetadata currentTargetField;
	private InputArgument currentInputArgument;
	private OutputArgument currentOutputArgument;
	private IMetadataRule currentRule;
	private final ArrowComposite arrowPainter;
	
	/**
	 * Display.getCurrent() returns null off the UI thread, so this class must first be loaded on a
	 * thread that owns a display.
	 */
	public final static Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	public final static Color GRAY = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	private IMetadataAssociation mapping;
	
	public MappingArrowStyleProvider(ArrowComposite arrowPainter,EventBus bus){
		this.arrowPainter = arrowPainter;
		bus.registerListener(DataMapperEventTypes.ON_TARGET_METADATA_ELEMENT_SELECTED,new TargetSelectedElementListener());
		bus.registerListener(DataMapperEventTypes.ON_SOURCE_METADATA_ELEMENT_SELECTED,new SourceSelectedElementListeners());
	}
	
	/**
	 * Associations are tested first, and LookupTableAssignment is tested before
	 * AbstractAssignment, so a lookup table assignment gets 5 even if it is also an
	 * AbstractAssignment.
	 */
	public int getStyle(Object data) {
		if (data instanceof IMetadataAssociation){
			return 3;
		} else if (data instanceof LookupTableAssignment) {
			return 5;
		} else if (data instanceof AbstractAssignment) {
			return 1;
		}
		return 5;
	}

	/**
	 * An association is black only when it equals the selected one. Any other item is black when
	 * nothing is selected; otherwise each assignment kind is black only if its source or target
	 * matches the current selection. Example: with association A and source field f selected, a
	 * field assignment in A from f is black, one in A from g to an unselected target is gray, and
	 * any field assignment in another association is gray.
	 */
	public Color getColor(Object data) {
		if (data instanceof IMetadataAssociation){
			if (data.equals(mapping)){
				return BLACK;
			}
			return GRAY;
		}
		
		if (nothingSelected()){
			return BLACK;
		}
	
		
		if (data instanceof FieldAssignment) {
			FieldAssignment assignmentField = (FieldAssignment) data;
			Object targetField = assignmentField.getTarget();
			FieldMetadata sourceField = assignmentField.getSource();
			if (mapping!=null && assignmentField.getParentAssociation().equals(mapping)){
				// The target counts as current if it matches either the selected target field or
				// the selected output argument.
				final boolean isCurrentTargetField = (targetField.equals(currentTargetField)|| targetField.equals(currentOutputArgument));
				final boolean isCurrentSourceField = sourceField.equals(currentSourceField);
				
				if (!isCurrentSourceField && !isCurrentTargetField){
					return GRAY;
				}
				return BLACK;
			}
		return GRAY;
		} else if (data instanceof RuleAssignment) {
			IMetadataRule source = ((RuleAssignment) data).getSource();
			Object targetField = ((RuleAssignment) data).getTarget();
			final boolean isCurrentTargetField = targetField.equals(currentTargetField);
			
			if (!source.equals(currentRule) && !isCurrentTargetField ){
				return GRAY;
			}
			return BLACK;
		} else if (data instanceof InputArgumentAssignment) {
			InputArgument source = ((InputArgumentAssignment) data).getSource();
			Object targetField = ((InputArgumentAssignment) data).getTarget();
			final boolean isCurrentTargetField = targetField.equals(currentTargetField);
			
			if (!source.equals(currentInputArgument) && !isCurrentTargetField){
				return GRAY;
			}
			return BLACK;
		}
		return BLACK;
	}
	protected boolean nothingSelected(){
		if (currentTargetField==null && currentSourceField==null && currentRule==null && currentInputArgument==null && currentOutputArgument==null){
			return true;
		}
		return false;
	}
	/**
	 * Selecting any source item first clears both the source and the target selections, so only
	 * the newly selected element stays highlighted.
	 */
	private class SourceSelectedElementListeners extends DefaultTreeMetadataElementSelectedListener {

		public void onFieldSelected(com.tordarel.gui.model.FieldMetadata fieldMetadata) {
			unselectTargetSelections();
			unselectSourceSelections();
			currentSourceField = fieldMetadata;
			arrowPainter.redraw();
		}

		public void onRuleSelected(IMetadataRule rule) {
			unselectTargetSelections();
			unselectSourceSelections();
			currentRule = rule;
			arrowPainter.redraw();
		}
		
		public void onInputArgumentSelected(
				InputArgument inputArgument) {
			unselectSourceSelections();
			unselectTargetSelections();
			currentInputArgument = inputArgument;
			arrowPainter.redraw();
		}
		
		@Override
		public void onElementUnselected() {
			unselectSourceSelections();
			arrowPainter.redraw();
		}
		
	}

	private class TargetSelectedElementListener extends DefaultTreeMetadataElementSelectedListener {

		public void onFieldSelected(com.tordarel.gui.model.FieldMetadata fieldMetadata) {
			unselectSourceSelections();
			unselectTargetSelections();
			currentTargetField = fieldMetadata;
			arrowPainter.redraw();
		}
		
		@Override
		public void onElementUnselected() {
			unselectTargetSelections();
			arrowPainter.redraw();
		}
		@Override
		public void onOutputArgument(OutputArgument metadataElement) {
			currentOutputArgument=metadataElement;
			arrowPainter.redraw();
		}
	}
	protected void unselectSourceSelections(){
		currentRule = null;
		currentSourceField=null;
		currentInputArgument = null;
	}
	
	protected void unselectTargetSelections(){
		currentTargetField = null;
		currentOutputArgument=null;
	}

	/**
	 * This does not redraw; the new colors show on the next paint.
	 */
	public void onAssociationSelected(IMetadataAssociation mapping) {
		this.mapping = mapping;
	}
	/**
	 * Clears the selection whichever association is passed in.
	 */
	public void onAssociationUnselected(IMetadataAssociation mapping) {
		this.mapping = null;
	}

	
}
