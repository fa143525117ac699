/*
 * Lets the user choose a DataSense metadata model for one side of a mapping, either by connector
 * operation (operation, then object) or by connector type key, optionally wrapped in a list. Each
 * combo's selection listener refills the next combo from the project's metadata cache and updates
 * the shared fields connectorName, operationName, typeName and metadataModel, then calls the
 * modify listener. A StackLayout switches between the editor controls and an empty predicted
 * container, and editorDisplayed records which one is showing. beforeGenerateMetadata builds the
 * generator that generateMetadata and setReaderProperties later use, so it has to run first.
 */
package com.garletia.mule.datamapper.ui.wizard.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMappingFormatPropertiesModifier;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.IMetaDataModelAware;
import com.garletia.mule.datamapper.ui.utils.Pair;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.wizard.IDelegateMappingEditor;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFormatPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.IMuleConfigurationAware;
import com.garletia.mule.datamapper.ui.wizard.IMuleProjectAccessor;
import com.garletia.mule.datamapper.ui.wizard.IOpositeMetadataFormatPropertiesPanelAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.mule.common.Result;
import org.mule.common.metadata.DefaultListMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.metadata.cache.IMetadataCache;
import org.mule.tooling.metadata.cache.IMetadataCacheIO;
import org.mule.tooling.metadata.cache.MetadataCacheManager;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.ui.modules.core.metadata.MetadataModelHelper;
import org.mule.tooling.ui.modules.core.metadata.MetadataRetrievalManager;
import org.mule.tooling.ui.modules.core.metadata.action.GetMetadataTypeStructure;
import org.mule.tooling.ui.modules.core.metadata.queue.DataSenseSerialProcessQueue;
import org.garletia.mule.metadata.MetaDataTypeResolver;

@SuppressWarnings({"unchecked", "rawtypes"})
public class MetaDataModelPropertiesPanel extends Composite implements IMetadataFormatPropertiesPanel, IDelegateMappingEditor, IMuleConfigurationAware
{

	private ComboViewer connectorCombo;
	private ComboViewer operationCombo;
	private ComboViewer objectCombo;
	private IMuleProjectAccessor projectAccessor;
	// Picks which side of each cached operation is offered (Input takes the operation's output)
	// and is passed to the generator factory.
	private MetadataType type;
	// Holds one listener, called with a null event after selection changes, so it must be set
	// before the user touches any combo.
	private ModifyListener listener;
	private StackLayout layout;
	private Composite editorContainer;
	private Composite predictedContainer;
	// The model chosen so far, written by the object and type combos and by setMetadataModel, and
	// read by isComplete, getFormat and beforeGenerateMetadata.
	private MetaDataModel metadataModel;
	private String connectorName;
	private String operationName;
	
	
	// Written only by the object combo; getObjectType returns it while the predicted container is
	// showing.
	private String typeName;
	private boolean editorDisplayed;
	// Stays null until beforeGenerateMetadata finds a format for the chosen model.
	private IMetadataGeneratorStrategy createMetadataGenerator;
	private ComboViewer typeCombo;
	private Button byOperation;
	private Button byType;
	private Button wrapInList;
	private MuleConfiguration muleConfiguration;
	
	// projectAccessor and type are assigned before createControl because the connector combo setup
	// calls getProject right away.
	public MetaDataModelPropertiesPanel(Composite parent, int style,IMuleProjectAccessor projectAccessor, MetadataType type)
	{
		super(parent, style);
		this.projectAccessor = projectAccessor;
		this.type = type;
		this.layout = new StackLayout();
		this.setLayout(this.layout);
		this.createControl(this);
	}
	
	private void createControl(Composite parent)
	{
		WidgetUtils widgetUtils = new WidgetUtils();
		
		this.editorContainer = new Composite(parent, SWT.NONE);
		
		this.editorContainer.setLayout(new GridLayout(2, false));
		
		// The connector listener refers to operationCombo and typeCombo, which are built further
		// down; it only fires after the user interacts, so by then both exist.
		Combo connector = widgetUtils.createComponentWithLabel(Combo.class, this.editorContainer, "Connector", "Select the connector",8);
		this.createConnectorCombo(connector);
		
		// Both radio buttons share editorContainer as parent, so SWT makes their selection
		// exclusive.
		this.byOperation = new Button(this.editorContainer,SWT.RADIO);
		this.byOperation.setText("By Operation");
		this.byOperation.setSelection(true);
		
		this.byType = new Button(this.editorContainer,SWT.RADIO);
		this.byType.setText("By Type");
		
		// The two radio buttons switch between the "by type" and "by operation" selectors
		StackLayout metadataSelectorLayout = new StackLayout();
		Composite metadataSelector = widgetUtils.createFullGridCompositeWithLayout(this.editorContainer, 2, metadataSelectorLayout);
		
		Layout layout = widgetUtils.createNoBorderGridLayout(2, false);
		Composite typeSelector = widgetUtils.createFullGridCompositeWithLayout(metadataSelector, layout);
		this.createAnyTypeSelector(widgetUtils, typeSelector);
		
		Composite operationSelector = widgetUtils.createFullGridCompositeWithLayout(metadataSelector, layout);
		this.createTypeSelectorByOperation(widgetUtils, operationSelector);
		
		// The starting top control matches byOperation being selected by default.
		metadataSelectorLayout.topControl = operationSelector;
		metadataSelector.layout();
		
		this.byType.addSelectionListener(new SelectionListener()
		{
			
			public void widgetSelected(SelectionEvent e)
			{
				metadataSelectorLayout.topControl = typeSelector;
				metadataSelector.layout();		
			}
			
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// A default selection is handled exactly like a normal one.
				this.widgetSelected(e);
			}
		});
		
		this.byOperation.addSelectionListener(new SelectionListener()
		{
			
			public void widgetSelected(SelectionEvent e)
			{
				metadataSelectorLayout.topControl = operationSelector;
				metadataSelector.layout();		
			}
			
			public void widgetDefaultSelected(SelectionEvent e)
			{
				this.widgetSelected(e);
			}
		});
			
		// Stays empty; it only replaces the editor when a model is supplied through
		// setMetadataModel.
		this.predictedContainer = new Composite(parent, SWT.NONE);
		
		this.showEditor();
	}
	
	protected void createConnectorCombo(Combo connector)
	{
		this.connectorCombo = new ComboViewer(connector);
		this.connectorCombo.setContentProvider(new ArrayContentProvider());
		
		this.connectorCombo.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(SelectionChangedEvent event)
			{
				// String.valueOf turns an empty selection into the text "null", which is then used
				// as the connector name.
				connectorName = String.valueOf(((IStructuredSelection) event.getSelection()).getFirstElement());
				IMetadataCache cacheFor = MetadataCacheManager.getCacheFor(getProject());
				Collection<String> operationsName = cacheFor.getOperationsName(getConnectorName());
				operationCombo.setInput(operationsName);
				// Object keys come from a DataSense retrieval that uses the current
				// MuleConfiguration, so setMuleConfiguration should be called before a connector
				// is picked.
				typeCombo.setInput(new MetadataRetrievalManager().retrieveMetadataKeys(getMuleConfiguration(),projectAccessor.getMuleProject(), connectorName));
				
				listener.modifyText(null);
			}
		});
		
		// The cache is looked up before the project null check; the combo is filled only when both
		// the project and the connector list exist, and stays empty otherwise.
		IMetadataCache projectCache = MetadataCacheManager.getCacheFor(this.getProject());
		if(this.getProject() != null && projectCache != null)
		{
			Collection<String> connectorsNames = projectCache.getConnectorsNames();
			if(connectorsNames != null)
			{
				this.connectorCombo.setInput(connectorsNames);
			}
			
		}
	}

	protected void createAnyTypeSelector(WidgetUtils widgetUtils, Composite typeSelector)
	{
		// Spans both grid columns; only beforeGenerateMetadata reads it.
		this.wrapInList = new Button(typeSelector,SWT.CHECK);
		this.wrapInList.setText("List");
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		this.wrapInList.setLayoutData(layoutData);
		
		Combo object = widgetUtils.createComponentWithLabel(Combo.class, typeSelector, "Object", "Select the object",8);
		this.typeCombo = new ComboViewer(object);
		this.typeCombo.setContentProvider(new ArrayContentProvider());
		this.typeCombo.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				// Elements here are the MetaDataKey objects from retrieveMetadataKeys, shown by
				// display name.
				MetaDataKey value = (MetaDataKey) element;
				return value.getDisplayName();
			}
		});
		
		this.typeCombo.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(SelectionChangedEvent event)
			{
				ISelection selection = event.getSelection();
				// An empty selection, including the reset done by setSelection(null) below, is
				// ignored.
				if(!selection.isEmpty()){
					// The types cache is keyed by connector and getObjectType(), which gives the
					// selected key's id while the "By Type" selector is active.
					MetaDataModel cachedMetadata = MetadataCacheManager.getTypesCacheFor(getProject()).getMetadataKeyStructure(
							getConnectorName(), getObjectType());
					
					// Not cached yet: fetch the type structure through DataSense
					if(cachedMetadata == null){
						Object firstElement = ((IStructuredSelection)selection).getFirstElement();
						MetaDataKey metadataKey = (MetaDataKey) firstElement;
						GetMetadataTypeStructure getMetadataTypeStructure = new GetMetadataTypeStructure(projectAccessor.getMuleProject(), getMuleConfiguration(),
								getConnectorName(), metadataKey, true);
						DataSenseSerialProcessQueue.getInstace().queue(getMetadataTypeStructure);
						// A null result is handled the same as a failed one.
						Result<?> metadataResult = getMetadataTypeStructure.getMetadataResult();
						if(metadataResult != null && metadataResult.getStatus() == Result.Status.SUCCESS){
							cachedMetadata = ((MetaData)metadataResult.get()).getPayload();
						}else{
							// Clearing the selection fires this listener again with an empty
							// selection, which returns early; metadataModel keeps its earlier
							// value.
							typeCombo.setSelection(null);
						}
					}
					if(cachedMetadata != null){
						metadataModel = cachedMetadata;
					}
					// The listener is called even when no model was found, so the wizard can
					// recheck completeness.
					listener.modifyText(null);
				}
			}
			
		});
	}

	protected void createTypeSelectorByOperation(WidgetUtils widgetUtils, Composite operationSelector)
	{
		Combo operation = widgetUtils.createComponentWithLabel(Combo.class, operationSelector, "Operation", "Select the operation",8);
		this.operationCombo = new ComboViewer(operation);
		this.operationCombo.setContentProvider(new ArrayContentProvider());
		this.operationCombo.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(SelectionChangedEvent event)
			{
				operationName = String.valueOf(((IStructuredSelection) event.getSelection()).getFirstElement());
				// Type names come from the operations cache for the chosen connector and
				// operation.
				Collection<String> types = MetadataCacheManager.getCacheFor(getProject()).getTypes(getConnectorName(), getOperationName());
				List<Pair<String, MetaDataModel>> models = new ArrayList<Pair<String,MetaDataModel>>();
				
				for (String typeName : types)
				{
					IMetadataCacheIO metadataEntry = MetadataCacheManager.getCacheFor(getProject()).getMetadata(getConnectorName(), getOperationName(), typeName);
					MetaDataModel payload = null;
					
					// A mapping input is fed by the operation's output; otherwise the operation's input is used
					switch(type)
					{
						case Input : {
							MetaData outputMetadata = metadataEntry.getOutputMetadata();
							if(outputMetadata != null)
							{
								payload = outputMetadata.getPayload();
							}
							break;
						}
						default :{
							MetaData inputMetadata = metadataEntry.getInputMetadata();
							if(inputMetadata != null)
							{
								payload = inputMetadata.getPayload();
							}
							break;
						}
					}
					
					if(payload != null)
					{
						models.add(new Pair<String, MetaDataModel>(typeName, payload));
						
						// A list payload adds two entries under the same type name, one for the
						// list and one for its element model, so the user can map either one.
						if(payload instanceof ListMetaDataModel)
						{
							models.add(new Pair<String, MetaDataModel>(typeName, ((ListMetaDataModel)payload).getElementModel()));
						}
					}
					
				}
				
				objectCombo.setInput(models);
				listener.modifyText(null);
			}
		});
		
		this.operationCombo.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				// Shows only the text after the last '/', see getOperationLabel.
				String operation = super.getText(element);
				return getOperationLabel(operation);
			}
		});
		
		Combo object = widgetUtils.createComponentWithLabel(Combo.class, operationSelector, "Object", "Select the object",8);
		this.objectCombo = new ComboViewer(object);
		this.objectCombo.setContentProvider(new ArrayContentProvider());
		
		this.objectCombo.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			public void selectionChanged(SelectionChangedEvent event)
			{
				// An empty selection gives null and returns without notifying the listener.
				Pair<String, MetaDataModel> firstElement = (Pair<String, MetaDataModel>) ((StructuredSelection) event.getSelection()).getFirstElement();
				if(firstElement == null)
				{
					return;
				}
				metadataModel = firstElement.getRight();
				typeName = firstElement.getLeft();
				listener.modifyText(null);
			}
		});
		
		this.objectCombo.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				Pair<String, MetaDataModel> value = (Pair<String, MetaDataModel>) element;
				// Entries are labelled from the model itself, so the list and element entries from
				// one type get different labels.
				return MetadataModelHelper.getLabel(value.getRight());
			}
		});
	}

	public void showEditor()
	{
		this.editorDisplayed = true;
		this.layout.topControl = this.editorContainer;
		this.layout();
	}
	
	// Uses the generator that beforeGenerateMetadata created, so that call has to come first.
	public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor)
	{
		return this.createMetadataGenerator.generateMetadata(progressMonitor);
	}
	
	// A non-null model switches to the predicted view and a null one goes back to the editor.
	public void setMetadataModel(MetaDataModel metadata)
	{
		this.metadataModel = metadata;
		if(this.metadataModel != null)
		{
			this.showPredicted();
		}
		else
		{
			this.showEditor();
		}
	}
	
	public void showPredicted()
	{
		this.editorDisplayed = false;
		this.layout.topControl = this.predictedContainer;
		this.layout();
	}

	public String getConnectorName()
	{
		return this.connectorName;
	}
	
	// Prefers the accessor's project and falls back to the design context's project; the result is
	// null only when both are null.
	public IMuleProject getProject(){
		IMuleProject muleProject= this.projectAccessor.getMuleProject();
		IMuleProject designContextProject = MuleCorePlugin.getDesignContext().getMuleProject();
		
		return muleProject != null ? muleProject : (designContextProject != null ? designContextProject : null);
		
	}

	public String getOperationName()
	{
		return this.operationName;
	}
	
	// In the editor the value comes from whichever selector the radio buttons enable: a Pair's
	// name for an operation, a MetaDataKey id for a type. Otherwise it is the stored typeName.
	public String getObjectType()
	{
		if(this.editorDisplayed)
		{
			if(byOperation.getSelection()){
				IStructuredSelection selection = (IStructuredSelection) this.objectCombo.getSelection();
				if(!selection.isEmpty())
					return (String) ((Pair<String, MetaDataModel>) selection.getFirstElement()).getLeft();
				else return null;
			}else{
				IStructuredSelection selection = (IStructuredSelection) this.typeCombo.getSelection();
				if(!selection.isEmpty())
					return ((MetaDataKey)selection.getFirstElement()).getId();
				else return null;
			}
		}
		else
			return this.typeName;
	}
	
	// "Connector" is returned when no model has been chosen yet.
	public String getObjectLabel()
	{	
		if(metadataModel != null)
			return MetadataModelHelper.getLabel(this.metadataModel);
		return "Connector";
	}

	// The predicted view only needs a model; the editor also needs a selected object whose model
	// resolves to a format.
	public boolean isComplete()
	{
		if(!this.editorDisplayed){
			if(this.metadataModel != null)
				return true;
			return false;
		}else{
			if(this.getObjectType() != null && MetaDataTypeResolver.getFormat(this.metadataModel) != null)
					return true;
			return false;
		}
	}
	
	public void setModifyListener(ModifyListener listener)
	{
		this.listener = listener;
	}
	
	// The argument is ignored; whatever listener is stored gets cleared.
	public void removeModifyListener(ModifyListener listener)
	{
		this.listener = null;
	}

	// The properties object is cast to IMetaDataModelAware. The predicted view only marks it as
	// DataSense; the editor copies connector and type, and the operation name only in "By
	// Operation" mode.
	public void setReaderProperties(IMappingFormatProperties info)
	{
		IMetaDataModelAware metadata = (IMetaDataModelAware) info;
		if(!this.editorDisplayed)
		{
			metadata.setDataSense(true);
		}else{
			if(this.byOperation.getSelection()){
				metadata.setConnectorName(this.getConnectorName());
				metadata.setOperationName( this.getOperationName());
				metadata.setType(this.getObjectType());
			}else{
				metadata.setConnectorName(this.getConnectorName());
				metadata.setType(this.getObjectType());
			}
		}
		
		// The properties reach the generator only when beforeGenerateMetadata has already created
		// one that can take them.
		if(this.createMetadataGenerator instanceof IMappingFormatPropertiesModifier)
		{
			((IMappingFormatPropertiesModifier)this.createMetadataGenerator).setProperties(info);
		}
	}

	// Writer properties are filled exactly like reader properties.
	public void setWriterProperties(IMappingFormatProperties info)
	{
		this.setReaderProperties(info);
	}

	// Metadata here never comes from a sample file.
	public String getSampleAbsoluteFilePath()
	{
		return null;
	}

	public void setOpositeEditorAccessor(IOpositeMetadataFormatPropertiesPanelAccessor accessor)
	{
		
	}

	// Unlike isComplete, this fails fast when no model has been chosen.
	public IMappingFormat getFormat()
	{
		if(this.metadataModel == null)
		{
			throw new IllegalStateException("No Metadata was selected");
		}else{
			return MetaDataTypeResolver.getFormat(this.metadataModel);
		}
	}
	
	// "account/query" becomes "query". The index has to be greater than 0, so "/query" stays
	// unchanged, and a name with no '/' gives -1 and is kept as it is.
	private String getOperationLabel(String operation)
	{
		int indexOf = operation.lastIndexOf('/');
		if(indexOf > 0)
		{
			return operation.substring(indexOf + 1);
		}
		else
		{
			return operation;
		}
	}
	
	// With "List" checked the chosen model is wrapped in a list model before its format is
	// resolved. If no format is found, the previous generator, possibly null, is left in place.
	public void beforeGenerateMetadata()
	{
		Object metadataModel = this.metadataModel;
		if(wrapInList.getSelection()){
			metadataModel = new DefaultListMetaDataModel(this.metadataModel);
		}
		MappingFormat outputMappingFormat = MetaDataTypeResolver.getFormat((MetaDataModel)metadataModel);
		
		if(outputMappingFormat != null)
		{
			this.createMetadataGenerator = outputMappingFormat.getFactory().createMetadataGenerator(
					new MetaDataModelDataSourceDefinition((MetaDataModel)metadataModel),
					this.projectAccessor.getMuleProject(), this.type);
		}
	}


	// Read by the connector and type listeners when they query DataSense.
	public MuleConfiguration getMuleConfiguration() {
		return this.muleConfiguration;
	}

	@Override
	public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
		this.muleConfiguration = muleConfiguration;
	}

	// The metadata name is the chosen model's label, or "Connector" when nothing has been chosen.
	@Override
	public String getMetadataName() {
		return this.getObjectLabel();
	}
}
