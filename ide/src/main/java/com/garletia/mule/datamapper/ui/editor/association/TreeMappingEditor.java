/*
 * Builds the element mapping editor: a selector bar sits above a stacked area that shows either a
 * graphical view or a script editor. The graphical view is a three-pane sash holding the input
 * tree, an arrow painter and the output tree, with the painter drawing between the two trees'
 * viewers. Mapping-editor-changed events on the bus switch which view is on top, and the
 * constructor also starts the service that regenerates mapping definitions on save.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.association.script.ScriptEditor;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IMappingEditorChangedListener;
import com.garletia.mule.datamapper.ui.editor.event.MappingEditorChangedEvent;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public class TreeMappingEditor extends Composite 
{
	public static final String STRUCTURE_MAPPING = "Element Mapping";
	/**
	 * Width hint in pixels for the middle column where mapping arrows are drawn.
	 */
	private static final int ARROW_COMPOSITE_WIDTH = 100;
	
	private CommandStack stack;
	private final EventBus bus;
	private InputMetadataTreeEditor inputMetadataEditor;
	private MappingArrowEditor arrowEditor;
	private OutputMetadataTreeEditor outputMetadataEditor;
	
	
	
	public TreeMappingEditor(Composite parent, int style, CommandStack stack, EventBus bus) 
	{
		super(parent, style);
		this.stack = stack;
		this.bus = bus;
		this.setLayout(new GridLayout());
		createControl(this);
		// The instance is not kept; its listener registration on the bus is what matters.
		new TreeMappingDefinitionGeneratorService(bus);
		
	}

	protected void createControl(Composite parent) 
	{
		ElementMappingSelectorEditor elementMappingSelectorEditor = new ElementMappingSelectorEditor(parent, SWT.NONE, bus, stack);
		elementMappingSelectorEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Composite editor = new Composite(parent, SWT.NONE);
		final StackLayout editorLayout = new StackLayout();
		editor.setLayout(editorLayout);
		editor.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Children are added in the order input tree, arrows, output tree, matching the three
		// weights set below.
		final SashForm graphicalEditor = new SashForm(editor, SWT.HORIZONTAL);
		graphicalEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		inputMetadataEditor = new InputMetadataTreeEditor(graphicalEditor, SWT.NONE, bus, stack);
		inputMetadataEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		arrowEditor = new MappingArrowEditor(graphicalEditor, SWT.NONE, bus);
		GridData layoutData = new GridData(GridData.FILL_VERTICAL);
		layoutData.widthHint = ARROW_COMPOSITE_WIDTH;
		arrowEditor.setLayoutData(layoutData);
		outputMetadataEditor = new OutputMetadataTreeEditor(graphicalEditor, SWT.NONE, bus, stack);
		outputMetadataEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The painter needs both tree viewers, so this can only happen after both editors are
		// created.
		arrowEditor.getArrowPainter().setLeftViewer(inputMetadataEditor.getTreeViewer());
		arrowEditor.getArrowPainter().setRightViewer(outputMetadataEditor.getTreeViewer());
		// With weights {2,1,2}, each tree gets two fifths of the width and the arrows one fifth;
		// the array length must equal the three sash children.
		graphicalEditor.setWeights(new int[]{2,1,2});
		
		editorLayout.topControl = graphicalEditor;
		editor.layout();
		// This is fired before this method registers its own listener below, so it informs other
		// bus listeners that the graphical view is showing.
		bus.fireEvent(new MappingEditorChangedEvent(MappingEditorType.Graphical));
		
		// Created as the second child of the stacked area, the script editor stays hidden until a
		// Script event makes it the top control.
		final ScriptEditor scriptEditor = new ScriptEditor(editor, SWT.NONE, bus, stack);
		scriptEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_EDITOR_CHANGED, new IMappingEditorChangedListener(){

			public void onMappingEditorChanged(MappingEditorType type) 
			{
				// StackLayout only shows a new topControl after layout() is called; any other
				// editor type is ignored.
				switch (type) 
				{
				case Graphical:
					editorLayout.topControl = graphicalEditor;
					editor.layout();
					break;
				case Script:
					editorLayout.topControl = scriptEditor;
					editor.layout();
					break;

				default:
					break;
				}
			}
			
		});
	}

	
	
}
