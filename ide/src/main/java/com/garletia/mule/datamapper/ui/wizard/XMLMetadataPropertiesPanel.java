/*
 * Configures XML Schema based metadata for the data-mapper wizard. The user supplies one or more
 * XSD paths, either typed, browsed or produced by the schema generator dialog. The panel loads
 * their global elements into a root-element combo sorted by local name and selects the first one.
 * Each root change runs a size analysis that can warn through the message logger. An optional
 * XPath whitelist, used only while the filter checkbox is ticked, narrows what
 * FromExampleMetadataGenerator builds. The path, the global elements, the selected element and the
 * whitelist are shared state, read later by setReaderProperties, setWriterProperties and the two
 * generator strategies.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.action.XMLTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.XPathFilter;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.IXmlStatisticsAcceptor;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.XMLTreeMetadataAnalyzer;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.Encoding;
import com.garletia.mule.datamapper.ui.graph.impl.XMLFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.XMLFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.metadata.utils.SchemaUtils;
import org.mule.tooling.properties.widget.IMessageLoggerAware;
import org.mule.tooling.ui.widgets.IMessageLogger;
import org.mule.tooling.utils.SilentRunner;

public class XMLMetadataPropertiesPanel extends BaseMetadataPropertiesPanel<XMLTreeMetadataEditor> implements IMessageLoggerAware {

	/**
	 * Limit on fields plus metadata counted by rootElementChanged; for example 9000 fields and
	 * 1500 metadata give 10500, which is above it and shows the filtering warning.
	 */
	private static final int MAX_AMOUNT_FIELDS = 10000;

	public static final String XML_SCHEMA_LABEL = "XML Schema:"; //$NON-NLS-1$
	private Combo globalElementCombo;
	/**
	 * Sorted by local name and added to the combo in the same order, so combo index i always
	 * refers to element i, which the selection listener relies on.
	 */
	private SchemaGlobalElement[] globalElementArray;
	private SchemaGlobalElement selectedElement;
	private Label selectLabel;
	private List<GraphMetadata> generatedMetadata;
	/**
	 * XPaths ticked in the filter dialog; null means nothing was chosen, and it is cleared on
	 * every schema change.
	 */
	private XPath[] whiteListedElements;
	private Button specifiedElements;
	private SimpleContentProposalProvider elementsComboProposalProvider;
	private IMessageLogger messageLogger;
	private boolean filterEnabled;
	private Button enableFilterButton;
	/**
	 * Path as entered, possibly relative to the project and possibly a comma-separated list of
	 * several XSD files.
	 */
	private String schemaPath;
	 
	public XMLMetadataPropertiesPanel(Composite parent, int style, IMetadataFactoryAccessor metadataFactoryAccessor,IMuleProjectAccessor projectAccessor, MetadataType type) {
		super(parent, style, metadataFactoryAccessor,projectAccessor,MappingFormat.XML,type);
	}


	// This method reads the schema and populates the globalElementCombo
	private void populateElementsCombo(final String schemaPath) {
		// An empty or null path returns at once and leaves the combo items as they were.
		if (StringUtils.isEmpty(schemaPath)) {
			return;
		}
		SilentRunner.run(new Callable<Void>() {
			public Void call() throws Exception {
				// Each comma-separated part is resolved against the project and turned into a file
				// URL, so "a.xsd,b.xsd" yields two URLs whose global elements are merged into one
				// array.
				String[] schemas = schemaPath.split(",");
				URL[] schemaUrls = new URL[schemas.length];
				for (int i=0 ;i < schemas.length; i++ ){
					schemaUrls[i] = new File(FilePathUtils.toAbsolutePath(schemas[i],getProject())).toURI().toURL();	
				}
				globalElementArray = SchemaUtils.getGlobalElements(schemaUrls,false);
				// Only the local part is compared, so elements with the same local name in
				// different namespaces sit next to each other; Arrays.sort on objects is stable
				// and keeps their original order.
				Arrays.sort(globalElementArray, new Comparator<SchemaGlobalElement>() {
					@Override
					public int compare(SchemaGlobalElement globalElement, SchemaGlobalElement toGlobalElement) {
						return globalElement.getName().getLocalPart().compareTo(toGlobalElement.getName().getLocalPart());
					}
				});
				globalElementCombo.removeAll();
				for (SchemaGlobalElement globalElement : globalElementArray) {
					globalElementCombo.add(globalElement.getName().getLocalPart());
				}
				// The placeholder text stays visible only when no items were added; otherwise
				// select(0) shows the first element.
				globalElementCombo.setText("Select root...");
				globalElementCombo.pack();
				globalElementCombo.select(0);
				// Refreshes content assist so typed proposals match the newly loaded elements.
				elementsComboProposalProvider.setProposals(globalElementCombo.getItems());
				// auto-select the first element.
				if (globalElementArray.length >0){
					// Goes through setSelectedElement so the size analysis runs for the default
					// root as well.
					setSelectedElement(globalElementArray[0]);	
				}
				return null;
			}
		}, null);
	}

	public SchemaGlobalElement getSelectedElement() {
		return selectedElement;
	}

	protected void setSchemaFile(String selectedFile) {
		setSchemaFile(selectedFile, true);
	}

	/**
	 * schemaPath is stored before anything else so that the focus-lost check later sees the text
	 * as unchanged and does not reload the same schema.
	 */
	protected void setSchemaFile(String selectedFile, boolean notify) {
		this.schemaPath = selectedFile;
		populateElementsCombo(selectedFile);
		// Drops the whitelist so XPaths picked for the previous schema are not applied to the new
		// one.
		this.whiteListedElements = null;
		sampleTextFilePath.setText(selectedFile);
		// Root selection and filtering become usable only once a schema path has been supplied.
		globalElementCombo.setEnabled(true);
		enableFilterButton.setEnabled(true);
		if (notify){
			notifyChange();
		}
	}

	/**
	 * Used by isComplete; it resolves the stored, possibly relative, path against the project.
	 */
	public String getAbsoluteSchemaPath() {
		return FilePathUtils.toAbsolutePath(schemaPath, getProject());
	}

	@Override
	public void setReaderProperties(IMappingFormatProperties info) {
		// The caller must pass XML input properties, otherwise the cast throws ClassCastException.
		XMLFormatInputProperties readerInfo = (XMLFormatInputProperties) info;
		String xmlSchemaFilePath = this.schemaPath;
		if (!StringUtils.isEmpty(xmlSchemaFilePath)) {
			// Stored relative to the project so the mapping does not depend on where the workspace
			// lives; with no path the schema property is left untouched.
			readerInfo.setXmlSchema(FilePathUtils.toRelativePath(".", xmlSchemaFilePath, getProject()));
		}
		if (getSelectedElement() != null) {
			// QName.toString gives the form {namespace}localPart, or only the local part when
			// there is no namespace, so the root stays unambiguous across namespaces.
			readerInfo.setGlobalElementName(getSelectedElement().getName().toString());
		}
		readerInfo.setEncoding(Encoding.getDefault());
	}

	@Override
	public void setWriterProperties(IMappingFormatProperties info) {
		XMLFormatOutputProperties writerInfo = (XMLFormatOutputProperties) info;
		String xmlSchemaFilePath = this.schemaPath;
		if (!StringUtils.isEmpty(xmlSchemaFilePath)) {
			writerInfo.setXmlSchema(FilePathUtils.toRelativePath(".", xmlSchemaFilePath, getProject()));
		}
		if (getSelectedElement() != null) {
			writerInfo.setGlobalElementName(this.getSelectedElement().getName().toString());
		}
		writerInfo.setEncoding(Encoding.getDefault());
		// Unlike the reader side, the writer is also told to cache in memory.
		writerInfo.setInMemoryCache(true);
	}

	private void refreshProjectFolder(String schemaDirectory) {
		// Acts only on directories under the project location; for example location /ws/proj and
		// directory /ws/proj/xsd give the folder "xsd", because the substring also skips the
		// separator.
		if (StringUtils.isNotBlank(schemaDirectory) && schemaDirectory.startsWith(getProjectLocation())) {
			// The project root itself has no local path, so the project is refreshed directly.
			IResource resourcesFolder = schemaDirectory.length() > getProjectLocation().length()
					? getProject().getFolder(schemaDirectory.substring(getProjectLocation().length() + 1))
					: getProject();
			try {
				// Depth one refreshes the folder and its direct children so generated files appear
				// in the workspace; a failure is logged as a warning and not rethrown.
				resourcesFolder.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				MuleCorePlugin.logWarning("Could not refresh folder " + schemaDirectory, e);
			}
		}
	}

	@Override
	protected Composite createFromExamplePanel(Composite container) {
		WidgetUtils widgetUtils = new WidgetUtils();
		Group sampleContainer = new Group(container, SWT.NONE);
		// Three-column grid: label, path text and browse button on one row, then the generate
		// button across all three, then label and combo, then checkbox and filter button.
		sampleContainer.setLayout(widgetUtils.createNoBorderGridLayout(3, false));
		sampleContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label schemaLabel = new Label(sampleContainer, SWT.NONE);
		schemaLabel.setText(XML_SCHEMA_LABEL);
		sampleTextFilePath = new Text(sampleContainer, SWT.BORDER | SWT.WRAP);
		sampleTextFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sampleTextFilePath.setMessage("Path to XSD File");
		sampleTextFilePath.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				String schemaFilePath = sampleTextFilePath.getText();
				// Reloads only when the text differs from the current schema path, so moving focus
				// in and out does not parse the schema again.
				if (schemaFilePath != null && !schemaFilePath.equals(XMLMetadataPropertiesPanel.this.schemaPath)) {
					setSchemaFile(schemaFilePath);
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		Button open = new Button(sampleContainer, SWT.NONE);
		open.setText("...");

		Button generateSchema = new Button(sampleContainer, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		generateSchema.setLayoutData(layoutData);
		generateSchema.setText("Generate schema from xml");
		generateSchema.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				XMLSchemaGeneratorDialog schemaGeneratorDialog = new XMLSchemaGeneratorDialog(getShell(),getProjectLocation());
				if (schemaGeneratorDialog.open() == Window.OK) {
					// The target folder is refreshed first so the generated schema is visible to
					// the project before it is loaded.
					refreshProjectFolder(schemaGeneratorDialog.getSelectedSchemaDirectory());
					setSampleFilePath(schemaGeneratorDialog.getXmlFilePath());
					checkFileSize();
					String schemaFilePath = schemaGeneratorDialog.getSchemaFilePath();
					QName rootElement = schemaGeneratorDialog.getRootElement();
					if (schemaFilePath != null) {
						setSchemaFile(schemaFilePath);
						// Picks the generator's root element by full QName, namespace included; if
						// none matches, the element auto-selected during loading stays selected.
						if (globalElementArray != null) {
							for (int i = 0; i < globalElementArray.length; i++) {
								SchemaGlobalElement globalElement = globalElementArray[i];
								QName name = globalElement.getName();
								if (name.equals(rootElement)) {
									globalElementCombo.select(i);
									setSelectedElement(globalElement);
								}
							}
						}
					}
				}
			}
		});

		selectLabel = new Label(sampleContainer, SWT.NONE);
		selectLabel.setText("Root element:");
		globalElementCombo = new Combo(sampleContainer, SWT.NONE);
		globalElementCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				int selectionIndex = globalElementCombo.getSelectionIndex();
				if (selectionIndex >= 0){
					// The index maps straight into globalElementArray because the combo items were
					// added in array order; with no selection only the change notification is
					// sent.
					setSelectedElement(globalElementArray[selectionIndex]);
				}
				notifyChange();
			}
		});

		globalElementCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Lets a typed or proposed name select an element; with duplicate local names each
				// match is applied in turn, so the last one in sorted order ends up selected.
				String text = ((Combo) e.widget).getText();
				// no schema has been loaded yet
				if (globalElementArray == null) {
					return;
				}
				for (SchemaGlobalElement globalElement : globalElementArray) {
					if (globalElement.getName().getLocalPart().equals(text)) {
						setSelectedElement(globalElement);
						notifyChange();
					}
				}
			}
		});

		// Kept so populateElementsCombo can replace the proposals whenever a new schema is loaded.
		elementsComboProposalProvider = org.mule.tooling.ui.widgets.util.WidgetUtils.enableContentProposal(globalElementCombo);


		GridDataFactory.defaultsFor(globalElementCombo).grab(true, false).span(2, 0).applyTo(globalElementCombo);

		enableFilterButton = new Button(sampleContainer, SWT.CHECK);
		GridDataFactory.defaultsFor(enableFilterButton).grab(false, false).span(1, 0).applyTo(enableFilterButton);
		enableFilterButton.setText("Enable Filter");
		enableFilterButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Toggling only sets the flag and the filter button; the whitelist itself is kept
				// and read at generation time.
				boolean selection = ((Button) e.getSource()).getSelection();
				setFilterEnabled(selection);
				specifiedElements.setEnabled(selection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		specifiedElements = new Button(sampleContainer, SWT.NONE);
		specifiedElements.setText("Filter elements to be used...");
		GridDataFactory.defaultsFor(specifiedElements).grab(true, false).span(2, 0).applyTo(specifiedElements);
		specifiedElements.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// The dialog needs a root element and receives the current whitelist to preselect
				// it; cancelling keeps the previous whitelist.
				if (getSelectedElement() != null) {
					XMLSelectElementsDialog selectElementsDialog = new XMLSelectElementsDialog(getShell(), getSelectedElement(),whiteListedElements);
					if (selectElementsDialog.open() == IDialogConstants.OK_ID) {
						whiteListedElements = selectElementsDialog.getCheckedElements();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);

			}
		});
		// Both stay disabled until setSchemaFile enables the combo; the filter button is enabled
		// only through the checkbox.
		specifiedElements.setEnabled(false);
		globalElementCombo.setEnabled(false);

		open.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String selectedFile = openMultipleFileDialog(new String[] { "Schema",
				"All Files (*.*)" }, new String[] { "*.xsd", "*.*" });
				// Goes through setSchemaFile, so the chosen file also clears the whitelist and
				// notifies listeners.
				setSchemaFile(selectedFile);
			}
		});
		return sampleContainer;
	}



	@Override
	protected void enableFromExamplePanel(WidgetUtils widgetUtils, Composite fromExample) {
		super.enableFromExamplePanel(widgetUtils, fromExample);
		// Filter controls are disabled when no elements are loaded, and the filter button stays
		// disabled while the checkbox is unticked.
		globalElementCombo.setEnabled(true);
		if (globalElementCombo.getItemCount() == 0) {
			enableFilterButton.setEnabled(false);
			specifiedElements.setEnabled(false);
		}
		if (! enableFilterButton.getSelection()) {
			specifiedElements.setEnabled(false);
		}
	}

	@Override
	protected void disableFromExamplePane(WidgetUtils widgetUtils, Composite fromExample) {
		super.disableFromExamplePane(widgetUtils, fromExample);
		// Only the combo is disabled here; the remaining controls are left to the superclass.
		globalElementCombo.setEnabled(false);
	}

	@Override
	protected ITreeMetadataEditorPresenter<XMLTreeMetadataEditor> createUserDefinedMetadataEditorPresenter() {
		return new XMLTreeMetadataEditorPresenter<XMLTreeMetadataEditor>();
	}

	@Override 
	protected void openUserDefinedMetadataEditor() {
		WidgetUtils widgetUtils = new WidgetUtils();
		// The dialog title and description are built from the format label, lower-cased in the
		// description.
		EditorDialogPanel<XMLTreeMetadataEditor> createEditorDialog = widgetUtils.createEditorDialog(XMLTreeMetadataEditor.class, userDefinedMetadataPresenter,"Define the " + format.getLabel(),"Specify name and type and children elements of the " + format.getLabel().toLowerCase() + ".");
		createEditorDialog.open();

	}

	@Override
	protected IMetadataGeneratorStrategy createUserDefinedMetadataGeneratorStrategy() {
		return new UserDefinedMetadataGenerator(userDefinedMetadataPresenter);
	}

	@Override
	protected IMetadataGeneratorStrategy createFromExampleMetadataGeneratorStrategy() {
		return new FromExampleMetadataGenerator();
	}

	class FromExampleMetadataGenerator implements IMetadataGeneratorStrategy {

		@Override
		public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
			// A filter is built only when a whitelist exists and the checkbox is ticked; otherwise
			// null is passed and every element is used.
			XPathFilter filter = (whiteListedElements != null && getFilterEnabled())? new XPathFilter(Arrays.asList(whiteListedElements)) : null;
			// The result is also kept in generatedMetadata; all global elements are passed along
			// with the chosen root.
			generatedMetadata = metadataFactoryAccessor.getMetadataFactory().createXMLMetadata(globalElementArray, getSelectedElement(), progressMonitor, filter);
			return generatedMetadata;

		}

		@Override
		public boolean isComplete() {
			// Complete only with a non-empty resolved schema path and a selected root element.
			if (!StringUtils.isEmpty(getAbsoluteSchemaPath()) && getSelectedElement() != null) {
				return true;
			}
			return false;
		}

	}
	protected class UserDefinedMetadataGenerator<T extends Composite> implements IMetadataGeneratorStrategy {
		private ITreeMetadataEditorPresenter<T> metadataPresenter;

		public UserDefinedMetadataGenerator(ITreeMetadataEditorPresenter<T> metadataPresenter){
			this.metadataPresenter = metadataPresenter;
		}
		@Override
		public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
			// Builds metadata from the tree the user defined in the editor dialog rather than from
			// any schema.
			return new XMLTreeMetadataGenerator(new DefaultTreeMetadataFactoryImpl(new MetadataFactory())).generateMetadata(metadataPresenter.getRoot());
		}

		@Override
		public boolean isComplete() {
			TreeMetadataElement root = metadataPresenter.getRoot();
			// Complete only when the defined root exists and has at least one child.
			if (root != null && root.getChildren().length > 0 ) { 
				return true;
			}
			return false;
		}

	}
	/**
	 * Returns the array itself, so callers share it with the panel.
	 */
	public XPath[] getWhiteListedElements() {
		return whiteListedElements;
	}

	public void setWhiteListedElements(XPath[] whiteListedElements) {
		this.whiteListedElements = whiteListedElements;
	}


	@Override
	public void setMessageLogger(IMessageLogger messageLogger) {
		this.messageLogger = messageLogger;
	}

	private void setSelectedElement(SchemaGlobalElement selectedElement) {
		this.selectedElement = selectedElement;
		// Every selection change goes through here so the size warning always matches the current
		// root.
		rootElementChanged();
	}

	private void rootElementChanged() {
		SchemaGlobalElement rootElement = getSelectedElement();
		// getType is called on the selected element, so it must be non-null here; the acceptor
		// reports true while fields plus metadata stay within MAX_AMOUNT_FIELDS.
		final XMLTreeMetadataAnalyzer.XmlStatistics analyze = new  XMLTreeMetadataAnalyzer(new DataMapperPreferences(), new IXmlStatisticsAcceptor() {
			public boolean accept(XMLTreeMetadataAnalyzer.XmlStatistics analyze) {
				int fieldsCount = analyze.getFieldsCount();
				int metadataCount = analyze.getMetadataCount();
				if (fieldsCount + metadataCount <= MAX_AMOUNT_FIELDS) {
					return true;
				}
				return false;
			}
		}).analyze(rootElement.getType());
		// The counts are read again from the returned statistics to decide between warning and
		// clearing.
		int fieldsCount = analyze.getFieldsCount();
		int metadataCount = analyze.getMetadataCount();
		// Without a message logger the analysis still runs but nothing is shown.
		if (messageLogger != null){
			if (fieldsCount + metadataCount > MAX_AMOUNT_FIELDS) {
				messageLogger.showWarningMessage("To prevent time-consuming map generation, consider filtering XML elements");
			}
			else {
				messageLogger.clearWarningMessage();
			}
		}
	}
	
	/**
	 * Read by FromExampleMetadataGenerator when metadata is generated, not when the checkbox
	 * changes.
	 */
	public boolean getFilterEnabled() {
		return filterEnabled;
	}
	
	public void setFilterEnabled(boolean b) {
		filterEnabled = b;
	}
	
}
