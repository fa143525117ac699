/*
 * Supplies the property editor for a data-mapper component that has no mapping graph file yet,
 * showing a composite for creating a new mapping. The host fills in the project, message-flow
 * editor and edited part through the setters; handles reads the editor and project, and
 * createControl reads all three plus the event bus given to the constructor. Most lifecycle and
 * listener callbacks do nothing, and the help URL and properties manager are null.
 */
package com.garletia.mule.datamapper.ui.view;

import com.garletia.mule.datamapper.ui.editor.CreateNewDataMapperComposite;
import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.messageflow.editpart.PatternEditPart;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.model.messageflow.decorator.PatternDecorator;
import org.mule.tooling.model.messageflow.util.TreeMuleConfiguration;
import org.mule.tooling.model.messageflow.util.TreeMuleConfigurationGenerator;
import org.mule.tooling.properties.editor.IPropertiesEditor;
import org.mule.tooling.properties.editor.IPropertiesTitle;
import org.mule.tooling.ui.modules.core.properties.IMessageFlowNodePropertyManager;
import org.mule.tooling.ui.modules.core.properties.IPropertyValueChangeListener;
import org.mule.tooling.utils.eventbus.EventBus;
import org.garletia.mule.metadata.DefaultDataSenseService;

public class DataMapperCreateNewPropertiesEditor implements IPropertiesEditor<PatternEditPart> {

	/**
	 * Set by setMuleProject, setEditor and setEditElement; each must be set before handles or
	 * createControl runs, as neither checks for null.
	 */
	private IMuleApplicationProject project;
	private MultiPageMessageFlowEditor editor;
	private PatternEditPart element;
	private EventBus bus;

	public DataMapperCreateNewPropertiesEditor(EventBus bus) {
		this.bus = bus;
	}

	@Override
	public boolean handles(Object element) {
		// Anything that is not a PatternEditPart is refused at once with false.
		if (element instanceof PatternEditPart) {
			PatternEditPart patternEditPart = (PatternEditPart) element;
			boolean dataMapperComponent = DataMapperComponentDecorator.isDataMapperComponent(patternEditPart);
			if (dataMapperComponent) {
				// This needs setEditor and setMuleProject to have been called first, because
				// editor is read here unchecked. The decorator is built from the part passed to
				// this method.
				IFile graphFile = new DataMapperComponentDecorator((PatternDecorator) patternEditPart.getEntityDecorator(), project).getGraphFile(editor.getMuleConfiguration(), project);
				// The flag is reused: a data-mapper component whose graph file already exists is
				// refused here, so only components still lacking a mapping get this editor.
				dataMapperComponent = graphFile == null;
			}
			return dataMapperComponent;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected DataMapperComponentDecorator getDataMapperComponentDecorator() {
		// A new decorator is built on every call from the current element, so setEditElement must
		// have run first.
		return new DataMapperComponentDecorator((PatternDecorator)element.getEntityDecorator(), project);
	}

	@Override
	public void setTitleHandler(IPropertiesTitle titleHandler) {
	}

	@Override
	public void setEditElement(PatternEditPart element) {
		this.element = element;
	}

	@Override
	public void setMuleProject(IMuleProject project) {
		// The cast means a project that is not an IMuleApplicationProject fails here with a
		// ClassCastException.
		this.project = (IMuleApplicationProject) project;
	}

	@Override
	public Control createControl(Composite parent) {
		MuleConfiguration muleConfiguration = editor.getMuleConfiguration();
		// The flat configuration is turned into a tree so the node for the edited entity can be
		// found and handed to the DataSense service as its context.
		TreeMuleConfiguration treeConfiguration = new TreeMuleConfigurationGenerator().generateTreeConfiguration(muleConfiguration);
		DefaultDataSenseService dsServide = new DefaultDataSenseService(treeConfiguration.searchNodeForEntity(element.getEntity()), project);
		CreateNewDataMapperComposite createNewDataMapperComposite = new CreateNewDataMapperComposite(parent, bus, project, getDataMapperComponentDecorator(), dsServide, muleConfiguration);
		// GridData only takes effect when the parent uses a GridLayout; there it makes the
		// composite fill and grab space both ways.
		createNewDataMapperComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return createNewDataMapperComposite;
	}

	/**
	 * Open, save, close and apply do nothing; no values are held here beyond the fields set before
	 * createControl.
	 */
	@Override
	public void onOpen() {

	}

	@Override
	public void onSave() {

	}

	@Override
	public void onClose() {

	}

	@Override
	public void apply(boolean b) {

	}

	@Override
	public void addActions(IToolBarManager toolbar) {
	}

	@Override
	public void setEditor(MultiPageMessageFlowEditor editor) {
		this.editor = editor;
	}

	@Override
	public boolean requiresMultiPageEditorShown() {
		return false;
	}

	@Override
	public String getHelpURL() {
		return null;
	}

	/**
	 * No DataSense panel and no multi-page editor are asked for alongside this editor.
	 */
	@Override
	public boolean showDataSense() {
		return false;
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

}
