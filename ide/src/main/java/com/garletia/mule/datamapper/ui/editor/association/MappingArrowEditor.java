/*
 * Hosts the arrow widget that draws the arrows of the current mapping, and keeps it in step with
 * an event bus. The constructor stores the bus, builds the widget tree, and wires a content
 * provider, a style provider and an updater service to the painter. It then listens for opened
 * flows and pushes each one into the widget through open. Bus registrations made through
 * unregisterOnDispose are tied to the composite's lifetime and dropped when it is disposed.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.MetadataAssociationSelectedEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.widget.ArrowComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.mule.tooling.utils.eventbus.EventBus;
import org.mule.tooling.utils.eventbus.EventRegistrationHandler;

public class MappingArrowEditor extends Composite {
 
	public static final String STRUCTURE_MAPPING = "Current Element Mapping";
 	
	private ArrowComposite mappingArrows;
	private EventBus bus;
	private IDataMapperFlow dmFlow; 

	public MappingArrowEditor(Composite parent, int style, EventBus bus) {
		super(parent, style);
		// The bus must be stored before createControl runs, because the style provider, the
		// updater service and the selection listeners all register on it there.
		this.bus=bus;
		FillLayout layout = new FillLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		createControl(this);
		
		registerListeners(bus);
	}
	
	
	/**
	 * Every time a flow is opened on the bus it replaces the one shown here, so this editor always
	 * shows the latest flow opened, until it is disposed.
	 */
	protected void registerListeners(EventBus bus) {
		unregisterOnDispose(bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						open(flow);
					}
				}));
		
	}

	/**
	 * Unregisters the given bus registration when this composite is disposed, so the bus stops
	 * calling listeners that reach into a disposed widget.
	 */
	private void unregisterOnDispose(final EventRegistrationHandler registration) {
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				registration.unregister();
			}
		});
	}

	protected void createControl(Composite mapper) {
		GridLayout layout=new GridLayout();
		layout.verticalSpacing=0;
		layout.marginWidth=0;
		layout.marginHeight=0;
		
		Group fieldMapping=new Group(mapper,SWT.NONE);
		fieldMapping.setLayout(layout);
		
		// The painter field must be set here, before the getArrowPainter calls below, which would
		// otherwise return null.
		setArrowPainter(new ArrowComposite(fieldMapping,SWT.NONE));
		getArrowPainter().setMarginHeight(35);
		
		GridData arrowData=new GridData(GridData.FILL_BOTH);
		
		getArrowPainter().setLayoutData(arrowData);
		MappingArrowContentProvider dataProvider = new MappingArrowContentProvider(true,true);
		getArrowPainter().setContentProvider(dataProvider);
		
		MappingArrowStyleProvider styleProvider=new MappingArrowStyleProvider(getArrowPainter(), bus);
		getArrowPainter().setStyleProvider(styleProvider);
		
		// register updater
		new MappingArrowUpdaterService(getArrowPainter()).start(bus);
		// Both providers follow the selected association through the bus, and registering them
		// this way ties those registrations to this composite's dispose.
		addAssociationSelectionListener(styleProvider);
		addAssociationSelectionListener(dataProvider );
		
	}
	
	/**
	 * Stores the flow, hands it to the painter as input, then reloads and redraws; the reload
	 * comes first so that the repaint uses content from the new flow.
	 */
	public void open(IDataMapperFlow mapperFlow){
		setDataMapperFlow(mapperFlow);
		getArrowPainter().setIntput(mapperFlow);
		getArrowPainter().reload();
		getArrowPainter().redraw();
		
	}
	
	public void addAssociationSelectionListener(IAssociationSelectionListener listener){
		unregisterOnDispose(bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, listener));
	}
	
	public void setArrowPainter(ArrowComposite arrowPainter) {
		this.mappingArrows = arrowPainter;
	}

	public ArrowComposite getArrowPainter() {
		return mappingArrows;
	}
	
	/**
	 * This method and fireMappingUnselected differ only in the boolean passed to the event: true
	 * here, false there.
	 */
	protected void fireMappingSelected(IMetadataAssociation selectedMapping){
		bus.fireEvent(new MetadataAssociationSelectedEvent(selectedMapping,true));
	}
	
	protected void fireMappingUnselected(IMetadataAssociation selectedMapping){
		bus.fireEvent(new MetadataAssociationSelectedEvent(selectedMapping,false));
	}
	

	public void setDataMapperFlow(IDataMapperFlow dataMapperFlow) {
		this.dmFlow = dataMapperFlow;
	}

	public IDataMapperFlow getDataMapperFlow() {
		return dmFlow;
	}

	

}
