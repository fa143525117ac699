/*
 * Hosts a data-mapper editor whose top-level stack shows one of three views: the mapping/preview
 * editor, a loading bar or an error message. Opening a file shows the loading view and schedules
 * an OpenGraphJob, which parses the graph and builds the flow on a background thread. When that
 * job succeeds, open(IDataMapperFlow) runs on the UI thread, shows the editor and announces the
 * flow on the bus. Saving runs a SaveGraphJob that sets the shared isSaving holder, so the
 * workspace listener skips reloading while the editor writes its own file. Input-argument
 * add/remove events from the bus go through the command stack, so they can be undone.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.tordarel.commons.Compare;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.builder.ETLGraphFormatException;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.arguments.AddInputArgumentCommand;
import com.garletia.mule.datamapper.ui.arguments.RemoveInputArgumentCommand;
import com.garletia.mule.datamapper.ui.editor.association.MappingEditorType;
import com.garletia.mule.datamapper.ui.editor.association.TreeMappingEditor;
import com.garletia.mule.datamapper.ui.editor.event.ClosedDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IMappingEditorChangedListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.InputArgumentLoadedEvent;
import com.garletia.mule.datamapper.ui.editor.event.MuleFlowProviderLoadedEvent;
import com.garletia.mule.datamapper.ui.editor.event.OpenDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.editor.event.SavedDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.CloverDataMapperFlowFactory;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgumentAccessorDecorator;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgumentHandlerAdapter;
import com.garletia.mule.datamapper.ui.preview.PreviewPanel;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.DataMapperResourceUtils;
import com.garletia.mule.datamapper.ui.utils.ObjectHolder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventBus;
import org.garletia.mule.metadata.IDataSenseService;

public class DataMapperEditor extends Composite implements IDataMapperEditor {

	public static final String MAPPINGS_LABEL = "Mappings";

	public static final String LOOKUPS_LABEL = "Lookups";

	public static final String PROPERTIES_LABEL = "Properties";
	
	public static final String PREVIEW_LABEL = "Preview";

	private static final String LOADING_MSG = "Loading mapping...";

	/**
	 * Top-level stack: its topControl is dataMapperEditor, loading or error, and each switch is
	 * followed by layout().
	 */
	private StackLayout editorLayout;

	private Composite dataMapperEditor;

	private Composite loading;

	private TreeMappingEditor mappingEditor;

	private PreviewPanel previewPanel;

	/**
	 * Set by OpenGraphJob from its background thread and cleared by close(); isOpen() is true only
	 * while it is non-null.
	 */
	private ETLGraph currentGraph;
	private IFile graphFile;

	private IDataSenseService dataSenseService;

	private ProgressBar progressBar;

	private Label progressMsg;

	private CommandStack commandStack;

	private Composite error;

	private CLabel errorMessageLabel;

	private IInputArgumentsAccessor inputArgument;

	private IMuleFlowProvider muleFlowProvider;

	private final EventBus bus;

	private IResourceChangeListener resourceChangeListener;

	/**
	 * Shared with SaveGraphJob, which sets it during the write; onFileChanged ignores content
	 * changes while it is true.
	 */
	private ObjectHolder<Boolean> isSaving = new ObjectHolder<Boolean>(Boolean.valueOf(false));

	private IDataMapperFlow dataMapperFlow;

	/**
	 * Inner stack inside dataMapperEditor that switches between the mapping editor and the preview
	 * panel.
	 */
	private StackLayout dataMapperEditorLayout;

	/**
	 * The command stack and bus must be assigned before createControl, because the listeners it
	 * registers capture both.
	 */
	public DataMapperEditor(Composite parent, int style, CommandStack commandStack, EventBus bus) {
		super(parent, style);
		this.commandStack = commandStack;
		this.bus = bus;
		editorLayout = new StackLayout();
		editorLayout.marginHeight = 0;
		setLayout(editorLayout);
		createControl(this);
	}

	public void createControl(Composite parent) {
		createDataMapperEditor(this);
		createErrorComposite();
		loading = new Composite(parent, SWT.NONE);
		loading.setLayout(new GridLayout());
		loading.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.progressMsg = new Label(loading, SWT.NONE);
		progressMsg.setText(LOADING_MSG);
		progressMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
		this.progressBar = new ProgressBar(loading, SWT.SMOOTH);
		progressBar.setToolTipText(LOADING_MSG);
		progressBar.setMinimum(0);
		// Progress runs 0..5: loading() sets 0, open sets 1, and OpenGraphJob reports 2, 3 and 4
		// as it parses, builds and opens.
		progressBar.setMaximum(5);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_ADDED, new IAddInputArgumentListener() {

			@Override
			public void addInputArgument(InputArgument inputArgument) {
				// The adapter wraps currentGraph as it is when the event arrives, so the command
				// edits whichever graph is open; running it through the stack makes it undoable
				// and marks the editor dirty.
				commandStack.execute(new AddInputArgumentCommand(new InputArgumentHandlerAdapter(currentGraph), inputArgument));
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_REMOVED, new IRemoveInputArgumentListener() {

			@Override
			public void removeInputArgument(InputArgument inputArgument) {
				commandStack.execute(new RemoveInputArgumentCommand(new InputArgumentHandlerAdapter(currentGraph), inputArgument));
			}
		});
		
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_EDITOR_CHANGED, new IMappingEditorChangedListener() {
			
			@Override
			public void onMappingEditorChanged(MappingEditorType type) {
				// Any type other than Preview shows the mapping editor.
				if (type == MappingEditorType.Preview) {
					dataMapperEditorLayout.topControl = getPreviewPanel();
				} else {
					dataMapperEditorLayout.topControl = getMappingEditor();
				}
				dataMapperEditor.layout();
				
			}
		});
		
		new DataMapperValidator(bus);
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Registered here and again by each open(IFile, ...); close() removes it.
		resourceChangeListener = new IResourceChangeListener() {

			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				try {
					if (event.getDelta() == null) {
						return;
					}
					event.getDelta().accept(new IResourceDeltaVisitor() {

						@Override
						public boolean visit(IResourceDelta delta) throws CoreException {
							// Non-file resources return true so the visitor descends into folders
							// and projects; files return false.
							if (!(delta.getResource() instanceof IFile)) {
								return true;
							}

							final IFile deltaRes = (IFile) delta.getResource();
							final int flags = delta.getFlags();
							switch (delta.getKind()) {
							case IResourceDelta.CHANGED:
								// Only content changes count; marker-only or other flag changes on
								// the file are ignored.
								if ((IResourceDelta.CONTENT & flags) != 0) {
									onFileChanged(deltaRes);
								}
								break;
							}
							return false;
						}
					});
				} catch (CoreException e) {
					Activator.logError("Error while checking on resources", e);
				}
			}
		};
		workspace.addResourceChangeListener(resourceChangeListener);
	}
	
	private void createErrorComposite() {
		// A CLabel used as a container holding a centred composite with the icon and message
		// label.
		this.error = new CLabel(this, SWT.NONE);
		Color color = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		error.setBackground(color);
		GridData layoutData2 = new GridData(GridData.FILL_BOTH);
		layoutData2.grabExcessHorizontalSpace = true;
		layoutData2.grabExcessVerticalSpace = true;
		error.setLayoutData(layoutData2);
		Image image = DataMapperImages.get().getImageByPath("icons/datamapper-noconfiguration-128x128.png");
		Composite centeredComposite = new Composite(error, SWT.NONE);
		centeredComposite.setBackground(color);
		centeredComposite.setLayout(new GridLayout(1,  false));
		this.errorMessageLabel = new CLabel(centeredComposite, SWT.NONE);
		errorMessageLabel.setBackground(color);
		errorMessageLabel.setAlignment(SWT.CENTER);
		errorMessageLabel.setImage(image);
		centeredComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		error.setLayout(new GridLayout(1, false));
	}
	

	protected void createDataMapperEditor(Composite parent) {
		dataMapperEditor = new Composite(parent, SWT.BOTTOM);
		dataMapperEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		dataMapperEditorLayout = new StackLayout();
		dataMapperEditor.setLayout(dataMapperEditorLayout);
		setMappingEditor(new TreeMappingEditor(dataMapperEditor, SWT.NONE, commandStack, bus));
		setPreviewPanel(new PreviewPanel(dataMapperEditor, SWT.NONE, this, commandStack, bus));
		dataMapperEditorLayout.topControl = getMappingEditor();
		dataMapperEditor.layout();
	}
	
	/**
	 * Returns false only for a null file; true means the load job was scheduled, not that the
	 * graph loaded.
	 */
	public boolean open(IFile graphFile, final IDataSenseService dataSenseService) {
		if (graphFile != null) {
			// Any previous flow is closed first, which also removes the workspace listener; it is
			// re-added here.
			if (dataMapperFlow != null) {
				close();
			}
			ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener);

			loading();

			final OpenGraphJob openJob = new OpenGraphJob("Open Graph Job", graphFile, dataSenseService);
			openJob.setPriority(Job.SHORT);
			progressBar.setSelection(1);
			openJob.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					// Failures return CANCEL_STATUS and show their own error, so only a successful
					// parse reaches open(IDataMapperFlow).
					if (event.getResult() == Status.OK_STATUS) {
						// syncExec makes the job finish only after the editor has been populated
						// on the UI thread.
						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								try {
									// The editor may have been disposed while the job ran in the
									// background.
									if (!isDisposed()) {
										open(openJob.getMappingFlow());
									}
								} catch (IllegalArgumentException e) {
									displayError("Oops, something is broken. \n Please refresh your workspace and try again.");
									throw new RuntimeException(e);
								}

							}
						});
					}
				}
			});
			openJob.schedule();
			return true;
		}
		return false;
	}
	
	private void onFileChanged(final IFile file) {
		// Changes to any file other than the one currently open are ignored.
		if (!Compare.equals(file, getGraphFile())) {
			return;
		}

		if (!isSaving.get()) {
			// A fresh handle is resolved from the workspace root for the same path and passed to
			// open.
			final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(file.getFullPath());

				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						// With unsaved edits the user decides whether to reload; with a clean
						// stack the file is reloaded without asking.
						if (commandStack.isDirty()) {
							// ask if the user wants to replace the graph editor contents
							final boolean replace = MessageDialog.openQuestion(getShell(), "DataMapper changed", "The data-mapper file '" + file.getFullPath()
									+ "' has been changed on" + " the file system. Do you want to replace the graph editor contents with these changes?");
							if (replace) {
								open(newFile, dataSenseService);
							}
						} else {
							if (!isDisposed()) {
								open(newFile, dataSenseService);
							}
						}
					}
				});
			}
	}

	public boolean isOpen() {
		if (getCurrentGraph() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void close() {
		// Two close events are fired, with true before the state is cleared and false after it.
		bus.fireEvent(new ClosedDataMapperFlowEvent(true));
		dataMapperFlow = null;
		setCurrentGraph(null);
		setGraphFile(null);
		if (!isDisposed()) {
			layout();
		}
		bus.fireEvent(new ClosedDataMapperFlowEvent(false));
		// Stops file-change tracking until the next open(IFile, ...) adds the listener again.
		if (resourceChangeListener != null) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			workspace.removeResourceChangeListener(resourceChangeListener);
		}
	}

	public void loading() {
		updateStatus(0, LOADING_MSG);
		editorLayout.topControl = loading;
		layout();
	}

	@Override
	public void save() {

		// Does nothing unless both a graph and a flow are loaded.
		if (isOpen() && dataMapperFlow != null) {

			setFocus();
			IFile file = getGraphFile();
			
			// The job writes asynchronously, and the save location is marked only once the write
			// succeeds and only while the stack still ends with the command that was saved.
			final Command savedCommand = commandStack.getUndoCommand();
			SaveGraphJob job = new SaveGraphJob(getCurrentGraph(), file, bus, dataMapperFlow, isSaving);
			job.setPriority(Job.SHORT);
			job.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					// A failed write leaves the save location unmarked, so the editor stays dirty.
					if (event.getResult() != null && event.getResult().isOK()) {
						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (commandStack.getUndoCommand() == savedCommand) {
									commandStack.markSaveLocation();
								}
							}
						});
					}
				}
			});
			// The false event is fired before the write starts; SaveGraphJob fires the true event
			// after the file is written.
			bus.fireEvent(new SavedDataMapperFlowEvent(dataMapperFlow, false));
			job.schedule();
		}
	}

	public void displayError(String errorMessage) {
		Image image = DataMapperImages.get().getImageByPath("icons/datamapper-noconfiguration-128x128.png");
		this.errorMessageLabel.setText(errorMessage);
		this.errorMessageLabel.setImage(image);
		this.error.layout();
		this.editorLayout.topControl = error;
		layout();

	}

	@Override
	public void open(IDataMapperFlow dataMapperFlow) {
		// Expects currentGraph to have been set already by OpenGraphJob, because the
		// input-argument event below wraps it.
		this.dataMapperFlow = dataMapperFlow;
		editorLayout.topControl = dataMapperEditor;
		layout();
		if (getInputArgument() != null) {
			bus.fireEvent(new InputArgumentLoadedEvent(new InputArgumentAccessorDecorator(getInputArgument(), new InputArgumentHandlerAdapter(
					currentGraph), currentGraph)));
		}
		if (getMuleFlowProvider() != null) {
			bus.fireEvent(new MuleFlowProviderLoadedEvent(getMuleFlowProvider()));
		}
		bus.fireEvent(new OpenDataMapperFlowEvent(dataMapperFlow));
	}

	/**
	 * @return the dataMapperFlow
	 */
	public IDataMapperFlow getDataMapperFlow() {
		return dataMapperFlow;
	}

	public void setCurrentGraph(ETLGraph currentGraph) {
		this.currentGraph = currentGraph;
	}

	public ETLGraph getCurrentGraph() {
		return currentGraph;
	}

	public void setGraphFile(IFile graphFile) {
		this.graphFile = graphFile;
	}

	public IFile getGraphFile() {
		return graphFile;
	}

	public void setMappingEditor(TreeMappingEditor mappingEditor) {
		this.mappingEditor = mappingEditor;
	}

	public TreeMappingEditor getMappingEditor() {
		return mappingEditor;
	}
	
	
	
	public PreviewPanel getPreviewPanel() {
		return previewPanel;
	}

	public void setPreviewPanel(PreviewPanel previewPanel) {
		this.previewPanel = previewPanel;
	}

	/**
	 * Callable from any thread: the widget update is posted to the UI thread and skipped once the
	 * progress bar is disposed.
	 */
	public void updateStatus(final int selection, final String message) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!progressBar.isDisposed()) {
					progressBar.setSelection(selection);
					progressBar.setToolTipText(message);
					progressMsg.setText(message);
				}
			}
		});
	}
	
	private void setDataSenseService(IDataSenseService dataSenseService2) {
		this.dataSenseService = dataSenseService2;
	}
	
	


	public void setInputArgument(IInputArgumentsAccessor inputArgument) {
		this.inputArgument = inputArgument;
	}
	
	public IInputArgumentsAccessor getInputArgument() {
		return inputArgument;
	}

	public void setMuleFlowProvider(IMuleFlowProvider muleFlowProvider) {
		this.muleFlowProvider = muleFlowProvider;
	}
	
	public IMuleFlowProvider getMuleFlowProvider() {
		return muleFlowProvider;
	}
	
	
	/**
	 * A non-static inner job that writes the editor's currentGraph, graphFile and dataSenseService
	 * fields from its worker thread.
	 */
	protected final class OpenGraphJob extends Job {

		private final IFile graphFile;
		private IDataMapperFlow mappingFlow;
		private IDataSenseService dataSenseService;

		private OpenGraphJob(String name, IFile graphFile, IDataSenseService dataSenseService2) {
			super(name);
			this.graphFile = graphFile;
			this.dataSenseService = dataSenseService2;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Refreshes a file that is out of sync with the file system, so the builder reads
				// current content.
				if (!graphFile.isSynchronized(IResource.DEPTH_ZERO)) {
					graphFile.refreshLocal(IResource.DEPTH_ZERO, null);
				}

				updateStatus(2, "Parsing mapping graph");
				setCurrentGraph(new ETLGraphBuilder().buildGraphModel(graphFile));

				updateStatus(3, "Creating mapping model");
				
				this.mappingFlow = CloverDataMapperFlowFactory.createFromETLGraph(getCurrentGraph(), dataSenseService, graphFile.getProject());
				this.mappingFlow.setFile(graphFile);
				

				// The file and service are recorded only after parsing and model creation succeed.
				setGraphFile(graphFile);

				setDataSenseService(dataSenseService);

				updateStatus(4, "Opening editor");
			} catch (ETLGraphFormatException e) {
				e.printStackTrace();
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						displayError("Oops, something is broken. \n Please refresh your workspace and try again.");

					}
				});
				// CANCEL_STATUS makes the done listener in open skip opening the flow; the error
				// view is posted separately.
				return Status.CANCEL_STATUS;
			} catch (CoreException e) {
				e.printStackTrace();
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						displayError("Oops, something is broken. \n Please refresh your workspace and try again.");
					}
				});
				return Status.CANCEL_STATUS;

			} 
			return Status.OK_STATUS;
		}

		public IDataMapperFlow getMappingFlow() {
			return mappingFlow;
		}

		public void setMappingFlow(IDataMapperFlow mappingFlow) {
			this.mappingFlow = mappingFlow;

		}

	}

	/**
	 * Static, so it keeps no reference to the editor; everything it uses is passed to the
	 * constructor.
	 */
	protected static class SaveGraphJob extends Job {
		private final ETLGraph graph;
		private final IFile file;
		EventBus bus;
		IDataMapperFlow flow;
		private ObjectHolder<Boolean> isSaving;

		public SaveGraphJob(ETLGraph graph, IFile file, EventBus bus, IDataMapperFlow flow, ObjectHolder<Boolean> isSaving) {
			super("Saving " + graph.getPropertyValue(ETLGraph.NAME_PROPERTY).toString());
			this.graph = graph;
			this.file = file;
			this.bus = bus;
			this.flow = flow;
			this.isSaving = isSaving;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Raised before the write and cleared after the saved event or after a
				// CoreException.
				isSaving.set(true);
				DataMapperResourceUtils.createOrUpdate(graph, file);
				// syncExec fires the saved event on the UI thread before isSaving is cleared.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						bus.fireEvent(new SavedDataMapperFlowEvent(flow, true));
					}
				});
				isSaving.set(false);
			} catch (CoreException e) {
				e.printStackTrace();
				isSaving.set(false);
				// Returning the exception's status gives a non-OK result, so save() does not mark
				// the save location.
				return e.getStatus();
			}
			return Status.OK_STATUS;
		}

	}

}
