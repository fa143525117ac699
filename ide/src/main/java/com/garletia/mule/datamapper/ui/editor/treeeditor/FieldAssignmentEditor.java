/*
 * Switches a StackLayout between two panels: a help panel with drag instructions, and a
 * FieldScriptEditor for the expression of one output field or output argument. Selections arrive
 * through the EventBus. An association selection only records the current mapping. A target
 * selection of a field or output argument opens the script editor, and any other target selection
 * brings back the help panel. The script editor opens only after an association has been selected,
 * because it needs the mapping; until then a field selection leaves the current panel in place.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.ITreeMetadataElementSelectedListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * This editor shows the options of editing a field expression
 * based on the current selected elements.
 */
public class FieldAssignmentEditor extends Composite
{

	private EventBus bus;
	private CommandStack stack;
	private FieldScriptEditor fieldMappingEditor;
	/**
	 * Last association reported through ON_ASSOCIATION_SELECTION_CHANGED. It is null until the
	 * first selection and is not cleared by onAssociationUnselected.
	 */
	private IMetadataAssociation currentMapping;
	private Composite emptyPropertiesEditor;
	/**
	 * Its topControl decides which child of properties is visible; each change is followed by
	 * properties.layout() so that the switch shows.
	 */
	private StackLayout propertiesLayout;
	private Composite properties;

	/**
	 * The children are built before the listeners are registered, so any event handled afterwards
	 * finds propertiesLayout and fieldMappingEditor set.
	 */
	public FieldAssignmentEditor(Composite composite, int flags, EventBus bus, CommandStack stack)
	{
		super(composite, flags);
		this.bus = bus;
		this.stack = stack;
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		// Display.getCurrent() returns a display only on the UI thread, so this constructor must
		// run there.
		setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createControl(this);
		registerListener(bus);
	}

	protected void createControl(Composite parent)
	{
		properties = new Composite(parent, SWT.NONE);
		properties.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		propertiesLayout = new StackLayout();
		properties.setLayout(propertiesLayout);
		// Both panels are children of properties so that the StackLayout can switch between them.
		fieldMappingEditor = new FieldScriptEditor(properties, SWT.NONE, stack, bus);
		emptyPropertiesEditor = new Composite(properties, SWT.NONE);
		emptyPropertiesEditor.setLayout(new GridLayout());

		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.verticalAlignment = SWT.CENTER;
		layoutData.horizontalAlignment = SWT.CENTER;
		emptyPropertiesEditor.setLayoutData(layoutData);
		CLabel elementDragText = new CLabel(emptyPropertiesEditor, SWT.NONE);
		elementDragText.setText("\u2022 Drag an Input attribute to an Output attribute to assign/concatenate.");
		elementDragText.setImage(DataMapperImages.get().getImageByPath("icons/attribute-drag-16x16.png"));
		CLabel listElementDragText = new CLabel(emptyPropertiesEditor, SWT.NONE);
		listElementDragText.setText("\u2022 Drag an Input element list to an Output one to map their attributes.");
		listElementDragText.setImage(DataMapperImages.get().getImageByPath("icons/elementlist-drag-16x16.png"));

		// The help panel is the starting state.
		showEmptyProperty();
	}

	protected void registerListener(EventBus bus)
	{
		// Only onFieldSelected and onOutputArgument try to open the script editor; every other
		// target event returns to the help panel.
		bus.registerListener(DataMapperEventTypes.ON_TARGET_METADATA_ELEMENT_SELECTED,
				new ITreeMetadataElementSelectedListener()
				{
					@Override
					public void onXPathSelected(MetadataXPathElement xpath)
					{
						showEmptyProperty();
					}

					@Override
					public void onGraphElementSelected(GraphMetadata graphMetadata)
					{
						showEmptyProperty();
					}

					@Override
					public void onFieldSelected(FieldMetadata fieldMetadata)
					{
						showAssignmentPropertiesEditor(fieldMetadata);
					}

					@Override
					public void onElementUnselected()
					{
						showEmptyProperty();
					}

					@Override
					public void onInputArgumentSelected(InputArgument inputArgument)
					{
						showEmptyProperty();
					}

					@Override
					public void onRuleSelected(IMetadataRule rule)
					{
						showEmptyProperty();
					}

					@Override
					public void onOutputArgument(OutputArgument metadataElement)
					{
						showAssignmentPropertiesEditor(metadataElement);
					}
				});

		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED,
				new IAssociationSelectionListener()
				{
					@Override
					public void onAssociationUnselected(IMetadataAssociation mapping)
					{
					}

					@Override
					public void onAssociationSelected(IMetadataAssociation mapping)
					{
						// Only records the mapping; the panel changes on the next target
						// selection.
						FieldAssignmentEditor.this.currentMapping = mapping;
					}
				});
	}

	/**
	 * Without a current mapping nothing happens, and whichever panel is on top stays there.
	 */
	protected void showAssignmentPropertiesEditor(OutputArgument metadataElement)
	{
		if (currentMapping != null)
		{
			fieldMappingEditor.open(currentMapping, metadataElement);
			propertiesLayout.topControl = fieldMappingEditor;
			properties.layout();
		}
	}

	public void showEmptyProperty()
	{
		propertiesLayout.topControl = emptyPropertiesEditor;
		properties.layout();
	}

	protected void showAssignmentPropertiesEditor(FieldMetadata field)
	{
		// The field must belong to the current mapping's output; a field whose parent metadata
		// differs from currentMapping.getOutput() leaves the panel unchanged. getParentMetadata()
		// must not be null here.
		if (currentMapping != null && field.getParentMetadata().equals(currentMapping.getOutput()))
		{
			fieldMappingEditor.open(currentMapping, field);
			propertiesLayout.topControl = fieldMappingEditor;
			properties.layout();
		}
	}

}
