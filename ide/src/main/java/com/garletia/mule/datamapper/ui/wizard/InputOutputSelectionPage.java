/*
 * Builds and drives a wizard page where the user picks how data enters and leaves a mapping: on
 * each side there is an expression combo, a format combo and a stack of per-format properties
 * panels. createControl lays out the input half, then the output half, then hooks page-completion
 * checks onto both format combos and every panel. onEnter fills the source and target combos from
 * the data-sense service and recomputes completion. Choosing a format puts the matching panel on
 * top of its stack, and that top panel is the state read by the completion check, the
 * opposite-side accessors and the finish steps, which turn it into metadata, reader and writer
 * properties and default mappings.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.DefaultMappingBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IDelegateMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MappingFormatManager;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.RuntimeFeaturesSupports;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.graph.impl.MappingFormatDataReaderBuilder;
import com.garletia.mule.datamapper.ui.graph.impl.MappingFormatDataWriterBuilder;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.IPageShowListener;
import com.garletia.mule.datamapper.ui.wizard.metadata.MetaDataModelComboElement;
import com.garletia.mule.datamapper.ui.wizard.metadata.MetaDataModelComboElementContentProvider;
import com.garletia.mule.datamapper.ui.wizard.metadata.MetaDataModelComboElementLabelProvider;
import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.datatype.DataType;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.metadata.utils.MetadataUtils;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.properties.widget.IMessageLoggerAware;
import org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData;
import org.mule.tooling.ui.modules.core.metadata.MetadataModelHelper;
import org.mule.tooling.ui.modules.core.metadata.resolver.ConnectorMetaDataFactory;
import org.mule.tooling.ui.modules.core.metadata.resolver.script.ScriptUtils;
import org.mule.tooling.ui.widgets.IMessageLogger;
import org.garletia.mule.metadata.IDataSenseService;

public class InputOutputSelectionPage implements IPageShowListener {

  /**
   * Values for type, which createControl uses as the column count of the page grid: 2 places the
   * input and output groups side by side, 1 puts output below input.
   */
  public static final int LANDSCAPE = 2;
  public static final int VERTICAL = 1;
  private static final String TYPE_LABEL = "Type:";

  /**
   * Handed to every per-format editor, and used to resolve the project folder when a sample path
   * is made relative.
   */
  private final IMuleProjectAccessor muleProjectAccessor;

  private Combo inputFormatCombo;
  private Combo outputFormatCombo;

  /**
   * Read on every getMappingFlow call rather than cached, and wrapped by each
   * MetadataFactoryAccessor, so the flow is looked up only when it is needed.
   */
  private IDataMapperFlowAccessor mappingFlowAccessor;
  /**
   * Shows one panel at a time inside inputSampleData; its topControl is an empty placeholder
   * Composite until a format is chosen, then the input editor for that format.
   */
  private StackLayout inputSampleDataStack;

  /**
   * One panel per format from MappingFormatManager, keyed by the same format instances the format
   * combos list, so the element selected in a combo can be used directly as the lookup key.
   */
  private Map<IMappingFormat, IMetadataFormatPropertiesPanel> inputEditors;
  private Map<IMappingFormat, IMetadataFormatPropertiesPanel> outputEditors;

  /**
   * Parent of the input editors whose layout is inputSampleDataStack; it is laid out again on each
   * format change so the new top panel becomes visible.
   */
  private Composite inputSampleData;

  private StackLayout outputSampleDataStack;

  private Composite outputSampleData;

  /**
   * Lists MetaDataModelComboElement entries built from the incoming metadata; its selection
   * decides both the input expression and whether the Connector format is forced.
   */
  private ComboViewer sourceComboViewer;

  private ComboViewer targetComboViewer;

  private ComboViewer inputComboViewer;

  private ComboViewer outputComboViewer;

  private Color backgroundColor;

  /**
   * Column count for the page grid, expected to be VERTICAL or LANDSCAPE.
   */
  private int type;

  /**
   * May be null; onEnter then skips metadata detection, and the reader and writer builders receive
   * it as given.
   */
  private IDataSenseService service;

  /**
   * Passed only to editors that implement IMuleConfigurationAware.
   */
  private MuleConfiguration muleConfiguration;

  /**
   * Last result of updatePageComplete, returned by isPageComplete and checked by onFinish before
   * it does any work.
   */
  private boolean complete;

  /**
   * Receives the chosen source and target expressions in updateSourceAndTarget, and is injected
   * into editors that implement IDataMapperComponentDecoratorAware.
   */
  private DataMapperComponentDecorator dmComponent;

  /**
   * Shows completion errors; updatePageComplete sends null to it to clear the message after a
   * passing check.
   */
  private IMessageLogger messageLogger;

  /**
   * Stores collaborators only; no widgets or editor maps exist until createControl runs, so the
   * getters and update methods must not be called before that.
   */
  public InputOutputSelectionPage(IDataMapperFlowAccessor mappingFlow, IMuleProjectAccessor muleProject,
                                  IDataSenseService service, MuleConfiguration muleConfiguration,
                                  DataMapperComponentDecorator dmComponent, IMessageLogger messageLogger, int type) {
    this.muleProjectAccessor = muleProject;
    this.service = service;
    this.muleConfiguration = muleConfiguration;
    this.dmComponent = dmComponent;
    this.messageLogger = messageLogger;
    this.type = type;
    setMappingFlowAccessor(mappingFlow);
  }

  /**
   * Input is built before output, and registerPageCompleteListener must come after both because it
   * reads both format combos and both editor maps. The closing updatePageComplete reports
   * incomplete here, because neither read-only format combo has a selection yet.
   */
  public void createControl(Composite parent) {
    Composite editor = new Composite(parent, SWT.NONE);
    // A null color keeps the platform default background.
    if (getBackgroundColor() != null) {
      editor.setBackground(getBackgroundColor());
    }
    editor.setLayoutData(new GridData(GridData.FILL_BOTH));
    GridLayout editorLayout = new GridLayout(type, true);
    editorLayout.marginHeight = 0;
    editorLayout.marginWidth = 0;
    editor.setLayout(editorLayout);

    createInput(editor);

    createOutput(editor);
    registerPageCompleteListener();
    updatePageComplete();
  }

  /**
   * Builds the output half: target expression combo, a type cell that holds either the format
   * combo or the detected-metadata label, and the stack of output editors below. The Connector
   * format is looked up by its id each time an event needs it.
   */
  protected void createOutput(Composite editor) {
    WidgetUtils widgetUtils = new WidgetUtils();

    List<IMappingFormat> allFormats = MappingFormatManager.getDefault().getAllFormats();
    Group outputNameGroup = new Group(editor, SWT.NONE);
    outputNameGroup.setLayout(new GridLayout());
    outputNameGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
    outputNameGroup.setText("Output");

    // Scroll Composite
    final ScrolledComposite scrollComposite = new ScrolledComposite(outputNameGroup, SWT.V_SCROLL);
    final Composite outputContainer = new Composite(scrollComposite, SWT.NONE);
    outputContainer.setLayout(new WidgetUtils().createNoBorderGridLayout(1, false));
    outputContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
    scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    scrollComposite.setContent(outputContainer);
    scrollComposite.setExpandVertical(true);
    scrollComposite.setExpandHorizontal(true);
    scrollComposite.setMinSize(outputContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    scrollComposite.layout();
    scrollComposite.addControlListener(new ControlAdapter() {

      public void controlResized(ControlEvent e) {
        Rectangle r = scrollComposite.getClientArea();
        scrollComposite.setMinSize(outputContainer.computeSize(r.width, SWT.DEFAULT));
        scrollComposite.layout();
      }
    });

    Composite outputComboContainer = new Composite(outputContainer, SWT.NONE);
    outputComboContainer.setLayout(widgetUtils.createNoBorderGridLayout(2, false));
    outputComboContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label label = new Label(outputComboContainer, SWT.NONE);
    label.setText("Target:");

    // Editable because it lacks READ_ONLY, so the user can type a script instead of picking an
    // element; updateSourceAndTarget reads that text when nothing is selected.
    Combo targetCombo = new Combo(outputComboContainer, SWT.BORDER);

    targetComboViewer = new ComboViewer(targetCombo);
    targetCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    targetComboViewer.setContentProvider(new MetaDataModelComboElementContentProvider());
    targetComboViewer.setLabelProvider(new MetaDataModelComboElementLabelProvider());

    label = new Label(outputComboContainer, SWT.NONE);
    label.setText(TYPE_LABEL);
    // Two alternatives share this cell through a StackLayout: the format combo, or a text showing
    // the detected metadata label together with an Edit button.
    final Composite typeContainer = new Composite(outputComboContainer, SWT.NONE);
    final StackLayout outputTypeLayout = new StackLayout();
    typeContainer.setLayout(outputTypeLayout);
    typeContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final Composite outputDataSenseContainer = new Composite(typeContainer, SWT.NONE);
    outputDataSenseContainer.setLayout(widgetUtils.createNoBorderGridLayout(2, false));

    final Text inputDataSenseLabel = new Text(outputDataSenseContainer, SWT.BORDER);
    inputDataSenseLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    ToolBar fieldToolBar = new ToolBar(outputDataSenseContainer, SWT.NONE);
    ToolBarManager fieldTBManager = new ToolBarManager(fieldToolBar);

    // Drops the detected model from the Connector editor and brings the format combo back so the
    // user can choose a format by hand; the combo's current selection is left as it was.
    Action edit = new Action() {

      @Override
      public void run() {
        IMappingFormat connectorFormat =
            MappingFormatManager.getDefault().searchFormatById("Connector");
        IDelegateMappingEditor editor = (IDelegateMappingEditor) outputEditors.get(connectorFormat);
        editor.setMetadataModel(null);
        outputTypeLayout.topControl = outputFormatCombo;
        typeContainer.layout();
        updatePageComplete();
      }
    };
    edit.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
    edit.setText("Edit");
    fieldTBManager.add(edit);
    fieldTBManager.update(true);

    // Known metadata, meaning a non-null model whose data type is not UNKNOWN, forces the
    // Connector format, hands the model to its delegate editor and shows the label in place of the
    // combo. Any other element clears the model and shows the combo. Selections that are empty or
    // not combo elements change nothing.
    targetComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();

        if (!selection.isEmpty()) {

          Object firstElement = ((IStructuredSelection) selection).getFirstElement();
          if (firstElement instanceof MetaDataModelComboElement) {
            MetaDataModelComboElement metadata = (MetaDataModelComboElement) firstElement;
            IMappingFormat connectorFormat =
                MappingFormatManager.getDefault().searchFormatById("Connector");
            if (metadata.getModel() != null && metadata.getModel().getDataType() != DataType.UNKNOWN) {
              // Selecting the format through the viewer is what makes getOutputFormat and
              // getSelectedOutputFormat return the Connector format afterwards.
              outputComboViewer.setSelection(new StructuredSelection(connectorFormat));
              IDelegateMappingEditor editor =
                  (IDelegateMappingEditor) outputEditors.get(connectorFormat);
              editor.setMetadataModel(metadata.getModel());
              inputDataSenseLabel.setText(MetadataModelHelper.getLabel(metadata.getModel()));
              outputTypeLayout.topControl = outputDataSenseContainer;
              typeContainer.layout();
              updatePageComplete();
            } else {
              IDelegateMappingEditor editor =
                  (IDelegateMappingEditor) outputEditors.get(connectorFormat);
              editor.setMetadataModel(null);
              outputTypeLayout.topControl = outputFormatCombo;
              typeContainer.layout();
              updatePageComplete();
            }
          }
        }
      }
    });


    // Created after the listeners that refer to it; those listeners only run on later events, by
    // which time the field is set.
    outputFormatCombo = new Combo(typeContainer, SWT.READ_ONLY | SWT.BORDER);

    outputComboViewer = new ComboViewer(outputFormatCombo);
    outputComboViewer.setContentProvider(new ArrayContentProvider());
    outputComboViewer.setLabelProvider(new LabelProvider() {

      public String getText(Object element) {
        return ((IMappingFormat) element).getLabel();
      }
    });
    outputComboViewer.setInput(allFormats);

    outputFormatCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Registered before the page-complete listener, so the panel for the new format is already on
    // top when completion is checked again.
    outputFormatCombo.addModifyListener(new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        updateOutputEditor();

      }
    });
    // The combo is shown first; it is replaced only when a selected target carries known metadata.
    outputTypeLayout.topControl = outputFormatCombo;
    typeContainer.layout();


    // Editors are created last so their stack sits below the combo rows in the single-column
    // container.
    createOutputDataTypeEditors(outputContainer);
  }

  /**
   * Builds the input half with the same structure as createOutput: source expression combo, a type
   * cell switching between the format combo and the detected-metadata label, and the input editor
   * stack.
   */
  protected void createInput(Composite editor) {
    WidgetUtils widgetUtils = new WidgetUtils();

    List<IMappingFormat> allFormats = MappingFormatManager.getDefault().getAllFormats();
    Group inputNameGroup = new Group(editor, SWT.NONE);
    inputNameGroup.setLayout(new GridLayout());
    inputNameGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
    inputNameGroup.setText("Input");



    // Scroll Composite
    final ScrolledComposite scrollComposite = new ScrolledComposite(inputNameGroup, SWT.V_SCROLL);
    final Composite inputContainer = new Composite(scrollComposite, SWT.NONE);
    inputContainer.setLayout(new WidgetUtils().createNoBorderGridLayout(1, false));
    inputContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
    scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    scrollComposite.setContent(inputContainer);
    scrollComposite.setExpandVertical(true);
    scrollComposite.setExpandHorizontal(true);
    scrollComposite.setMinSize(inputContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    scrollComposite.layout();
    scrollComposite.addControlListener(new ControlAdapter() {

      public void controlResized(ControlEvent e) {
        Rectangle r = scrollComposite.getClientArea();
        scrollComposite.setMinSize(inputContainer.computeSize(r.width, SWT.DEFAULT));
        scrollComposite.layout();
      }
    });

    Composite inputComboContainer = new Composite(inputContainer, SWT.NONE);
    inputComboContainer.setLayout(widgetUtils.createNoBorderGridLayout(2, false));
    inputComboContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label label = new Label(inputComboContainer, SWT.NONE);
    label.setText("Source:");

    Combo sourceCombo = new Combo(inputComboContainer, SWT.BORDER);

    sourceComboViewer = new ComboViewer(sourceCombo);
    sourceCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    sourceComboViewer.setContentProvider(new MetaDataModelComboElementContentProvider());
    sourceComboViewer.setLabelProvider(new MetaDataModelComboElementLabelProvider());

    label = new Label(inputComboContainer, SWT.NONE);
    label.setText(TYPE_LABEL);
    final Composite typeContainer = new Composite(inputComboContainer, SWT.NONE);
    StackLayout inputTypeLayout = new StackLayout();
    typeContainer.setLayout(inputTypeLayout);
    typeContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final Composite inputDataSenseContainer = new Composite(typeContainer, SWT.NONE);
    inputDataSenseContainer.setLayout(widgetUtils.createNoBorderGridLayout(2, false));

    final Text inputDataSenseLabel = new Text(inputDataSenseContainer, SWT.BORDER);
    inputDataSenseLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    ToolBar fieldToolBar = new ToolBar(inputDataSenseContainer, SWT.NONE);
    ToolBarManager fieldTBManager = new ToolBarManager(fieldToolBar);

    Action edit = new Action() {

      @Override
      public void run() {
        IMappingFormat connectorFormat =
            MappingFormatManager.getDefault().searchFormatById("Connector");
        IDelegateMappingEditor editor = (IDelegateMappingEditor) inputEditors.get(connectorFormat);
        editor.setMetadataModel(null);
        inputTypeLayout.topControl = inputFormatCombo;
        typeContainer.layout();
        updatePageComplete();

      }
    };
    edit.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
    edit.setText("Edit");
    fieldTBManager.add(edit);
    fieldTBManager.update(true);

    // Same rule as the target listener: known metadata selects the Connector format and passes the
    // model to its editor, anything else clears the model and shows the format combo.
    sourceComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();

        if (!selection.isEmpty()) {

          Object firstElement = ((IStructuredSelection) selection).getFirstElement();
          if (firstElement instanceof MetaDataModelComboElement) {
            MetaDataModelComboElement metadata = (MetaDataModelComboElement) firstElement;
            IMappingFormat connectorFormat =
                MappingFormatManager.getDefault().searchFormatById("Connector");
            if (metadata.getModel() != null && metadata.getModel().getDataType() != DataType.UNKNOWN) {
              inputComboViewer.setSelection(new StructuredSelection(connectorFormat));
              IDelegateMappingEditor editor =
                  (IDelegateMappingEditor) inputEditors.get(connectorFormat);
              editor.setMetadataModel(metadata.getModel());
              inputDataSenseLabel.setText(MetadataModelHelper.getLabel(metadata.getModel()));
              inputTypeLayout.topControl = inputDataSenseContainer;
              typeContainer.layout();
              updatePageComplete();
            } else {
              IDelegateMappingEditor editor =
                  (IDelegateMappingEditor) inputEditors.get(connectorFormat);
              editor.setMetadataModel(null);
              inputTypeLayout.topControl = inputFormatCombo;
              typeContainer.layout();
              updatePageComplete();
            }
          }
        }
      }
    });


    inputFormatCombo = new Combo(typeContainer, SWT.READ_ONLY | SWT.BORDER);
    inputFormatCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    inputComboViewer = new ComboViewer(inputFormatCombo);
    inputComboViewer.setContentProvider(new ArrayContentProvider());
    inputComboViewer.setLabelProvider(new LabelProvider() {

      @Override
      public String getText(Object element) {
        return ((IMappingFormat) element).getLabel();
      }

    });
    this.inputComboViewer.setInput(allFormats);

    // Registered before the page-complete listener, so the chosen editor is on top before
    // completion is checked.
    inputFormatCombo.addModifyListener(new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        updateInputEditor();
      }

    });
    // The combo is shown first; it is replaced only when a selected source carries known metadata.
    inputTypeLayout.topControl = inputFormatCombo;
    typeContainer.layout();

    createInputDataTypeEditors(inputContainer);

  }

  /**
   * One listener is shared by both format combos and every panel, so an edit anywhere on either
   * side reruns updatePageComplete. Must run after both editor maps exist, otherwise the loops
   * would meet null maps.
   */
  protected void registerPageCompleteListener() {
    ModifyListener pageCompleteListener = new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        updatePageComplete();
      }
    };

    inputFormatCombo.addModifyListener(pageCompleteListener);
    for (IMetadataFormatPropertiesPanel editor : inputEditors.values()) {
      editor.setModifyListener(pageCompleteListener);
    }

    outputFormatCombo.addModifyListener(pageCompleteListener);
    for (IMetadataFormatPropertiesPanel editor : this.outputEditors.values()) {
      editor.setModifyListener(pageCompleteListener);
    }
  }

  /**
   * Looks up the metadata factory through the flow accessor at every call, so editors always get
   * the factory of the flow the accessor returns at that moment rather than one fixed at
   * construction.
   */
  public class MetadataFactoryAccessor implements IMetadataFactoryAccessor {

    private IDataMapperFlowAccessor dataMapperFlowAccessor;

    public MetadataFactoryAccessor(IDataMapperFlowAccessor dataMapperFlowAccessor) {
      this.dataMapperFlowAccessor = dataMapperFlowAccessor;
    }

    public IMappingFormatMetadataFactory getMetadataFactory() {
      return dataMapperFlowAccessor.getDataMapperFlow().getMetadataFactory();
    }

  }

  /**
   * Builds one input editor per registered format inside a stack, wires optional collaborators
   * into editors that implement the matching aware interface, and leaves an empty placeholder on
   * top until a format is chosen.
   */
  protected void createInputDataTypeEditors(Composite parent) {
    IMetadataFactoryAccessor metadataFactoryAccessor = new MetadataFactoryAccessor(this.mappingFlowAccessor);
    inputSampleData = new Composite(parent, SWT.NONE);
    inputSampleData.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    inputSampleDataStack = new StackLayout();
    inputSampleData.setLayout(inputSampleDataStack);

    List<IMappingFormat> allFormats = MappingFormatManager.getDefault().getAllFormats();
    inputEditors = new HashMap<IMappingFormat, IMetadataFormatPropertiesPanel>();
    for (IMappingFormat format : allFormats) {
      IMetadataFormatPropertiesPanel inputEditor =
          format.getFactory().createWizardMetadataEditor(inputSampleData, SWT.NONE, metadataFactoryAccessor,
              this.muleProjectAccessor, MetadataType.Input);
      // Lets an input editor inspect the output side: it returns whichever output panel is on top
      // now, or null while the placeholder shows. outputSampleDataStack is read only when this is
      // called, so it may be created after this accessor.
      inputEditor.setOpositeEditorAccessor(new IOpositeMetadataFormatPropertiesPanelAccessor() {

        public IMetadataFormatPropertiesPanel getFormatProperties() {
          Control outputPanel = outputSampleDataStack.topControl;
          if (outputPanel instanceof IMetadataFormatPropertiesPanel) {
            IMetadataFormatPropertiesPanel outputPropetiesPanel =
                (IMetadataFormatPropertiesPanel) outputPanel;
            return outputPropetiesPanel;
          }
          return null;
        }

      });

      // Only editors that implement each aware interface receive the configuration, the component
      // decorator or the message logger.
      if (inputEditor instanceof IMuleConfigurationAware) {
        ((IMuleConfigurationAware) inputEditor).setMuleConfiguration(muleConfiguration);
      }
      if (inputEditor instanceof IDataMapperComponentDecoratorAware) {
        ((IDataMapperComponentDecoratorAware) inputEditor).setDataMapperComponent(dmComponent);
      }
      if (inputEditor instanceof IMessageLoggerAware) {
        ((IMessageLoggerAware) inputEditor).setMessageLogger(messageLogger);
      }
      inputEditors.put(format, inputEditor);
    }
    // The placeholder is not an IMetadataFormatPropertiesPanel, so getInputPropertiesPanel returns
    // null until updateInputEditor replaces it.
    Composite cmp = new Composite(inputSampleData, SWT.NONE);
    this.inputSampleDataStack.topControl = cmp;
  }

  /**
   * Output counterpart of createInputDataTypeEditors; its stack is laid out across two columns of
   * its parent grid and grabs horizontal space only.
   */
  protected void createOutputDataTypeEditors(Composite parent) {

    IMetadataFactoryAccessor metadataFactoryAccessor = new MetadataFactoryAccessor(this.mappingFlowAccessor);
    outputSampleData = new Composite(parent, SWT.NONE);
    outputSampleData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    outputSampleDataStack = new StackLayout();
    outputSampleData.setLayout(outputSampleDataStack);

    List<IMappingFormat> allFormats = MappingFormatManager.getDefault().getAllFormats();
    outputEditors = new HashMap<IMappingFormat, IMetadataFormatPropertiesPanel>();
    for (IMappingFormat format : allFormats) {
      IMetadataFormatPropertiesPanel outputEditor =
          format.getFactory().createWizardMetadataEditor(outputSampleData, SWT.NONE, metadataFactoryAccessor,
              this.muleProjectAccessor, MetadataType.Output);
      // Lets an output editor inspect the input panel that is on top now, returning null while the
      // input placeholder shows.
      outputEditor.setOpositeEditorAccessor(new IOpositeMetadataFormatPropertiesPanelAccessor() {

        public IMetadataFormatPropertiesPanel getFormatProperties() {
          Control inputPanel = inputSampleDataStack.topControl;
          if (inputPanel instanceof IMetadataFormatPropertiesPanel) {
            IMetadataFormatPropertiesPanel outputPropetiesPanel =
                (IMetadataFormatPropertiesPanel) inputPanel;
            return outputPropetiesPanel;
          }
          return null;
        }
      });

      if (outputEditor instanceof IMuleConfigurationAware) {
        ((IMuleConfigurationAware) outputEditor).setMuleConfiguration(muleConfiguration);
      }
      if (outputEditor instanceof IDataMapperComponentDecoratorAware) {
        ((IDataMapperComponentDecoratorAware) outputEditor).setDataMapperComponent(dmComponent);
      }
      if (outputEditor instanceof IMessageLoggerAware) {
        ((IMessageLoggerAware) outputEditor).setMessageLogger(messageLogger);
      }
      outputEditors.put(format, outputEditor);
    }
    Composite cmp = new Composite(outputSampleData, SWT.NONE);
    this.outputSampleDataStack.topControl = cmp;
  }

  /**
   * Checks in order that both combos are alive, both have a selection, and the visible input panel
   * then the output panel report complete; the first failing check decides, and only panel
   * failures post an error. Example: input format selected, output index -1 gives false with no
   * message. A full pass clears the message.
   */
  protected void updatePageComplete() {
    boolean complete = true;
    if (outputFormatCombo.isDisposed() || inputFormatCombo.isDisposed()) {
      complete = false;
    } else {
      int outputFormat = outputFormatCombo.getSelectionIndex();
      int inputFormat = inputFormatCombo.getSelectionIndex();
      if (outputFormat < 0) {
        complete = false;
      } else if (inputFormat < 0) {
        complete = false;
      } else {
        // These casts rely on each selected format having put its editor on top through
        // updateInputEditor or updateOutputEditor; the placeholder Composite would not cast.
        IMetadataFormatPropertiesPanel inputPanel =
            (IMetadataFormatPropertiesPanel) inputSampleDataStack.topControl;
        IMetadataFormatPropertiesPanel outputPanel =
            (IMetadataFormatPropertiesPanel) outputSampleDataStack.topControl;
        if (!inputPanel.isComplete()) {
          complete = false;
          messageLogger.showErrorMessage("Input is not well configured.");
        } else if (!outputPanel.isComplete()) {
          complete = false;
          messageLogger.showErrorMessage("Output is not well configured.");
        }
      }
    }
    setPageComplete(complete);
    if (complete) {
      messageLogger.showErrorMessage(null);
    }
  }

  private void setPageComplete(boolean complete) {
    this.complete = complete;
  }

  /**
   * For a delegating format, returns the concrete format held by its editor; otherwise the combo
   * selection itself, or null when nothing is selected.
   */
  public IMappingFormat getSelectedInputFormat() {
    IMappingFormat firstElement = getInputFormat();
    if (firstElement instanceof IDelegateMappingFormat) {
      IDelegateMappingEditor editor = (IDelegateMappingEditor) inputEditors.get(firstElement);
      return editor.getFormat();
    }
    return firstElement;
  }

  /**
   * Raw combo selection, never resolved through a delegate editor; updateInputEditor uses it as
   * the key into inputEditors.
   */
  private IMappingFormat getInputFormat() {
    IStructuredSelection selection = (IStructuredSelection) inputComboViewer.getSelection();
    IMappingFormat firstElement = (IMappingFormat) selection.getFirstElement();
    return firstElement;
  }

  public ComboViewer getInputComboViewer() {
    return inputComboViewer;
  }

  public ComboViewer getOutputComboViewer() {
    return outputComboViewer;
  }

  /**
   * Output counterpart of getSelectedInputFormat, resolving delegating formats through the output
   * editor.
   */
  public IMappingFormat getSelectedOutputFormat() {
    IMappingFormat firstElement = getOutputFormat();
    if (firstElement instanceof IDelegateMappingFormat) {
      IDelegateMappingEditor editor = (IDelegateMappingEditor) outputEditors.get(firstElement);
      return editor.getFormat();
    }
    return firstElement;
  }

  private IMappingFormat getOutputFormat() {
    IStructuredSelection selection = (IStructuredSelection) outputComboViewer.getSelection();
    IMappingFormat firstElement = (IMappingFormat) selection.getFirstElement();
    return firstElement;
  }

  public void onExit() {
  }

  /**
   * Detection runs only when a data-sense service was given; completion is recomputed every time
   * the page is shown.
   */
  public void onEnter() {
    if (service != null) {
      detectDataMapperInput();
      detectDataMapperOutput();
    }

    updatePageComplete();
  }

  /**
   * Falls back to new empty metadata when the service returns nothing, has no metadata or reports
   * it empty, so the target combo always gets an input. It then selects a new Payload element,
   * which the viewer finds among its items by equality, not identity; that selection change runs
   * the target listener, which may switch the format to Connector.
   */
  public void detectDataMapperOutput() {
    ConnectorMetaData outgoingMetadataModel = service.retrieveOutgoingMetadata();

    MetaData metadata;
    if (outgoingMetadataModel == null || outgoingMetadataModel.getMetadata() == null
        || MetadataUtils.isMetadataEmpty(outgoingMetadataModel.getMetadata())) {
      metadata = ConnectorMetaDataFactory.createEmptyMetadata();
    } else {
      metadata = outgoingMetadataModel.getMetadata();
    }

    // Skips the widget updates once the controls are disposed; the service call before it does not
    // touch widgets.
    if (!targetComboViewer.getControl().isDisposed()) {
      targetComboViewer.setInput(metadata);
      targetComboViewer.setSelection(new StructuredSelection(new MetaDataModelComboElement("Payload", "payload",
                                                                                          metadata.getPayload())));
    }
  }

  /**
   * Input counterpart of detectDataMapperOutput, filling and selecting the source combo from the
   * incoming metadata.
   */
  public void detectDataMapperInput() {
    ConnectorMetaData incomingMetadataModel = service.retrieveIncomingMetadata();

    MetaData metadata;

    if (incomingMetadataModel == null || incomingMetadataModel.getMetadata() == null
        || MetadataUtils.isMetadataEmpty(incomingMetadataModel.getMetadata())) {
      metadata = ConnectorMetaDataFactory.createEmptyMetadata();
    } else {
      metadata = incomingMetadataModel.getMetadata();
    }

    if (!sourceComboViewer.getControl().isDisposed()) {

      sourceComboViewer.setInput(metadata);
      sourceComboViewer.setSelection(new StructuredSelection(new MetaDataModelComboElement("Payload", "payload",
                                                                                          metadata.getPayload())));
    }
  }

  /**
   * Returns the cached flag, which reflects the last updatePageComplete call rather than the
   * widgets' current state.
   */
  public boolean isPageComplete() {
    return this.complete;
  }

  /**
   * Null while the output placeholder is on top; onFinish, beforeFinish and afterFinish call
   * methods on the result directly, so an output format must be chosen before they run.
   */
  public IMetadataFormatPropertiesPanel getOuputPropertiesPanel() {
    Control outputPanel = outputSampleDataStack.topControl;
    if (outputPanel instanceof IMetadataFormatPropertiesPanel) {
      IMetadataFormatPropertiesPanel outputPropetiesPanel =
          (IMetadataFormatPropertiesPanel) outputPanel;
      return outputPropetiesPanel;
    }
    return null;
  }

  public IMetadataFormatPropertiesPanel getInputPropertiesPanel() {
    Control inputPanel = inputSampleDataStack.topControl;
    if (inputPanel instanceof IMetadataFormatPropertiesPanel) {
      IMetadataFormatPropertiesPanel inputPropertiesPanel =
          (IMetadataFormatPropertiesPanel) inputPanel;
      return inputPropertiesPanel;
    }
    return null;
  }

  /**
   * Records the sample only when a path is given, the file exists and it is smaller than 1 * 1024
   * * 1024 = 1,048,576 bytes: a 1,048,575-byte file is kept, a 1,048,576-byte one is skipped. The
   * path is stored relative to the project.
   */
  private void setTestFilePath(String sampleFilePath, IDataMapperFlow mappingFlow) {
    if (sampleFilePath != null) {
      File testFile = new File(sampleFilePath);
      if (testFile.exists() && testFile.length() < 1 * 1024 * 1024) {
        mappingFlow.getPreviewDataAccessor().setTestFilePath(FilePathUtils
            .toRelativePath(sampleFilePath, getProject()));
      }
    }
  }

  /**
   * Absolute location of the project on disk, in the platform's path form.
   */
  protected String getProjectLocation() {
    return getProject().getLocation().toOSString();
  }

  private IProject getProject() {
    return getMuleProject().getJavaProject().getProject();
  }

  public IMuleProject getMuleProject() {
    return this.muleProjectAccessor.getMuleProject();
  }

  public void setMappingFlowAccessor(IDataMapperFlowAccessor mappingFlow) {
    this.mappingFlowAccessor = mappingFlow;
  }

  /**
   * Resolved through the accessor on every call, so each of afterFinish's calls asks it again.
   */
  public IDataMapperFlow getMappingFlow() {
    return this.mappingFlowAccessor.getDataMapperFlow();
  }

  /**
   * Puts the editor for the selected format on top of the input stack; with no selection the map
   * lookup yields null and the stack shows no panel.
   */
  public void updateInputEditor() {
    IMetadataFormatPropertiesPanel inputEditor = inputEditors.get(getInputFormat());
    inputSampleDataStack.topControl = (Control) inputEditor;
    inputSampleData.layout();
  }

  public void updateOutputEditor() {
    IMetadataFormatPropertiesPanel outputEditor = outputEditors.get(getOutputFormat());
    outputSampleDataStack.topControl = (Control) outputEditor;
    outputSampleData.layout();
  }

  /**
   * Does nothing unless the page is complete. Clears the existing mappings and both metadata
   * accessors, asks the visible input then output panel for graph metadata, and adds each item to
   * the matching accessor, checking for cancellation before every add. A cancel throws
   * CancellationException after the clear, leaving only the items added so far; done is always
   * reported through finally.
   */
  public void onFinish(IProgressMonitor monitor) {
    if (!isPageComplete()) {
      return;
    }
    try {
      monitor.beginTask("Building Data Structure", 10);
      IDataMapperFlow mappingFlow = getMappingFlow();

      IMetadataAccessor<IMappingFormatProperties> inputMetadataAccessor =
          mappingFlow.getInputMetadata();
      IMetadataAccessor<IMappingFormatProperties> outputMetadataAccessor =
          mappingFlow.getOutputMetadata();

      mappingFlow.clearMappings();
      inputMetadataAccessor.clearMetadata();

      IMetadataFormatPropertiesPanel inputPropertiesPanel = getInputPropertiesPanel();
      outputMetadataAccessor.clearMetadata();
      IMetadataFormatPropertiesPanel outputPropetiesPanel = getOuputPropertiesPanel();

      monitor.subTask("Generating Input Data Structure");
      monitor.worked(3);
      List<GraphMetadata> inputMetadata = inputPropertiesPanel.generateMetadata(monitor);
      monitor.subTask("Generating Output Data Structure");
      monitor.worked(6);
      List<GraphMetadata> outputMetadata = outputPropetiesPanel.generateMetadata(monitor);
      monitor.subTask("Configuring Input Metadata Accessor");
      monitor.worked(7);
      for (GraphMetadata graphMetadata : inputMetadata) {
        if (monitor.isCanceled())
          throw new CancellationException();
        inputMetadataAccessor.addMetadata(graphMetadata);
      }
      monitor.subTask("Configuring Output Metadata Accessor");
      monitor.worked(8);
      for (GraphMetadata graphMetadata : outputMetadata) {
        if (monitor.isCanceled())
          throw new CancellationException();
        outputMetadataAccessor.addMetadata(graphMetadata);
      }

      monitor.subTask("Generting default configuration");

      monitor.worked(9);
      monitor.subTask("Generting default mappings");

      monitor.worked(10);
    } finally {
      monitor.done();
    }
  }

  /**
   * On each side, a selected combo element supplies its expression; with no selection, typed text
   * is used only if it is non-blank and recognised as a script, otherwise the component keeps its
   * previous value.
   */
  protected void updateSourceAndTarget() {
    {
      ISelection sourceSelection = this.sourceComboViewer.getSelection();
      if (!sourceSelection.isEmpty()) {
        StructuredSelection sourceStructuredSelection = (StructuredSelection) sourceSelection;

        Object firstElement = sourceStructuredSelection.getFirstElement();
        if (firstElement instanceof MetaDataModelComboElement) {
          this.dmComponent.setInput(((MetaDataModelComboElement) firstElement)
              .getExpression());
        }
      } else {
        String inputScript = this.sourceComboViewer.getCombo().getText();
        if (StringUtils.isNotBlank(inputScript) && ScriptUtils.isScript(inputScript)) {
          this.dmComponent.setInput(inputScript);
        }
      }
    }

    {
      ISelection targetSelection = this.targetComboViewer.getSelection();
      if (!targetSelection.isEmpty()) {
        StructuredSelection targetStructuredSelection = (StructuredSelection) targetSelection;

        Object firstElement = targetStructuredSelection.getFirstElement();
        if (firstElement instanceof MetaDataModelComboElement) {
          this.dmComponent.setTarget(((MetaDataModelComboElement) firstElement)
              .getExpression());
        }
      } else {
        String targetScript = this.targetComboViewer.getCombo().getText();
        if (StringUtils.isNotBlank(targetScript) && ScriptUtils.isScript(targetScript)) {
          this.dmComponent.setTarget(targetScript);
        }
      }
    }
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Lets both visible panels prepare before metadata is generated; both panels must be present.
   */
  public void beforeFinish() {
    this.getInputPropertiesPanel().beforeGenerateMetadata();
    this.getOuputPropertiesPanel().beforeGenerateMetadata();

  }

  /**
   * Writes the chosen source and target to the component first, then builds reader and writer
   * properties from the formats resolved through any delegate editor.
   */
  public void afterFinish() {
    updateSourceAndTarget();
    IMetadataAccessor<IMappingFormatProperties> inputMetadataAccessor =
        getMappingFlow()
            .getInputMetadata();

    IMetadataAccessor<IMappingFormatProperties> outputMetadataAccessor =
        getMappingFlow()
            .getOutputMetadata();


    IMappingFormat selectedInputFormat = getSelectedInputFormat();
    IMappingFormat selectedOutputFormat = getSelectedOutputFormat();

    IMappingFormatProperties reader =
        new MappingFormatDataReaderBuilder(getMappingFlow().getGraphBuilder()).build(selectedInputFormat,
                                                                                     service,
                                                                                     getMuleProject());

    IMappingFormatProperties writer =
        new MappingFormatDataWriterBuilder(getMappingFlow().getGraphBuilder()).build(selectedOutputFormat,
                                                                                     service,
                                                                                     getMuleProject());


    // Reader properties go to the input panel and the input accessor, writer properties to the
    // output panel and output accessor, and the input sample path is recorded in between.
    this.getInputPropertiesPanel().setReaderProperties(reader);
    setTestFilePath(this.getInputPropertiesPanel().getSampleAbsoluteFilePath(), this.getMappingFlow());

    inputMetadataAccessor.setMappingFormatProperties(reader);
    this.getOuputPropertiesPanel().setWriterProperties(writer);
    outputMetadataAccessor.setMappingFormatProperties(writer);

    // Mappings are generated last, once both accessors hold their format properties, in the script
    // type the project currently supports; the mapping definitions are then generated from them.
    ScriptType currentScriptType = new RuntimeFeaturesSupports(getMuleProject()).getCurrentScriptType();
    new DefaultMappingBuilder(getMappingFlow()).generateMappings(currentScriptType);
    getMappingFlow().generateMappingDefinitions();
  }

}
