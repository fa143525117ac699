/*
 * Edits the script expression assigned to one target of an IMetadataAssociation, either a
 * FieldMetadata or an OutputArgument, in a ProjectionViewer. open loads the current code from the
 * association's IScriptAnalyzer. The typed text is written back through an undoable command on the
 * CommandStack when the text widget loses focus, or when a new target is opened while a field is
 * open. Every command stack change and every mapping-code event reloads the viewer from the
 * analyzer while a field is open, so the text follows undo and redo. Ctrl+Space runs content
 * assist.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.association.commands.AssignExpressionToArgumentCommand;
import com.garletia.mule.datamapper.ui.editor.association.commands.AssignExpressionToFieldCommand;
import com.garletia.mule.datamapper.ui.editor.association.listeners.OutputMetadataTreeNodeInfoMessageLogger;
import com.garletia.mule.datamapper.ui.editor.association.script.ScriptConfiguration;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IMappingCodeChangedListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.widget.InfoMessage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.mule.tooling.ui.widgets.script.SharedColors;
import org.mule.tooling.utils.eventbus.EventBus;

public class FieldScriptEditor extends Composite
{

	private static final String CONTENT_ASSIST_ACTION_ID = "content.assist";
	private ProjectionViewer assignmentProperty;

	private FieldMetadata field;
	private IMetadataAssociation association;
	private CommandStack stack;
	private final EventBus bus;
	/**
	 * Looked up by id in runAction; createActions puts only the content-assist action here.
	 */
	private Map<String, TextViewerAction> actions;
	/**
	 * Set only by the OutputArgument open; it is the target whenever field is null.
	 */
	private OutputArgument outputArgument;

	public FieldScriptEditor(Composite parent, int style, CommandStack stack, EventBus bus)
	{
		super(parent, style);
		this.stack = stack;
		this.bus = bus;
		actions = new HashMap<String, TextViewerAction>();
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		// Reloads only while a field is open; an open OutputArgument is not refreshed by this
		// event.
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_CODE_CHANGED, new IMappingCodeChangedListener()
		{
			@Override
			public void onMappingCodeModified(IMetadataAssociation mapping)
			{
				if (field != null)
				{
					reload();
				}
			}
		});
		setLayout(layout);
		setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		createControl(this);
		// Also fires after this editor's own assignment commands, which replaces the widget text
		// with the code now stored by the analyzer.
		stack.addCommandStackListener(new CommandStackListener()
		{
			public void commandStackChanged(EventObject event)
			{
				if (getField() != null)
				{
					reload();
				}
			}
		});
		createActions();
	}

	private void createControl(Composite parent)
	{
		GridData layoutData;
		layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.heightHint = 30;
		Composite editorContainer = new Composite(parent, SWT.BORDER);
		editorContainer.setLayoutData(layoutData);
		editorContainer.setLayout(new FillLayout());
		// The OverviewRuler is given no annotation access and a width of 20.
		setAssignmentProperty(new ProjectionViewer(editorContainer, new CompositeRuler(), new OverviewRuler(null, 20,
				new SharedColors()), true, SWT.NONE));

		getAssignmentProperty().configure(
				new ScriptConfiguration(bus, new ProjectionAnnotationModel()));
		getAssignmentProperty().getTextWidget().addKeyListener(new KeyListener());
		Font font = JFaceResources.getFont(JFaceResources.TEXT_FONT);
		getAssignmentProperty().getTextWidget().setFont(font);

		getAssignmentProperty().getTextWidget().addFocusListener(new FocusListener()
		{

			public void focusLost(FocusEvent e)
			{
				// Guarded because focus can be lost before any open has set an association, and
				// getAssignedScript dereferences it.
				if (getAssociation() != null)
				{
					saveAssignment();
				}
			}

			public void focusGained(FocusEvent e)
			{
			}
		});

		InfoMessage infoMessage = new InfoMessage(parent, SWT.NONE);
		infoMessage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The logger is handed infoMessage and the bus and is not kept in a field.
		new OutputMetadataTreeNodeInfoMessageLogger(infoMessage, bus);
	}

	public void open(IMetadataAssociation selectedAssociation, FieldMetadata field)
	{
		// Saves the previous field's text first, while association and field still point at the
		// old target; saving after the setters would write the old text into the new target.
		if (getField() != null)
		{
			saveAssignment();
		}
		setAssociation(selectedAssociation);
		setField(field);
		// Cleared so that no argument from an earlier open remains.
		outputArgument = null;
		reload();
	}

	protected void reload()
	{
		String assignementCode = getAssignedScript();
		// A new Document each time discards any unsaved text left in the widget.
		Document input = new Document(assignementCode);
		getAssignmentProperty().setInput(input);
		layout();
	}

	public String getAssignedScript()
	{
		// Needs an association, which both open methods set before reloading. The field is used
		// when one is set; otherwise the output argument is used.
		IScriptAnalyzer scriptAnalyzer = getAssociation().getScriptAnalyzer();
		return getField() != null ? scriptAnalyzer.getAssignmentCode(getField()) : scriptAnalyzer
				.getAssignmentCode(outputArgument);
	}

	protected void saveAssignment()
	{
		String typedScript = getAssignmentProperty().getTextWidget().getText();
		// Unchanged text creates no command and therefore no undo entry; for example, focusing the
		// editor and leaving without typing pushes nothing onto the stack.
		if (!getAssignedScript().equals(typedScript))
		{
			if (getField() != null)
			{
				stack.execute(new AssignExpressionToFieldCommand(bus, getAssociation(), getAssociation()
						.getScriptAnalyzer(), typedScript, getField()));
			}
			else
			{
				stack.execute(new AssignExpressionToArgumentCommand(bus, getAssociation(), getAssociation()
						.getScriptAnalyzer(), typedScript, outputArgument));
			}
		}
	}

	/**
	 * Nothing to do: the assignment is saved when the editor loses focus
	 * or another element is opened.
	 */
	public void close()
	{

	}

	public void setAssociation(IMetadataAssociation association)
	{
		this.association = association;
	}

	public IMetadataAssociation getAssociation()
	{
		return association;
	}

	public void setAssignmentProperty(ProjectionViewer assignmentProperty)
	{
		this.assignmentProperty = assignmentProperty;
	}

	public ProjectionViewer getAssignmentProperty()
	{
		return assignmentProperty;
	}

	public void setField(FieldMetadata field)
	{
		this.field = field;
	}

	public FieldMetadata getField()
	{
		return field;
	}

	private void createActions()
	{
		TextViewerAction action = new TextViewerAction(getAssignmentProperty(),
				ISourceViewer.CONTENTASSIST_PROPOSALS);
		action.setText("Content Assist Proposals");
		actions.put(CONTENT_ASSIST_ACTION_ID, action);
	}

	private void runAction(String actionID)
	{
		IAction action = actions.get(actionID);
		// No null check: only ids put into the map by createActions may be passed.
		if (action.isEnabled())
		{
			action.run();
		}
	}

	private class KeyListener extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{

			// keyCode 32 is the space character, so this matches Ctrl+Space.
			if (e.keyCode == 32 && (e.stateMask & SWT.CTRL) != 0)
			{
				runAction(CONTENT_ASSIST_ACTION_ID);
			}
		}
	}

	public void open(IMetadataAssociation selectedAssociation, OutputArgument outputArgument)
	{
		// As in the field open, this saves only when a field was open.
		if (getField() != null)
		{
			saveAssignment();
		}
		setAssociation(selectedAssociation);
		this.outputArgument = outputArgument;

		// A null field makes getAssignedScript and saveAssignment use outputArgument, and stops
		// both reload listeners from refreshing.
		setField(null);
		reload();
	}
}
