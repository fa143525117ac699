/*
 * Properties editor for DataMapper components with three pages: Graphical, New Mapping and
 * Configuration. While it is open, it listens for newly created mapping flows. For each one, it
 * closes the selected page, binds the component to a DataMapper global configuration for the
 * flow's file, creating one if none exists, renames the component to the flow's description and
 * shows the graphical page. After a creation, opening a mapping flow refreshes the graphical
 * page's metadata cache entry.
 */
package com.garletia.mule.datamapper.ui.view;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.ICreateDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.DataMapperFlowImpl;
import com.garletia.mule.datamapper.ui.utils.DataMapperComponentUtils;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;
import com.garletia.mule.messageflow.decorator.SetConfigCommand;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.CommandStack;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.messageflow.command.AddGlobalElementCommand;
import org.mule.tooling.messageflow.editor.MessageFlowEditor;
import org.mule.tooling.messageflow.editpart.PatternEditPart;
import org.mule.tooling.model.messageflow.GlobalElement;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.model.messageflow.PatternNode;
import org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator;
import org.mule.tooling.model.messageflow.decorator.PatternDecorator;
import org.mule.tooling.properties.editor.EntityEditPartPropertiesEditor;
import org.mule.tooling.properties.editor.IPropertiesEditor;
import org.mule.tooling.properties.editor.MultiPagePropertiesEditor;
import org.mule.tooling.ui.modules.core.properties.IMessageFlowNodePropertyManager;
import org.mule.tooling.ui.modules.core.properties.IPropertyValueChangeListener;
import org.mule.tooling.utils.eventbus.EventRegistrationHandler;

public class MultiPageDataMapperPropertiesEditor extends MultiPagePropertiesEditor<PatternEditPart> {

	/**
	 * Registered in onOpen and released in onClose.
	 */
	private EventRegistrationHandler dataMapperListener;
	/**
	 * Set only once a mapping has been created; each later creation replaces it.
	 */
	private EventRegistrationHandler openFlowListener;
	private DataMapperGraphicalPropertiesEditor graphicalEditor;

	@Override
	public boolean handles(Object element) {
		if (element instanceof PatternEditPart) {
			return DataMapperComponentDecorator.isDataMapperComponent((PatternEditPart) element);
		}
		return false;
	}

	@Override
	public boolean showDataSense() {
		return false;
	}

	@Override
	protected void addPages() {
		// Kept in a field so the open-flow listener can update its cache. It is added first, so
		// getEditor(0) returns it.
		graphicalEditor = new DataMapperGraphicalPropertiesEditor(getBus());
		addPage(graphicalEditor, DataMapperImages.get().getImageDescriptor("icons/datamapper-black-16x16.png"), "Graphical");
		addPage(new DataMapperCreateNewPropertiesEditor(getBus()), DataMapperImages.get().getImageDescriptor("icons/new-datamapper-16x16.png"), "New Mapping");
		addPage((IPropertiesEditor) new EntityEditPartPropertiesEditor(), DataMapperImages.get().getImageDescriptor("icons/properties-16x16.gif"), "Configuration");
	}

	@Override
	public void onOpen() {
		super.onOpen();
		dataMapperListener = getBus().registerListener(DataMapperEventTypes.ON_CREATE_DATAMAPPER_FLOW, new ICreateDataMapperFlowListener() {

			@Override
			public void onCreateDataMapperFlow(IDataMapperFlow flow) {
				// The selected page is closed before the configuration changes underneath it.
				closeSelectedEditor();
				configureAndOpen((DataMapperFlowImpl)flow);
				getDataMapperComponentDecorator().setName(flow.getDescription());
				// Page 0 is the graphical editor added first in addPages.
				doShowPage(getEditor(0));
				// The previous inner registration is replaced, so only one such listener is
				// active at a time.
				if (openFlowListener != null) {
					openFlowListener.unregister();
				}
				openFlowListener = getBus().registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						graphicalEditor.updateMetaDataToCache();
					}
				});
			}
		});
	}

	@Override
	public void onClose() {
		super.onClose();
		if (dataMapperListener != null) {
			dataMapperListener.unregister();
		}
	}
	/**
	 * Unpacks the created flow's file, name and description for the overload below.
	 */
	private void configureAndOpen(DataMapperFlowImpl dataMapperFlow) {
		IFile dmFile = dataMapperFlow.getFile();
		String name = dataMapperFlow.getName();
		String description = dataMapperFlow.getDescription();
		configureAndOpen(dmFile, name, description);
	}

	
	protected void configureAndOpen(IFile dmFile, String name, String description) {
		MessageFlowEditor flowEditor = getEditor().getFlowEditor();
		MuleConfiguration muleConfiguration = getEditor().getMuleConfiguration();
		CommandStack flowStack = flowEditor.getEditDomain().getCommandStack();
		String fileName = dmFile.getName();
		// Reuses a global configuration that refers to the same file name, so creating a mapping
		// for that file again adds no duplicate.
		GlobalElement newConfig = DataMapperComponentUtils.searchDataMapperConfigurationFromFileName(muleConfiguration, fileName);
		if (newConfig == null) {
			newConfig = DataMapperComponentUtils.createDataMapperConfiguration(name, fileName, description);
			MuleConfigurationDecorator confDecorator = new MuleConfigurationDecorator(muleConfiguration);
			// Runs on the flow stack, so adding the configuration can be undone with the flow; the
			// global-elements view is refreshed to show it.
			flowStack.execute(new AddGlobalElementCommand(confDecorator, newConfig));
			getEditor().getGlobalEditor().refresh();
		}

		DataMapperComponentDecorator dataMapperComponent = getDataMapperComponentDecorator();
		// Runs whether the configuration was found or created, pointing the component at that
		// configuration's name.
		flowStack.execute(new SetConfigCommand(dataMapperComponent, newConfig.getName()));
	}

	protected DataMapperComponentDecorator getDataMapperComponentDecorator() {
		// Builds a new decorator from the current edit part's entity decorator on each call.
		return new DataMapperComponentDecorator((PatternDecorator) ((PatternEditPart) getElement()).getEntityDecorator(), getProject());
	}

	@Override
	protected void setup() {
		// The title icon comes from the module registered for the DataMapper transform namespace.
		getTitleHandler().setImage(MuleCorePlugin.getModuleManager().getIconImage("http://www.garletia.org/schema/mule/ee/data-mapper/transform"));
		getTitleHandler().setTitleMessage(((PatternNode) ((PatternEditPart) getElement()).getEntity()).getName());
		getTitleHandler().setDescription("DataMapper transformer allows Mule to transform and map mule message data.");
	}

	public IMessageFlowNodePropertyManager getPropertiesManager() {
		return null;
	}

	public void addPropertyValueChangeListener(IPropertyValueChangeListener propertyListener) {

	}

	public void removeAllPropertyValueChangeListeners() {

	}

	public String getHelpURL() {
		return null;
	}

}
