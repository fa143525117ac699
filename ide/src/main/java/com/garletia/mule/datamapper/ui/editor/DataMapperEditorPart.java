/*
 * Hosts the data mapping editor inside an Eclipse editor part, tying a GEF command stack,
 * undo/redo actions, an event bus and a workspace listener to it. init must run before
 * createPartControl, because it creates the command stack and action registry that
 * createPartControl then wires to the dirty flag, the editor widget and the global undo/redo
 * handlers. Validation results arriving on the bus switch the title icon between its normal and
 * error form. Deleting the opened file from the workspace closes the editor without saving, and
 * dispose removes that workspace listener.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.actions.RedoAction;
import com.garletia.mule.datamapper.ui.actions.UndoAction;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IValidatedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import java.util.EventObject;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorPart;
import org.mule.tooling.utils.eventbus.EventBus;

public class DataMapperEditorPart extends EditorPart  {

	private DataMapperEditor editor;
	private CommandStack commandStack;
	private ActionRegistry actions;
	private IResourceChangeListener listener;
	
	/**
	 * Watches workspace changes for one file and closes this editor, unsaved, once that file is
	 * removed.
	 */
	private final class RemoveFileListener implements IResourceChangeListener {

		private IFile file;

		public RemoveFileListener(IFile file) {
			super();
			this.file = file;
		}
		
		public void resourceChanged(IResourceChangeEvent event) {
			try {
				// Some change events carry no delta, so there is nothing to visit.
				if (event.getDelta() == null) {
				  return;
				}
				event.getDelta().accept(new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) throws CoreException {
						// Returning true for other resources lets the visitor descend through
						// folders until it reaches the watched file.
						if (!(delta.getResource() instanceof IFile && delta.getResource().equals(file))) {
							return true;
						}
						switch (delta.getKind()) {
							case IResourceDelta.REMOVED:
								// Resource change notifications can arrive off the UI thread, so
								// closing the editor is run synchronously on the display thread.
								Display.getDefault().syncExec(new Runnable() {
									public void run() {
										close(false);
									}
								});
								break;
						}
						// The watched file has no children worth visiting, so descent stops here
						// whatever its change kind.
						return false;
					}

				});
			} catch (CoreException e) {
				Activator.logError("Error while registering remove listener", e);
			}
		}
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		monitor.setTaskName("Saving mapping");
		monitor.beginTask("Saving mapping ..", 10);
		editor.save();
		monitor.done();
		// Tells the workbench to re-read isDirty, which reflects the command stack, once the save
		// has run.
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void doSaveAs() {
		
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// The command stack is created before the undo and redo actions so both act on this part's
		// stack; createPartControl and getAction rely on these fields being set here.
		setSite(site);
	    setInput(input);
		setCommandStack(new CommandStack());
		actions = new ActionRegistry();
		actions.registerAction(new UndoAction(getCommandStack()));
		actions.registerAction(new RedoAction(getCommandStack()));
	}

	public IAction getAction(String id) {
        return actions.getAction(id);
	}

	@Override
	public boolean isDirty() {
		// Dirty state comes only from the command stack, so changes that do not pass through it
		// leave the editor clean.
		return getCommandStack().isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	protected void setInput(IEditorInput input) {
		super.setInput(input);
	}
	
	/**
	 * With save false, any unsaved changes are discarded when the page closes this part.
	 */
	public void close(boolean save) {
		getSite().getPage().closeEditor(DataMapperEditorPart.this, save);
	}
	
	@Override
	public void createPartControl(Composite parent) {
		
		// Each execute, undo or redo on the stack refreshes the dirty marker on the editor tab.
		getCommandStack().addCommandStackListener(new CommandStackListener() {
			public void commandStackChanged(EventObject event) {
				firePropertyChange(PROP_DIRTY);
			}
		});
		
		// The bus is created here and passed to the editor below, so this part's icon listener
		// receives events fired on it.
		EventBus bus = new EventBus(true);
		bus.registerListener(DataMapperEventTypes.ON_VALIDATED_DATAMAPPER_FLOW, new IValidatedDataMapperFlowListener() {
			
			@Override
			public void onValidatedDataMapperFlow(List<ValidationMessage> messages) {
				// Any message at all, warning or error, switches the tab to the error icon; an
				// empty list restores the normal icon.
				if (!messages.isEmpty()) {
					setTitleImage(DataMapperImages.get().getErrorImage("icons/datamapper-16x16.png"));
				} else {
					setTitleImage(DataMapperImages.get().getImageByPath("icons/datamapper-16x16.png"));
				}
			}
		});
		editor = new DataMapperEditor(parent, SWT.NONE, getCommandStack(), bus);
		IEditorInput editorInput = getEditorInput();
		// The input may be a file input or only adaptable to a file; if neither yields a file, no
		// listener is registered, nothing is opened and the part name is left unchanged.
		IFile file = null;
		if (editorInput instanceof IFileEditorInput) {
			file = ((IFileEditorInput) editorInput).getFile();
		} else if (editorInput instanceof IAdaptable) {
			file = (IFile) ((IAdaptable) editorInput).getAdapter(IFile.class);
		}
		if (file != null) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			listener = new RemoveFileListener(file);
			workspace.addResourceChangeListener(listener);
			editor.open(file, null);
			setPartName(file.getName());
		}
		// Binds the workbench's global Undo and Redo to the actions registered in init, looked up
		// by the same ActionFactory ids.
		getEditorSite()
		.getActionBars()
		.setGlobalActionHandler(ActionFactory.UNDO.getId(),	getAction(ActionFactory.UNDO.getId()));
	getEditorSite()
		.getActionBars()
		.setGlobalActionHandler(ActionFactory.REDO.getId(),	getAction(ActionFactory.REDO.getId()));
	getEditorSite().getActionBars().updateActionBars();
	}

	@Override
	public void setFocus() {
		editor.setFocus();
		
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if (listener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		}
	}
	
	public void setCommandStack(CommandStack commandStack) {
		this.commandStack = commandStack;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

}
