package com.garletia.mule.datamapper.ui.editor.association.script;

import java.util.EventObject;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

import com.garletia.mule.datamapper.ui.editor.association.commands.SetScriptCodeCommand;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IMappingCodeChangedListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

/**
 * The script view of the mapping editor: the whole script of the selected association in a text
 * viewer with content assist (Ctrl+Space). Edited code is written back through the command stack
 * when the viewer loses focus.
 */
public class ScriptEditor extends Composite {

	private final EventBus bus;
	private final CommandStack stack;
	private final ProjectionViewer viewer;
	private IMetadataAssociation association;

	public ScriptEditor(Composite parent, int style, EventBus bus, CommandStack stack) {
		super(parent, style);
		this.bus = bus;
		this.stack = stack;
		setLayout(new FillLayout());
		// No overview ruler is passed and the annotation overview is off, so the composite ruler
		// is the only ruler shown.
		viewer = new ProjectionViewer(this, new CompositeRuler(), null, false, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		viewer.configure(new ScriptConfiguration(bus, new ProjectionAnnotationModel()));
		// An empty document is set at once, so reload and save can read getDocument() before any
		// association is selected.
		viewer.setDocument(new Document());
		viewer.getTextWidget().setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
		viewer.getTextWidget().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == ' ' && (e.stateMask & SWT.CTRL) != 0) {
					viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
					// Consumes the key so the space is not also typed into the script.
					e.doit = false;
				}
			}
		});
		viewer.getTextWidget().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				save();
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {
			@Override
			public void onAssociationSelected(IMetadataAssociation metadataAssociation) {
				association = metadataAssociation;
				reload();
			}

			@Override
			public void onAssociationUnselected(IMetadataAssociation metadataAssociation) {
				association = null;
				reload();
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_CODE_CHANGED, new IMappingCodeChangedListener() {
			@Override
			public void onMappingCodeModified(IMetadataAssociation mapping) {
				// Compared by identity: only a change to the association now shown refreshes the
				// text.
				if (mapping == association) {
					reload();
				}
			}
		});
		stack.addCommandStackListener(new CommandStackListener() {
			@Override
			public void commandStackChanged(EventObject event) {
				// Every stack change reloads, undo and redo included, so the text follows the
				// model after a command is reverted.
				reload();
			}
		});
	}

	/**
	 * Shows the code of the selected association; empty and read-only with none selected.
	 */
	protected void reload() {
		// Listeners registered in the constructor can still call this after the widget is
		// disposed; this check keeps them from touching it.
		if (viewer.getTextWidget().isDisposed()) {
			return;
		}
		String code = association != null && association.getScript() != null ? association.getScript().getCode() : "";
		// Replaces the text only when it differs, so the reload that follows the editor's own save
		// leaves the document as typed.
		if (!viewer.getDocument().get().equals(code == null ? "" : code)) {
			viewer.getDocument().set(code == null ? "" : code);
		}
		viewer.setEditable(association != null);
	}

	/**
	 * Writes the edited code back to the association, as one undoable command.
	 */
	protected void save() {
		if (association == null || association.getScript() == null) {
			return;
		}
		String code = viewer.getDocument().get();
		// Unchanged text adds no command, so focusing and then leaving the viewer creates no undo
		// entry.
		if (!code.equals(association.getScript().getCode())) {
			stack.execute(new SetScriptCodeCommand(association, code, bus));
		}
	}
}
