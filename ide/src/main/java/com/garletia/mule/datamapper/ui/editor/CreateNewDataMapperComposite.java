/*
 * Builds an inline panel for creating a new data mapping, made of a message logger, a name and
 * path properties page, an input/output selection page and a Create mapping button. The button
 * checks both pages, then runs generation. When either side uses XML metadata it uses the
 * filterable operation. On success it compiles the flow into a file and announces it on the
 * editor's event bus. The composite also acts as the flow and project accessor for the pages it
 * creates, and it creates the flow lazily on first access. A listener on the core event bus
 * refreshes the selection page whenever a DataSense job completes, and it is removed when the
 * composite is disposed.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.editor.event.CreateDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperCompiler;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;
import com.garletia.mule.datamapper.ui.graph.impl.CloverDataMapperFlowFactory;
import com.garletia.mule.datamapper.ui.graph.impl.DataMapperCompilerImpl;
import com.garletia.mule.datamapper.ui.graph.impl.DataMapperFlowImpl;
import com.garletia.mule.datamapper.ui.graph.impl.GraphBuilderImpl;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.wizard.DataMapperPropertiesPage;
import com.garletia.mule.datamapper.ui.wizard.IDataMapperFlowAccessor;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFormatPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.IMuleProjectAccessor;
import com.garletia.mule.datamapper.ui.wizard.InputOutputSelectionPage;
import com.garletia.mule.datamapper.ui.wizard.XMLMetadataPropertiesPanel;
import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.event.CoreEventTypes;
import org.mule.tooling.core.event.IDataSenseJobListenerAdapter;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;
import org.mule.tooling.model.messageflow.MessageFlowNode;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.ui.widgets.IMessageStatusChangedListener;
import org.mule.tooling.ui.widgets.MessageLogger;
import org.mule.tooling.ui.widgets.MessageStatus;
import org.mule.tooling.utils.eventbus.EventBus;
import org.mule.tooling.utils.eventbus.EventBusHelper;
import org.garletia.mule.metadata.IDataSenseService;

public class CreateNewDataMapperComposite extends Composite implements IDataMapperFlowAccessor, IMuleProjectAccessor {

	private static final String ERROR_MESSAGE = "Un expected exception while trying to create mapping";
	private static final String ERROR_TITLE = "DM Found an unexpected exception";
	/**
	 * Stays null until getDataMapperFlow first creates it.
	 */
	private IDataMapperFlow flow;
	private IMuleApplicationProject muleProject;
	/**
	 * Editor bus that receives the creation event; it is separate from the core bus used for
	 * DataSense notifications.
	 */
	private EventBus bus;
	private IDataSenseService service;
	private MuleConfiguration muleConfiguration;
	private DataMapperPropertiesPage dataMapperPropertiesPage;
	private InputOutputSelectionPage inputOutputSelectionPage;
	private DataMapperComponentDecorator dmComponent;
	private MessageLogger logger;
	private EventBusHelper eventBusHelper;

	public CreateNewDataMapperComposite(final Composite parent, final EventBus bus, final IMuleProject muleProject, final DataMapperComponentDecorator dmComponent, final IDataSenseService service, MuleConfiguration muleConfiguration) {
		super(parent, SWT.NONE);
		this.bus = bus;
		this.muleProject = (IMuleApplicationProject) MuleProjectKind.APPLICATION.adapt(muleProject);
		this.dmComponent = dmComponent;
		this.service = service;
		this.muleConfiguration = muleConfiguration;
		final GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.verticalSpacing = 1;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		setBackgroundMode(SWT.INHERIT_FORCE);
		// createControl runs before the listener is registered, so the selection page already
		// exists by the time a DataSense event can arrive.
		createControl(this);
		eventBusHelper = new EventBusHelper();
		eventBusHelper.registerListener(MuleCorePlugin.getEventBus(), CoreEventTypes.ON_DATASENSE_JOB_EVENT, new IDataSenseJobListenerAdapter() {
				
			@Override
			public void onDataSenseJobSuccessfulCompletion(IMuleProject muleProject, MessageFlowNode node) {
				// syncExec runs the refresh on the UI thread and blocks the notifying thread until
				// onEnter returns.
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						if (inputOutputSelectionPage != null)
							inputOutputSelectionPage.onEnter();
						
					}
				});
			}
		});
		// A disposed parent does not call dispose() on this composite, so the listener is also
		// unregistered when the widget itself is disposed.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				eventBusHelper.unregister();
			}
		});
	}
	
	
	@Override
	public void dispose() {
		// Unregisters the listener, then lets the super class dispose the widgets.
		if(eventBusHelper != null)
			eventBusHelper.unregister();
		super.dispose();
	}
	
	protected void createControl(final Composite parent) {
		logger = new MessageLogger(parent, SWT.NONE);
		logger.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both pages are given this composite, which implements the flow and project accessor
		// interfaces below.
		dataMapperPropertiesPage = new DataMapperPropertiesPage(this, this);
		inputOutputSelectionPage = new InputOutputSelectionPage(this, this, this.service, this.muleConfiguration, this.dmComponent, logger, 2);
		inputOutputSelectionPage.setBackgroundColor(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// Creation order fixes the one-column layout: the logger, then the properties page, then
		// the selection page, then the button.
		dataMapperPropertiesPage.createControl(parent);
		dataMapperPropertiesPage.setDataMappingFlowName("DataMapper");
		inputOutputSelectionPage.createControl(parent);
		// Both pages are entered once here; the selection page is entered again after each
		// DataSense job.
		dataMapperPropertiesPage.onEnter();
		inputOutputSelectionPage.onEnter();
		// Keeps the suggested name in step with the input and output choices, updating it after
		// each selection settles.
		inputOutputSelectionPage.getInputComboViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				updateName();
			}
		});
		inputOutputSelectionPage.getOutputComboViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				updateName();
			}
		});
		
		updateName();
		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = SWT.CENTER;
		final Button create = new Button(parent, SWT.NONE);
		create.setText("Create mapping");
		create.setLayoutData(layoutData);
		create.addSelectionListener(new SelectionListener() {

			public void widgetSelected(final SelectionEvent e) {
				// Deriving the name again before the check replaces any hand-edited name whenever
				// both panels are set.
				updateName();
				boolean complete = isComplete();
				if (complete) {
					 // Runs only after both pages pass the checks, and before the selection page's
					 // beforeFinish.
					 dataMapperPropertiesPage.onExit();
					try {
						inputOutputSelectionPage.beforeFinish();
						
						boolean isSuccess = true;
						// XML on either side selects the operation that offers element filtering.
						// Both operations return false on cancel or error, which skips
						// compilation.
						if(isFilterableMappingOperation(inputOutputSelectionPage)) {
							CreateFilterableMappingOperation createMappingOperation = new CreateFilterableMappingOperation(getShell(), inputOutputSelectionPage);
							isSuccess = createMappingOperation.execute();
						} else {
							CreateMappingOperation createMappingOperation = new CreateMappingOperation(getShell(), inputOutputSelectionPage);
							isSuccess = createMappingOperation.execute();
						}
						
						if(isSuccess) {
							inputOutputSelectionPage.afterFinish();
							// The cast requires the flow, including one given through
							// setDataMapperFlow, to be a DataMapperFlowImpl. Its Clover graph is
							// compiled into a file named by the properties page, and that file is
							// stored on the flow before the event is fired.
							IGraphBuilder graphBuilder = GraphBuilderImpl.createGraphBuilder(((DataMapperFlowImpl) getDataMapperFlow()).getRelatedCloverGraph());
							IDataMapperCompiler compiler = new DataMapperCompilerImpl(graphBuilder, dataMapperPropertiesPage.getDataMappingFlowFileName(), getMuleProject());
							getDataMapperFlow().setFile(compiler.compile(getDataMapperFlow()));
							bus.fireEvent(new CreateDataMapperFlowEvent(getDataMapperFlow()));
						}
							
					} catch (CoreException e1) {
						// If any step above throws CoreException, the message is shown and the
						// remaining steps are skipped.
						WidgetUtils.showException(ERROR_TITLE, ERROR_MESSAGE, e1);
					}
				}
			}

			public void widgetDefaultSelected(final SelectionEvent e) {
			}
		});
		// The button follows the logger: an ERROR status disables it, and any other status enables
		// it.
		logger.addStatusChangeListener(new IMessageStatusChangedListener() {
			public void statusChanged(final MessageStatus status, final String message) {
				create.setEnabled(status != MessageStatus.ERROR);
			}
		});
		// Calling isComplete here also writes the first error message, if there is one, to the
		// logger.
		create.setEnabled(isComplete());
	}

	/**
	 * If one of the panels is xml, then it should be a filterable operation
	 */
	protected boolean isFilterableMappingOperation(
			InputOutputSelectionPage inputOutputSelectionPage) {
		
		IMetadataFormatPropertiesPanel inputPropertiesPanel = inputOutputSelectionPage.getInputPropertiesPanel();
		IMetadataFormatPropertiesPanel ouputPropertiesPanel = inputOutputSelectionPage.getOuputPropertiesPanel();
		
		// Returns false only when neither panel is XML; XML input with a non-XML output, for
		// example, gives true.
		if(!(inputPropertiesPanel instanceof XMLMetadataPropertiesPanel) && !(ouputPropertiesPanel instanceof XMLMetadataPropertiesPanel)) {
			return false;
		}
		return true;
	}


	/**
	 * Example: metadata names Orders and Invoices give Orders To Invoices. A null name appears as
	 * the text null, and nothing changes while either panel is unset.
	 */
	protected void updateName() {
		IMetadataFormatPropertiesPanel selectedInputFormat = inputOutputSelectionPage.getInputPropertiesPanel();
		IMetadataFormatPropertiesPanel selectedOutputFormat = inputOutputSelectionPage.getOuputPropertiesPanel();
		if (selectedInputFormat != null && selectedOutputFormat != null) {
			dataMapperPropertiesPage.setDataMappingFlowName(new StringBuilder(String.valueOf(selectedInputFormat.getMetadataName())).append(" To ").append(selectedOutputFormat.getMetadataName()).toString());
		}
	}

	public IDataMapperFlow getDataMapperFlow() {
		// The flow is created from the project current at first access; a later setMuleProject
		// does not replace an existing flow.
		if (flow == null) {
			setDataMapperFlow(createDataMapperFlow());
		}
		return flow;
	}

	public void setDataMapperFlow(final IDataMapperFlow flow) {
		this.flow = flow;
	}

	public IMuleApplicationProject getMuleProject() {
		return muleProject;
	}

	public void setMuleProject(final IMuleProject project) {
		// Adapted the same way as in the constructor.
		this.muleProject = (IMuleApplicationProject) MuleProjectKind.APPLICATION.adapt(project);
	}

	public IDataMapperFlow createDataMapperFlow() {
		return CloverDataMapperFlowFactory.createNewDataMapperFlow(getMuleProject());
	}

	/**
	 * Both pages are always checked, so when both fail, the input/output message is the one left
	 * in the logger.
	 */
	protected boolean isComplete() {
		boolean pageComplete = dataMapperPropertiesPage.isPageComplete();
		if (!pageComplete) {
			logger.showErrorMessage("Verify name and path are correctly configured");
		}
		boolean inputOutputComplete = inputOutputSelectionPage.isPageComplete();
		if (!inputOutputComplete) {
			logger.showErrorMessage("Data Mapper Input/Output are not correctly configured");
		}
		boolean complete = pageComplete && inputOutputComplete;
		if (complete) {
			// A null message is sent only when both pages pass, and it replaces any earlier error
			// message.
			logger.showErrorMessage(null);
		}
		return complete;
	}
}
