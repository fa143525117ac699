/*
 * Hosts the graphical DataMapper mapping editor as a properties page for a DataMapper pattern node
 * in a Mule message flow. createControl builds a DataMapperEditor with its own CommandStack and,
 * once per instance, registers event-bus listeners. onOpen observes the node, resolves the mapping
 * graph file through a DataMapperComponentDecorator, and opens it with a DataSense service built
 * from the flow tree. Input-argument events become commands on the message-flow editor's stack,
 * while save and close decisions follow the mapping stack's dirty state. Mapping metadata is
 * pushed to the project metadata cache on a background pool. The setters supply the project, flow
 * editor and edit part that handles, onOpen and the listeners read, so they need to be called
 * first.
 */
package com.garletia.mule.datamapper.ui.view;

import com.garletia.mule.datamapper.ui.actions.RedoAction;
import com.garletia.mule.datamapper.ui.actions.UndoAction;
import com.garletia.mule.datamapper.ui.arguments.AddInputArgumentCommand;
import com.garletia.mule.datamapper.ui.arguments.RemoveInputArgumentCommand;
import com.garletia.mule.datamapper.ui.editor.DataMapperEditor;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IClosedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.ISavedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.wizard.IPatternEditorPartAccessor;
import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.mule.common.metadata.MetaData;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;
import org.mule.tooling.messageflow.editor.MessageFlowEditor;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.messageflow.editpart.PatternEditPart;
import org.mule.tooling.messageflow.util.MuleFlowProviderImpl;
import org.mule.tooling.metadata.cache.IMetadataCache;
import org.mule.tooling.metadata.cache.IMetadataCacheIO;
import org.mule.tooling.metadata.cache.MetadataCacheManager;
import org.mule.tooling.metadata.utils.MetadataUtils;
import org.mule.tooling.model.messageflow.IMessageFlowNode;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.model.messageflow.PatternNode;
import org.mule.tooling.model.messageflow.decorator.PatternDecorator;
import org.mule.tooling.model.messageflow.util.IMessageProcessorNode;
import org.mule.tooling.model.messageflow.util.TreeMuleConfiguration;
import org.mule.tooling.model.messageflow.util.TreeMuleConfigurationGenerator;
import org.mule.tooling.properties.editor.IPropertiesEditor;
import org.mule.tooling.properties.editor.IPropertiesTitle;
import org.mule.tooling.ui.modules.core.metadata.MetadataHelpers;
import org.mule.tooling.ui.modules.core.properties.IMessageFlowNodePropertyManager;
import org.mule.tooling.ui.modules.core.properties.IPropertyValueChangeListener;
import org.mule.tooling.utils.eventbus.EventBus;
import org.garletia.mule.metadata.DefaultDataSenseService;
import org.garletia.mule.metadata.adaptor.MuleMetaDataGenerator;

public class DataMapperGraphicalPropertiesEditor implements IPropertiesEditor<PatternEditPart> ,IPatternEditorPartAccessor,  IReOpenAware {
	/**
	 * Static, so every instance shares it; at most two metadata cache updates run at once, off the
	 * calling thread.
	 */
	private static ExecutorService metaDataExecutor = Executors.newFixedThreadPool(2);
	private DataMapperEditor editor;
	/**
	 * The mapping's own undo stack, replaced in each createControl; its dirty flag drives apply
	 * and onClose, and addActions binds undo and redo to it.
	 */
	private CommandStack stack;
	private PatternEditPart currentEditorPart;
	private MultiPageMessageFlowEditor currentMessageFlowEditor;
	private IMuleApplicationProject project;
	private IPropertiesTitle titleHandler;
	private EventBus eventBus;
	/**
	 * Added to the pattern node in onOpen and removed in onClose.
	 */
	private Observer observer;
	private boolean listenersRegistered;

	public DataMapperGraphicalPropertiesEditor(EventBus bus) {
		this.eventBus = bus;
		observer = new Observer() {
			public void update(Observable o, Object arg) {
				// Only a change reported as "name" updates the title; other notifications are
				// ignored.
				if (arg.equals("name")) {
					titleHandler.setTitleMessage(getEntity().getName());
				}
			}
		};
	}

	/**
	 * Accepts a PatternEditPart only when it is a DataMapper component and its graph file resolves
	 * against the current flow's configuration; this reads project and currentMessageFlowEditor,
	 * so both must already be set.
	 */
	public boolean handles(Object element) {
		if (element instanceof PatternEditPart) {
			PatternEditPart patternEditPart = (PatternEditPart) element;
			boolean dataMapperComponent = DataMapperComponentDecorator.isDataMapperComponent(patternEditPart);

			if (dataMapperComponent) {
				// The decorator is built from the part passed to this method.
				IFile graphFile = new DataMapperComponentDecorator((PatternDecorator) patternEditPart.getModel(), project).getGraphFile(currentMessageFlowEditor.getMuleConfiguration(), project);

				// A DataMapper component whose graph file cannot be resolved is not handled by
				// this page.
				dataMapperComponent = (graphFile != null);
			}

			return dataMapperComponent;
		}
		return false;
	}

	public void setTitleHandler(IPropertiesTitle titleHandler) {
		this.titleHandler = titleHandler;
	}

	@Override
	public void setEditElement(PatternEditPart element) {
		this.currentEditorPart = element;
	}

	public void setMuleProject(IMuleProject project) {
		// The adapted application project is used for decorators, the metadata cache and
		// DataSense.
		this.project = (IMuleApplicationProject) MuleProjectKind.APPLICATION.adapt(project);
	}

	@Override
	public Control createControl(Composite parent) {
		// A new stack per control, so undo history does not carry over from an earlier control.
		stack = new CommandStack();
		editor = new DataMapperEditor(parent, SWT.NONE, stack, eventBus);
		editor.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// INHERIT_FORCE makes child widgets take the white background too.
		editor.setBackgroundMode(SWT.INHERIT_FORCE);
		editor.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Listeners are registered once per instance. They read the current fields, so later
		// controls reuse them.
		if (!listenersRegistered) {
			registerListener(eventBus);
			listenersRegistered = true;
		}
		return editor;
	}

	private void registerListener(EventBus eventBus) {
		eventBus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_ADDED, new IAddInputArgumentListener() {
			@Override
			public void addInputArgument(InputArgument inputArgument) {
				// Argument changes alter the flow model, so they run on the message-flow editor's
				// stack; they undo with the flow and leave the mapping stack untouched.
				CommandStack commandStack = getMuleFlowCommandStack();
				commandStack.execute( new AddInputArgumentCommand(createDataMapperComponentDecorator(), inputArgument));
			}
		});

		eventBus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_REMOVED, new IRemoveInputArgumentListener() {
			@Override
			public void removeInputArgument(InputArgument inputArgument) {
				CommandStack commandStack = getMuleFlowCommandStack();
				commandStack.execute(new RemoveInputArgumentCommand(createDataMapperComponentDecorator(), inputArgument));
			}
		});
		
		eventBus.registerListener(DataMapperEventTypes.ON_SAVED_DATAMAPPER_FLOW, new ISavedDataMapperFlowListener() {
			
			@Override
			public void onSavingDataMapperFlow(IDataMapperFlow flow) {
				// Regenerates cached metadata when saving starts, from the flow the editor holds
				// at that moment.
				updateMetaDataToCache();
			}
			
			@Override
			public void onSavedDataMapperFlow(IDataMapperFlow flow) {

			}
		});
		
		eventBus.registerListener(DataMapperEventTypes.ON_CLOSED_DATAMAPPER_FLOW, new IClosedDataMapperFlowListener() {
			
			@Override
			public void onClosedDataMapperFlow() {

			}
			
			// Reports true when there is no project cache or no global reference. It reports false
			// only when the type-operation entry for the node's connector reference, operation
			// name and type value is missing.
			private boolean isMetadataInCache()
			{
				String connectorName = MetadataUtils.getGlobalReference((IMessageFlowNode) currentEditorPart.getEntity());

				Boolean isMetadataInCache = true;
				IMetadataCache projectCache = MetadataCacheManager.getCacheFor(project);
				if (projectCache != null && connectorName != null)
				{
					PatternNode messageFlowNode = getEntity();
					String typeName = MetadataHelpers.getTypeAttributeName( messageFlowNode );
					String typeValue = MetadataUtils.getTypeValue(getEntity(), typeName);
					IMetadataCacheIO typeOperationCache = projectCache.getTypeOperationCache(connectorName, MetadataUtils.getOperationName(messageFlowNode), typeValue);
					if (typeOperationCache == null) {
						isMetadataInCache = false;
					}

				}
				
				return isMetadataInCache;
			}
			
			@Override
			public void onBeforeClosingDataMapperFlow() {
				// Regenerates metadata only when no cache entry exists, so closing does not repeat
				// work already stored.
				if(! isMetadataInCache()) {
					updateMetaDataToCache();
				}
			}
		});
	}

	/**
	 * Opens only a non-null file that differs from the one shown, so reOpen with an unchanged file
	 * does nothing; input arguments are set before open.
	 */
	public void openGraphFile(IFile graphFile) {
		if (graphFile != null && !graphFile.equals(editor.getGraphFile())) {
			editor.setInputArgument(createDataMapperComponentDecorator());
			editor.open(graphFile, createDataSenseService());
		}
	}

	/**
	 * Builds the tree form of the current configuration and finds this node in it, so the
	 * DataSense service is tied to this node's place in the flow.
	 */
	protected DefaultDataSenseService createDataSenseService() {
		MuleConfiguration muleConfiguration = currentMessageFlowEditor.getMuleConfiguration();
		TreeMuleConfiguration generateTreeConfiguration = new TreeMuleConfigurationGenerator().generateTreeConfiguration(muleConfiguration);
		IMessageProcessorNode<?> node = generateTreeConfiguration.searchNodeForEntity(getEntity());
		DefaultDataSenseService dataSenseService = new DefaultDataSenseService(node, project);
		return dataSenseService;
	}

	public PatternDecorator getCurrentNode() {
		return (PatternDecorator) currentEditorPart.getModel();
	}

	public void setEditor(MultiPageMessageFlowEditor editor) {
		this.currentMessageFlowEditor = editor;
	}

	@Override
	public boolean showDataSense() {
		// DataSense it is not required
		return false;
	}

	/**
	 * With force, the editor saves directly and skips doSave's deleted-file prompt. Without force,
	 * it saves only when the mapping stack is dirty.
	 */
	public void apply(boolean force) {
		if (force) {
			this.editor.save();
		} else if (stack.isDirty()) {
			doSave();
		}
	}

	public void onClose() {
		// Detaches the observer added in onOpen.
		getEntity().deleteObserver(observer);
		if (stack.isDirty()) {
			MessageDialog dialog = new MessageDialog(null, "Save mapping", null, "Mapping has been modified. Save changes?", MessageDialog.QUESTION, new String[] { "Yes", "No" }, 0);
			int response = dialog.open();
			// Button 0 is "Yes" and the default; any other result, including dismissing the
			// dialog, skips saving.
			if (response == 0) {
				doSave();
			}
		}
		this.editor.close();
		// Clears undo and redo history once the mapping is closed, so later commands do not act on
		// a closed mapping.
		this.stack.flush();
	}

	@Override
	public void onSave() {
		this.apply(false);
	}

	public void doSave() {
		// With no graph open there is nothing to save.
		if (!this.editor.isOpen()) {
			return;
		}
		// If the file was removed outside the IDE, the user chooses whether saving should write it
		// again.
		if (!this.editor.getGraphFile().exists()) {
			MessageDialog dialog = new MessageDialog(null, "Save mapping", null, new StringBuilder().append("Mapping file '").append(this.editor.getGraphFile().getName()).append("' was deleted from your file system. Do you want to save it anyway?").toString(),
					MessageDialog.QUESTION, new String[] { "Yes", "No" }, 0);
			int response = dialog.open();
			if (response == 0) {
				this.editor.save();
			}
		} else {
			this.editor.save();
		}
	}

	public void onOpen() {
		PatternNode entity = getEntity();
		entity.addObserver(observer);
		// The observer is added even when no graph file resolves, so title renames are still
		// tracked.
		IFile graphFile = createDataMapperComponentDecorator().getGraphFile(currentMessageFlowEditor.getMuleConfiguration(), project);
		if (graphFile != null) {
			// The flow provider and input arguments are set before open, from the same project and
			// configuration.
			editor.setMuleFlowProvider(new MuleFlowProviderImpl(project, currentMessageFlowEditor.getMuleConfiguration()));
			editor.setInputArgument(createDataMapperComponentDecorator());
			editor.open(graphFile, createDataSenseService());
		}
	}

	private PatternNode getEntity() {
		return (PatternNode) getCurrentNode().getEntity();
	}

	/**
	 * The GEF stack of the message-flow editor, not the mapping's own stack.
	 */
	private CommandStack getMuleFlowCommandStack() {
		MessageFlowEditor flowEditor = currentMessageFlowEditor.getFlowEditor();
		CommandStack commandStack = flowEditor.getEditDomain().getCommandStack();
		return commandStack;
	}

	public void addActions(IToolBarManager mgr) {
		mgr.add(new UndoAction(stack));
		mgr.add(new RedoAction(stack));
	}

	public void reOpen() {
		// Resolves the graph file again from the current configuration; openGraphFile ignores it
		// when it is null or already shown.
		openGraphFile(createDataMapperComponentDecorator().getGraphFile(currentMessageFlowEditor.getMuleConfiguration(), project));
	}

	protected DataMapperComponentDecorator createDataMapperComponentDecorator() {
		// A new decorator on each call, wrapping the current node model.
		return new DataMapperComponentDecorator(getCurrentNode(), project);
	}

	public PatternEditPart getPatternEditPart() {
		return currentEditorPart;
	}

	@Override
	public boolean requiresMultiPageEditorShown() {
		return true;
	}

	@Override
	public String getHelpURL() {
		return null;
	}

	@Override
	public void addPropertyValueChangeListener(IPropertyValueChangeListener propertyListener) {

	}

	@Override
	public void removeAllPropertyValueChangeListeners() {

	}

	@Override
	public IMessageFlowNodePropertyManager getPropertiesManager() {
		return null;
	}
	
	protected void updateMetaDataToCache()
	{
		// Without an edit part there is no node to read connector or type from, so nothing is
		// cached.
		if (currentEditorPart != null)
		{
			String connectorName = MetadataUtils.getGlobalReference((IMessageFlowNode) currentEditorPart.getEntity());
			String typeName = MetadataHelpers.getTypeAttributeName((IMessageFlowNode) currentEditorPart.getEntity());
			String typeValue = MetadataUtils.getTypeValue((IMessageFlowNode) currentEditorPart.getEntity(), typeName);
	
			// The namespace under which mapping metadata is cached; the multi-page editor uses the
			// same URI for its title icon.
			final String nameSpace = "http://www.garletia.org/schema/mule/ee/data-mapper/transform";
			IDataMapperFlow dataMapperFlow = editor.getDataMapperFlow();
	
			// Skips caching when the global reference, type value or mapping flow is missing.
			if(nameSpace != null && connectorName != null && typeValue != null && dataMapperFlow != null)
			{
				// The key values are read on the calling thread; metadata generation and the cache
				// write run later on the shared pool.
				metaDataExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						IMetadataAccessor<IMappingFormatProperties> inputMetadata = dataMapperFlow.getInputMetadata();
						MetaData inputDMMetaData = MuleMetaDataGenerator.generateMetaData(inputMetadata, project);
						MetaData outputDMMetaData = MuleMetaDataGenerator.generateMetaData(dataMapperFlow.getOutputMetadata(), project);
						
						// Stores input and output metadata keyed by project, connector reference,
						// namespace and type value.
						MetadataCacheManager.add(project, connectorName, nameSpace, typeValue, inputDMMetaData, outputDMMetaData);
					}
				});
			}
		}
	}
}
