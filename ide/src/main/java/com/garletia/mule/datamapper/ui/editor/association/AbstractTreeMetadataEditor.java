/*
 * Builds an SWT panel holding a filterable, multi-select metadata tree, with a toolbar beside its
 * text filter and a context menu. The concrete actions, label provider, filters and open behavior
 * come from subclass hooks. The constructor lays out a Group; createControl then makes the
 * metadata filter, the tree viewer and the menu, and finally calls registerServices. The metadata
 * filter and label provider listen for association selection changes on the shared event bus, and
 * tree selection changes are published back onto it. The currently open data mapper flow is cached
 * from the bus for double-click editing of output arguments and for the flow provider.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.arguments.EditOutputArgumentAction;
import com.garletia.mule.datamapper.ui.editor.association.actions.EnableDisableAction;
import com.garletia.mule.datamapper.ui.editor.association.listeners.RefreshTreeAssociationListener;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.SourceMetadataElementSelectedEvent;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataFilter;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataPatternFilter;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.widget.DropdownAction;
import com.garletia.mule.datamapper.ui.widget.InfoMessage;
import com.garletia.mule.datamapper.ui.widget.ResourceFilteredTree;
import com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.dialogs.PatternFilter;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class AbstractTreeMetadataEditor extends Composite
{

	private ResourceTreeViewer treeViewer;
	private InfoMessage infoMessage;
	private EventBus bus;
	private CommandStack stack;
	private TreeMetadataFilter filter;
	/**
	 * Set only by the flow-open bus event; stays null until a flow has been opened.
	 */
	private IDataMapperFlow dmFlow;

	public AbstractTreeMetadataEditor(Composite parent, int style, final EventBus bus, CommandStack stack)
	{
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		setLayout(layout);
		setBus(bus);
		setStack(stack);

		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener()
		{

			public void onOpenDataMapperFlow(final IDataMapperFlow flow)
			{
				setDmFlow(flow);
			}
		});

		Group mapper = new Group(this, SWT.NONE);
		mapper.setLayoutData(new GridData(GridData.FILL_BOTH));
		// gridLayout is the same object as layout, so these margin and spacing settings also
		// change this composite's own layout, which the Group now shares.
		GridLayout gridLayout = layout;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 2;
		mapper.setLayout(gridLayout);

		createControl(mapper);
	}

	protected void createControl(Composite mapper)
	{
		// The filter must exist before the tree viewer is built, because the toolbar created
		// inside the filtered tree calls addFilterActions, which reads filter.
		filter = createMetadataFilter();
		setTreeViewer(createTreeViewer(mapper));
		
		ColumnViewerToolTipSupport.enableFor(getTreeViewer());
		getTreeViewer().addFilter(filter);
		getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener()
		{

			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Each selected element is assumed to be a MetadataTreeNode; with SWT.MULTI, a
				// selection of three nodes fires three events, one per node value.
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				if (!selection.isEmpty())
				{
					for (Object element : selection.toArray())
					{
						MetadataTreeNode selectedNode = (MetadataTreeNode) element;
						getBus().fireEvent(new SourceMetadataElementSelectedEvent(selectedNode.getValue()));
					}
				}
				else
				{
					// An empty selection publishes a null element so listeners can clear what they
					// show.
					getBus().fireEvent(new SourceMetadataElementSelectedEvent(null));
				}
			}
		});

		// The metadata filter and a refresh listener are registered on the bus, so they are told
		// each time an association is selected or unselected.
		addAssociationSelectionListener(filter);
		addAssociationSelectionListener(new RefreshTreeAssociationListener(getTreeViewer()));

		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(getTreeViewer().getControl());
		menuMgr.addMenuListener(createContextMenuProvider());
		// With remove-all-when-shown, JFace empties the menu before each display and the listener
		// from createContextMenuProvider refills it, so entries can depend on the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		getTreeViewer().getControl().setMenu(menu);
		
		
		// Called last, so subclasses can rely on the viewer, filter and menu already existing.
		registerServices();
	}
	

	private void createToolBar(Composite parent)
	{
		ToolBar ts = new ToolBar(parent, SWT.NONE);
		ToolBarManager manager = new ToolBarManager(ts);

		// Toolbar order is fixed: creation actions, additional actions, the edit-properties
		// action, then the filter toggle; update(true) forces the toolbar items to be created.
		addCreationActions(manager);
		addAditionalActions(manager);
		addEditPropertiesAction(manager);
		addFilterActions(manager);
		manager.update(true);
	}

	protected void addFilterActions(ToolBarManager manager) {
		// The toggle starts checked to match the filter's current enabled state.
		final EnableDisableAction enableAction = new EnableDisableAction(filter);
		enableAction.setChecked(filter.isEnabled());
		manager.add(enableAction);
	}

	private ResourceTreeViewer createTreeViewer(Composite parent)
	{
		MetadataLabelProvider labelProvider = createLabelProvider();
		PatternFilter patternFilter = new TreeMetadataPatternFilter();
		
		// This local filter is the filtered tree and shadows the field; its PatternFilter handles
		// the typed text, while the TreeMetadataFilter field is added as a separate viewer filter
		// in createControl.
		ResourceFilteredTree filter = new ResourceFilteredTree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, patternFilter, true)
		{
			@Override
			protected Composite createFilterControls(Composite parent)
			{
				Composite bar = new Composite(parent, SWT.NONE);
				bar.setLayout(new GridLayout(5, false));
				createToolBar(bar);
				Composite createFilterControls = super.createFilterControls(bar);
				createFilterControls.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Returning the bar rather than super's controls places the toolbar and the text
				// box together in the filter area, with the text box filling the remaining width.
				return bar;

			}
		};

		ResourceTreeViewer viewer = (ResourceTreeViewer) filter.getViewer();

		viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(new TreeNodeContentProvider());

		addAssociationSelectionListener(labelProvider);
		viewer.setLabelProvider(labelProvider); 
		// Hash lookup lets the viewer find items for elements quickly; it relies on the tree node
		// elements having consistent equals and hashCode.
		viewer.setUseHashlookup(true);

		viewer.addOpenListener(createOpenListener());

		return viewer;
	}

	protected ITreeViewerProvider createTreeViewerProvider()
	{
		// The provider reads the viewer on each call rather than capturing it, so it stays valid
		// if created before setTreeViewer or if the viewer is replaced.
		ITreeViewerProvider treeViewerProvider = new ITreeViewerProvider()
		{

			@Override
			public TreeViewer getTreeViewer()
			{
				return AbstractTreeMetadataEditor.this.getTreeViewer();
			}
		};
		return treeViewerProvider;
	}

	public void addAssociationSelectionListener(IAssociationSelectionListener listener)
	{
		getBus().registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, listener);
	}

	public void removeAssociationSelectionListener(IAssociationSelectionListener listener)
	{
		getBus().unRegisterListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, listener);
	}

	protected void addDoubleClickListener()
	{
		getTreeViewer().addDoubleClickListener(new IDoubleClickListener()
		{

			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				ISelection selection = event.getSelection();
				// Only tree selections are handled; the first element decides the action, and any
				// further selected nodes are ignored.
				if (selection instanceof TreeSelection)
				{
					TreeSelection treeSelection = (TreeSelection) selection;
					MetadataTreeNode treeNode = (MetadataTreeNode) treeSelection.getFirstElement();
					if (treeNode.getValue() instanceof FieldMetadata)
					{
						FieldMetadata element = (FieldMetadata) treeNode.getValue();
						
						IMetadataAccessor<IMappingFormatProperties> accessor = getMetadataAccessor();
						IMappingFormat format = accessor.getFormat();
						@SuppressWarnings("unchecked")
						IMetadataEditorActionFactory actionFactory = format.getFactory().createMetadataEditorActionFactory();
						Action editFieldAction = actionFactory.createEditFieldAction(getBus(), getStack(), element);
						if (format.getFactory().createMappingFormatSupports().supportEditMetadata()) 
						{
							editFieldAction.run();
						}
					}
					else if (treeNode.getValue() instanceof OutputArgument)
					{
						OutputArgument element = (OutputArgument) treeNode.getValue();
						// Requires a flow to have been opened, since dmFlow is null before the
						// flow-open event.
						EditOutputArgumentAction editOutputArgumentAction = new EditOutputArgumentAction(getStack(), getBus(), dmFlow.getOutputArgumentAccessor(), element);
						editOutputArgumentAction.run();
					}
				}
			}
		});
	}
	
	protected abstract IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor();

	protected DropdownAction createWizardAction(ImageDescriptor imageDescriptor, String description)
	{
		// Creates a dropdown action tied to this editor's shell and gives it the supplied icon.
		DropdownAction wizardAction = new DropdownAction(description, getShell());
		wizardAction.setImageDescriptor(imageDescriptor);
		return wizardAction;
	}

	protected abstract void addCreationActions(ToolBarManager manager);

	protected abstract void addAditionalActions(ToolBarManager manager);

	protected abstract void addEditPropertiesAction(ToolBarManager manager);

	protected abstract MetadataLabelProvider createLabelProvider();

	protected abstract IMenuListener createContextMenuProvider();

	protected abstract void registerServices();
	protected abstract TreeMetadataFilter createMetadataFilter();

	/**
	 * Supplies the listener attached to the viewer for open events on tree items.
	 */
	protected abstract IOpenListener createOpenListener();

	protected class TreeViewerProvider implements ITreeViewerProvider
	{
		@Override
		public TreeViewer getTreeViewer()
		{
			return AbstractTreeMetadataEditor.this.getTreeViewer();
		}
	}

	/**
	 * Like TreeViewerProvider, this reads the flow at call time, so it returns whichever flow the
	 * bus opened last.
	 */
	protected class DataMapperFlowProvider implements IDataMapperFlowProvider
	{
		@Override
		public IDataMapperFlow getDataMapperFlow()
		{
			return AbstractTreeMetadataEditor.this.getDmFlow();
		}
	}

	public void setTreeViewer(ResourceTreeViewer treeViewer)
	{
		this.treeViewer = treeViewer;
	}

	public ResourceTreeViewer getTreeViewer()
	{
		return treeViewer;
	}

	public void setInfoMessage(InfoMessage infoMessage)
	{
		this.infoMessage = infoMessage;
	}

	public InfoMessage getInfoMessage()
	{
		return infoMessage;
	}

	public void setBus(EventBus bus)
	{
		this.bus = bus;
	}

	public EventBus getBus()
	{
		return bus;
	}

	public void setStack(CommandStack stack)
	{
		this.stack = stack;
	}

	public CommandStack getStack()
	{
		return stack;
	}

	public void setDmFlow(IDataMapperFlow dmFlow)
	{
		this.dmFlow = dmFlow;
	}

	public IDataMapperFlow getDmFlow()
	{
		return dmFlow;
	}

}
