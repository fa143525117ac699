/*
 * Turns an open event from a JFace viewer into a call to the subclass's doEdit with the first
 * selected TreeNode, while keeping the editing context current from the event bus. The constructor
 * subscribes to three bus events. Opening a data mapper flow stores that flow and wraps it in a
 * new XPath context provider. Loading a Mule flow provider stores it. Association selection
 * changes store the selected association, or clear it on unselect. Subclasses read these values
 * through the getters inside doEdit, so each one stays null until its event has been fired.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IMuleFlowProviderListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.rule.actions.DataMapperFlowXPahtConentProvider;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeNode;
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class AbstractMetadataOpenListener implements IOpenListener {

    
	private EventBus bus;
	private CommandStack stack;
	private IXPathContextProvider contextProvider;
	/**
	 * Last association reported by the bus; null before any selection and again after any
	 * unselect.
	 */
	private IMetadataAssociation currentMapping;
    private IDataMapperFlow flow;
    private IMuleFlowProvider muleFlowProvider;
	
    /**
     * Receives the first element of the opened selection; under the IStructuredSelection contract
     * an empty selection yields null here.
     */
    public abstract void doEdit(TreeNode element);
    
	public AbstractMetadataOpenListener(EventBus bus, CommandStack stack) {
		setBus(bus);
		setStack(stack);
		
		getBus().registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
            
            @Override
            public void onOpenDataMapperFlow(final IDataMapperFlow flow) {
                // Both values are replaced together on each flow-open event, so the context
                // provider is rebuilt for whichever flow was opened last.
                AbstractMetadataOpenListener.this.setFlow(flow);
                AbstractMetadataOpenListener.this.setContextProvider(new DataMapperFlowXPahtConentProvider(flow));
            }
        }); 
		
		getBus().registerListener(DataMapperEventTypes.ON_MULE_FLOW_PROVIDER_LOADED, new IMuleFlowProviderListener() {  
			
			@Override
			public void onMuleFlowProviderLoaded(IMuleFlowProvider muleFlowProvider) {
				AbstractMetadataOpenListener.this.setMuleFlowProvider(muleFlowProvider);
			}
		});
		
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {
            
            @Override
            public void onAssociationSelected(IMetadataAssociation mapping) {
                AbstractMetadataOpenListener.this.setCurrentMapping(mapping);
            }

            @Override
            public void onAssociationUnselected(IMetadataAssociation mapping) {
                // Unselecting clears the mapping whichever association was unselected, so doEdit
                // may see null.
                AbstractMetadataOpenListener.this.setCurrentMapping(null);
            }
        });
	}
	
	@Override
	public void open(OpenEvent event) {
		// Both casts assume the viewer produces a structured selection of TreeNode elements; any
		// other element type throws ClassCastException.
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		TreeNode node = (TreeNode) selection.getFirstElement();
		doEdit(node);
	}

	public IXPathContextProvider getContextProvider() {
		return contextProvider;
	}
	
	public void setFlow(IDataMapperFlow flow) {
        this.flow = flow;
    }
	
	public IDataMapperFlow getFlow() {
        return flow;
    }
	
	public void setContextProvider(IXPathContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }
	
	public void setCurrentMapping(IMetadataAssociation currentMapping) {
        this.currentMapping = currentMapping;
    }
	
	public IMetadataAssociation getCurrentMapping() {
        return currentMapping;
    }
	
	public void setBus(EventBus bus) {
		this.bus = bus;
	}
	
	public EventBus getBus() {
		return bus;
	}

	public void setStack(CommandStack stack) {
		this.stack = stack;
	}
	
	public CommandStack getStack() {
		return stack;
	}

    public void setMuleFlowProvider(IMuleFlowProvider muleFlowProvider) {
    	this.muleFlowProvider = muleFlowProvider;
    }

    public IMuleFlowProvider getMuleFlowProvider() {
    	return muleFlowProvider;
    }
}
