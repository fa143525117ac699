/*
 * Hosts the preview strip of a data mapping editor: the user picks, drops or types a sample input
 * file, runs the mapping on it and sees the result. The file path is shown relative to the project
 * of the graph file, and each change is recorded as an undoable SetTextFilePathCommand on the
 * shared command stack. Running first checks the file, may save a dirty mapping, and then
 * schedules a PreviewService. The result comes back as an event-bus event and is handed to the
 * output format's preview configuration, which draws it through the text, tree or spreadsheet view
 * this panel provides. The open-flow event supplies the metadata accessors, data accessor and
 * graph file, and the path helpers dereference the graph file.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.IDataMapperEditor;
import com.garletia.mule.datamapper.ui.editor.association.ErrorIndicator;
import com.garletia.mule.datamapper.ui.editor.association.MappingEditorType;
import com.garletia.mule.datamapper.ui.editor.association.actions.ChangeEditorTypeAction;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IClosedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IPreviewExecutedListener;
import com.garletia.mule.datamapper.ui.editor.event.ISavedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFileSelectorConfiguration;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.FileDropListener;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeColumn;
import org.mule.tooling.ui.utils.UiUtils;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Panel that selects the preview input, runs the mapping and shows its output.
 */
public class PreviewPanel extends Composite implements IPreviewPanelComponentProvider {

	/**
	 * Used as the tooltip of the input-arguments toolbar action.
	 */
	public static final String INPUT_ARGUMENTS_LABEL = "Input Arguments";
	/**
	 * Width of the grid; the output tab folder spans all of these columns, so it takes its own
	 * full-width row below the input controls.
	 */
	private static final int COLUMNS_NUMBER = 6;
	public static final String PROJECT_HOME_PLACE_HOLDER = "${Project_Home}";
	public static final String RUN_MAPPING_LABEL = "Run";
	public static final String INPUT_SAMPLE_DATA_LABEL = "Input Data";

	// A 10 MB maximum input file size.
	private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

	private Label inputLabel;
	/**
	 * Shows the project-relative input path; updateButtons and the Run action resolve it with
	 * toAbsolutePath before touching the file system.
	 */
	private Text inputFileName;

	private Text outputText;
	/**
	 * Null until the open-flow event arrives; updateButtons keeps Run disabled while it is null,
	 * and the relative/absolute path helpers and getProjectHomeDir read its project.
	 */
	private IFile graphFile;

	// Viewers used for output.
	private TreeViewer treeViewer;
	/**
	 * At most one of treeViewer and spreadsheetViewer exists at a time, because each getter
	 * disposes the other before installing its own control in the graphic tab.
	 */
	private TabSpreadsheetViewer spreadsheetViewer;

	// Widgets used for output.
	private TabItem textTab;
	private TabItem graphicTab;
	private IDataMapperEditor editor;
	private CommandStack commandStack;

	private IMetadataAccessor<?> inputMetadataAccessor;
	private IMetadataAccessor<?> outputMetadataAccessor;
	/**
	 * Holds the stored test file path; the drop and focus-lost handlers compare the displayed text
	 * with it to decide whether a new undoable command is needed.
	 */
	private IPreviewDataAccessor dataAccessor;
	private final EventBus bus;

	/**
	 * Set from the input-arguments-loaded event and passed to the argument editor dialog; it stays
	 * null if that event has not fired.
	 */
	private IInputArgumentsAccessor inputArgumentAccessor;

	private PreviewService service;

	private ToolBarManager actionsBar;

	private RunPreviewAction runAction;

	/**
	 * Create the preview panel.
	 */
	public PreviewPanel(Composite parent, int style, IDataMapperEditor editor, CommandStack stack, EventBus bus) {
		// createControl runs before editor and commandStack are assigned; those two fields are
		// only read later, inside widget and action callbacks.
		super(parent, style);
		this.bus = bus;
		createControl();
		this.editor = editor;
		this.commandStack = stack;
	}

	private void createControl() {
		// This GridData instance is applied to the panel and is also reused for outputText further
		// down.
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		setLayoutData(layoutData);
		GridLayout layout = new GridLayout(COLUMNS_NUMBER, false);
		setLayout(layout);
		// The margin and spacing are changed after setLayout; GridLayout reads these fields when
		// it lays out, so the new values still take effect.
		layout.marginWidth = 0;
		layout.marginBottom = 0;
		layout.horizontalSpacing = 5;

		// Input panel.
		ToolBar errorBar = new ToolBar(this, SWT.RIGHT);
		ToolBarManager errorBarManager = new ToolBarManager(errorBar);
		// The error indicator receives the bus so it can react to mapping events itself; this
		// panel only hosts it in a toolbar.
		ErrorIndicator errorIndicatorAction = new ErrorIndicator(bus);
		ActionContributionItem dataSourceItem = new ActionContributionItem(errorIndicatorAction);
		dataSourceItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		errorBarManager.add(dataSourceItem);
		errorBarManager.update(true);

		inputLabel = new Label(this, SWT.NONE);
		inputLabel.setText(INPUT_SAMPLE_DATA_LABEL);
		inputLabel.setLayoutData(GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).indent(15, 0).create());

		inputFileName = new Text(this, SWT.BORDER);
		// On a dropped file, the absolute path is made project-relative and shown, and a command
		// is pushed only when the shown text differs from the stored path, so dropping the current
		// file again adds no undo entry.
		new FileDropListener(inputFileName) {
			@Override
			protected void handleFile(File dropedFile) {
				String text = toRelativePath(dropedFile.getAbsolutePath());
				setSampleFilePath(text);
				if (!inputFileName.getText().equals(dataAccessor.getTestFilePath())) {
					// only register a new undoable command if text has changed
					String path = toRelativePath(inputFileName.getText());
					commandStack.execute(new SetTextFilePathCommand(dataAccessor, path, inputFileName));
				}
				updateButtons();

			}
		};
		inputFileName.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// A typed path is committed only when focus leaves the field, with the same changed-text
		// check as a drop; Run enablement is then recomputed.
		inputFileName.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				if (!inputFileName.getText().equals(dataAccessor.getTestFilePath())) {
					// only register a new undoable command if text has changed
					String path = toRelativePath(inputFileName.getText());
					commandStack.execute(new SetTextFilePathCommand(dataAccessor, path, inputFileName));
				}
				updateButtons();
			}

			@Override
			public void focusGained(FocusEvent e) {
			}

		});
		ToolBar actionsBarToolbar = new ToolBar(this, 4);
		actionsBar = new ToolBarManager(actionsBarToolbar);
		actionsBar.add(new OpenFileAction());
		actionsBar.add(new NewFileAction());
		actionsBar.add(new EditInputArgumentsAction());
		// The Run action is kept in a field so enableRunAction and updateButtons can toggle it and
		// change its tooltip.
		runAction = new RunPreviewAction();
		actionsBar.add(runAction);
		actionsBar.update(true);

		// Editor type selector
		ToolBar lookupToolBar = new ToolBar(this, SWT.RIGHT);
		GridData tabLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		tabLayoutData.horizontalIndent = 20;
		lookupToolBar.setLayoutData(tabLayoutData);
		ToolBarManager editorSelector = new ToolBarManager(lookupToolBar);
		// Each selector button posts its MappingEditorType on the bus; forced text mode shows the
		// labels rather than icons alone.
		ActionContributionItem graphicalItem = new ActionContributionItem(new ChangeEditorTypeAction(MappingEditorType.Graphical, this.bus));
		graphicalItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		ActionContributionItem scriptItem = new ActionContributionItem(new ChangeEditorTypeAction(MappingEditorType.Script, this.bus));
		scriptItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		ActionContributionItem previewItem = new ActionContributionItem(new ChangeEditorTypeAction(MappingEditorType.Preview, this.bus));
		previewItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		editorSelector.add(graphicalItem);
		editorSelector.add(scriptItem);
		editorSelector.add(previewItem);
		editorSelector.update(true);

		// Output tabs.
		TabFolder outputTabs = new TabFolder(this, SWT.TOP);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(COLUMNS_NUMBER, 1).applyTo(outputTabs);

		// The Text tab always holds the read-only outputText, set in the platform's text font,
		// while the graphic tab gets its control only when a viewer is requested.
		textTab = new TabItem(outputTabs, SWT.NONE);
		outputText = new Text(outputTabs, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		outputText.setLayoutData(layoutData);
		outputText.setFont(JFaceResources.getTextFont());
		outputText.setEditable(false);
		textTab.setControl(outputText);
		textTab.setText("Text");

		graphicTab = new TabItem(outputTabs, SWT.NONE);
		graphicTab.setText("Graphic View");

		// Switching tabs moves keyboard focus into the newly shown view.
		outputTabs.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.item == textTab) {
					focusTextView();
				}
				if (e.item == graphicTab) {
					focusGraphicView();
				}
			}
		});

		registerListeners();

	}

	/**
	 * update(true) forces the toolbar to redraw so the new enabled state is shown at once.
	 */
	private void enableRunAction(boolean isEnabled) {
		runAction.setEnabled(isEnabled);
		actionsBar.update(true);
	}

	private void registerListeners() {
		this.service = new PreviewService(this.bus);
		// listen for preview execution run.
		this.bus.registerUIThreadListener(DataMapperEventTypes.ON_PREVIEW_EXECUTED, new IPreviewExecutedListener() {

			@Override
			public void onPreviewExecuted(PreviewResult previewResult) {
				// Run was disabled before scheduling, so it is re-enabled here for any result.
				enableRunAction(true);
				// a ByteArrayOutputStream result is passed on as its byte[] content
				Object output = previewResult.getResult();
				Object jobResult = null;
				// A ByteArrayOutputStream result is converted to its byte array, so a stream
				// holding "abc" reaches handleJobDone as a three-byte array; any other result is
				// passed on unchanged.
				if (output instanceof ByteArrayOutputStream) {
					jobResult = ((ByteArrayOutputStream) output).toByteArray();
				} else {
					jobResult = output;
				}
				handleJobDone(jobResult);
			}
		});
		this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				// Storing the accessors first lets open() read the stored test path; setGraphFile
				// then recomputes Run enablement.
				open(flow.getInputMetadata(), flow.getOutputMetadata(), flow.getPreviewDataAccessor());
				// we set the graph file
				setGraphFile(flow.getFile());
			}
		});
		this.bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED, new IInputArgumentListener() {

			@Override
			public void onInputArgumentLoaded(IInputArgumentsAccessor inputArgument) {
				inputArgumentAccessor = inputArgument;
			}
		});
		this.bus.registerListener(DataMapperEventTypes.ON_CLOSED_DATAMAPPER_FLOW, new IClosedDataMapperFlowListener() {

			@Override
			public void onClosedDataMapperFlow() {
				// Closing empties the input field; with an empty path updateButtons disables Run,
				// even though graphFile keeps its old value.
				close();

			}

			@Override
			public void onBeforeClosingDataMapperFlow() {
			}
		});
	}

	private void focusTextView() {
		outputText.forceFocus();
	}

	/**
	 * Prefers the tree viewer; when neither viewer has been created, focus is left where it was.
	 */
	private void focusGraphicView() {
		if (treeViewer != null) {
			treeViewer.getControl().setFocus();
		} else if (spreadsheetViewer != null) {
			spreadsheetViewer.getControl().setFocus();
		}
	}

	/**
	 * The dialog starts in the project home, and its extension filters come from the input
	 * format's preview configuration. A chosen file that passes validation is stored as a relative
	 * path, with a command executed every time rather than only on change. Any exception is logged
	 * and shown in an error dialog.
	 */
	private void openInputSelectionDialog() {
		IMappingFormat inputFormat = inputMetadataAccessor.getFormat();
		try {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterPath(getProjectHomeDir());
			IFileSelectorConfiguration createFileSelectorConfiguration = inputFormat.getFactory().createPreviewPanelConfiguration()
					.createFileSelectorConfiguration();
			dialog.setFilterExtensions(createFileSelectorConfiguration.getFileExtensions());
			dialog.setFilterNames(createFileSelectorConfiguration.getFileFilterNames());
			dialog.setText("Select " + inputFormat.getLabel() + " input");
			String path = null;
			// open() returns null on cancel, which skips both validation and the update.
			if ((path = dialog.open()) != null && validateInputFile(new File(path))) {
				String relativePath = toRelativePath(path);
				setSampleFilePath(relativePath);
				commandStack.execute(new SetTextFilePathCommand(dataAccessor, relativePath, inputFileName));
				updateButtons();
			}
		} catch (Exception e) {
			updateButtons();
			Activator.logError("Select file failed.", e);
			MessageDialog.openError(getShell(), "Select Input File", e.getMessage());
		}
	}

	/**
	 * Old output is cleared before scheduling, so the result of a previous run is never shown
	 * beside the new one.
	 */
	private void runMappingGraph() {
		clearOutput();
		this.service.schedule();
		updateButtons();
	}

	/**
	 * Refresh the preview panel with the received value.
	 * 
	 * @param value
	 *            the preview result to display.
	 */
	private void handleJobDone(Object value) {
		// Results that arrive before a flow has been opened are dropped, because there is no
		// output format to render them.
		if (this.outputMetadataAccessor != null) {
			IMappingFormat outputFormat = outputMetadataAccessor.getFormat();
			// The output format decides how to show the value; it calls back into this panel as an
			// IPreviewPanelComponentProvider to get the text or graphical views.
			outputFormat.getFactory().createPreviewPanelConfiguration().showResult(value, this, outputMetadataAccessor.getMappingFormatProperties(), this.bus);
		}
	}

	@Override
	public void showTab(int index) {
		// Tab indexes follow creation order: 0 is the Text tab and 1 is the Graphic View tab.
		textTab.getParent().setSelection(index);
	}

	/**
	 * Clearing the tab's control keeps the graphic tab from referring to a disposed widget.
	 */
	private void disposeTreeViewer() {
		if (treeViewer != null) {
			treeViewer.getControl().dispose();
			treeViewer = null;
			graphicTab.setControl(null);
		}
	}

	private void disposeSpreadsheetViewer() {
		if (spreadsheetViewer != null) {
			spreadsheetViewer.getControl().dispose();
			spreadsheetViewer = null;
			graphicTab.setControl(null);
		}
	}

	/**
	 * Creates the tree viewer lazily and keeps it until clearOutput or a spreadsheet request
	 * replaces it; repeated calls return the same instance.
	 */
	@Override
	public TreeViewer getGraphicalTree() {
		Composite parent = graphicTab.getParent();
		if (treeViewer != null)
			return treeViewer;

		disposeSpreadsheetViewer();
		treeViewer = createTreeViewer(parent);
		graphicTab.setControl(treeViewer.getControl());

		return treeViewer;
	}

	/**
	 * Mirrors getGraphicalTree: any tree viewer is disposed first, so the graphic tab shows only
	 * the spreadsheet.
	 */
	@Override
	public TabSpreadsheetViewer getSpreadSheetViewer() {
		Composite parent = graphicTab.getParent();
		if (spreadsheetViewer != null)
			return spreadsheetViewer;

		disposeTreeViewer();
		spreadsheetViewer = new TabSpreadsheetViewer(parent, SWT.NONE, true);
		graphicTab.setControl(spreadsheetViewer.getControl());

		return spreadsheetViewer;
	}

	@Override
	public Text getTextViewer() {
		return outputText;
	}

	/**
	 * Builds a two-column Name/Value tree, 300 pixels per column; TreeNodeContentProvider expects
	 * its input as JFace TreeNode arrays.
	 */
	private TreeViewer createTreeViewer(Composite parent) {
		TreeViewer treeViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.setContentProvider(new TreeNodeContentProvider());
		TreeColumn col = new TreeColumn(treeViewer.getTree(), SWT.NONE);
		col.setText("Name");
		col.setResizable(true);
		col.setWidth(300);
		col = new TreeColumn(treeViewer.getTree(), SWT.NONE);
		col.setText("Value");
		col.setResizable(true);
		col.setWidth(300);
		return treeViewer;
	}

	/**
	 * Run is enabled only when a graph file is known, the field is not empty and the resolved path
	 * exists. For example, a flow that is open with "src/test/in.xml" typed but not on disk leaves
	 * Run disabled.
	 */
	private void updateButtons() {
		String filePath = !inputFileName.isDisposed() ? inputFileName.getText() : null;
		// The order of the checks matters: the null and empty checks come first, so toAbsolutePath
		// is not reached without a graph file or without a path.
		if (graphFile == null || StringUtils.isEmpty(filePath) || !new File(toAbsolutePath(filePath)).exists()) {
			enableRunAction(false);
		} else {
			runAction.setToolTipText("Run Graph " + graphFile.getName());
			enableRunAction(true);
		}
	}

	/**
	 * The checks run in order and the first failure wins. A missing file, an unreadable file or a
	 * file over 10485760 bytes shows a warning and returns false. A 2 MB file (2097152 bytes)
	 * passes with a size warning, and a 500 KB file passes silently.
	 */
	private boolean validateInputFile(File file) {
		if (!file.exists()) {
			MessageDialog.openWarning(getShell(), "Preview Input File", "Input file " + file.getAbsolutePath() + " does not exist.");
			return false;
		} else if (!file.canRead()) {
			MessageDialog.openWarning(getShell(), "Preview Input File", "Input file " + file.getName() + " cannot be read. Check its permissions.");
			return false;
		} else if (file.length() > MAX_FILE_SIZE) {
			MessageDialog.openWarning(getShell(), "Preview Input File", "Input file " + file.getName() + " is too large.\n" + "Current size limit is 10 MB.");
			return false;
		} else if (file.length() > MAX_FILE_SIZE / 10) {

			// files above 1 MB are accepted with a warning
			MessageDialog.openWarning(getShell(), "Preview Input File is too large", "Input file " + file.getName() + " is too large for example purposes.\n"
					+ "We recommend a file lower than 1MB in order to not affect your performance.");

		}
		return true;
	}

	/**
	 * Sets the graph file used by the preview panel.
	 * 
	 * @param graphFile
	 *            the graph file.
	 */
	private void setGraphFile(IFile graphFile) {
		this.graphFile = graphFile;
		updateButtons();
	}

	/**
	 * Resets the panel for a newly opened flow: it stores the accessors, clears earlier output and
	 * shows the stored test path, or an empty field when there is none.
	 */
	private void open(IMetadataAccessor<?> inputMetadataAccessor, IMetadataAccessor<?> outputMetadataAccessor, IPreviewDataAccessor dataAccessor) {
		this.inputMetadataAccessor = inputMetadataAccessor;
		this.outputMetadataAccessor = outputMetadataAccessor;
		this.dataAccessor = dataAccessor;
		clearOutput();
		String path = dataAccessor.getTestFilePath();
		if (path != null) {
			setSampleFilePath(path);
			// Only this branch recomputes the buttons; for a null path, setGraphFile, which the
			// open-flow handler calls next, does the recompute.
			updateButtons();
		} else {
			setSampleFilePath("");
		}
	}

	/**
	 * Both viewers are disposed, leaving the graphic tab empty until the next result requests one
	 * of them.
	 */
	protected void clearOutput() {
		disposeSpreadsheetViewer();
		disposeTreeViewer();
		outputText.setText("");
	}

	protected void close() {
		setSampleFilePath("");
		updateButtons();
	}

	/**
	 * Sets the input file path displayed by the preview panel.
	 * 
	 * @param text
	 *            the input file path.
	 */
	protected void setSampleFilePath(String text) {
		inputFileName.setText(text);
	}

	/**
	 * Returns the path relative to the project of the graph file.
	 * 
	 * @param text
	 *            the path to transform.
	 * @return the relative path.
	 */
	protected String toRelativePath(String text) {
		// Needs graphFile to be set; FilePathUtils makes the path relative to that file's project.
		return FilePathUtils.toRelativePath(text, graphFile.getProject());
	}

	/**
	 * Returns the project home directory.
	 * 
	 * @return the project home directory.
	 */
	protected String getProjectHomeDir() {
		// Returns the project's file-system location, which both file dialogs use as their
		// starting folder.
		return graphFile.getProject().getLocation().toOSString();
	}

	/**
	 * Resolves a path against the project of the graph file.
	 * 
	 * @param text
	 *            the relative path to resolve.
	 * @return the absolute path.
	 */
	protected String toAbsolutePath(String text) {
		return FilePathUtils.toAbsolutePath(text, graphFile.getProject());
	}

	/**
	 * Action responsible to open a file and using it as preview input.
	 */
	private class OpenFileAction extends Action {

		public OpenFileAction() {
			setToolTipText("Please select a file to use as input");
			setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/open-file.png"));
		}

		@Override
		public void run() {
			openInputSelectionDialog();
		}
	}
	

	/**
	 * Create a file, link it into the project and open it in a text editor.
	 */
	private class NewFileAction extends Action {

		public NewFileAction() {
			setToolTipText("create a file to use as input for the preview");
			setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/new-file.png"));
		}

		@Override
		public void run() {
			// Opens a save dialog with the input format's filters, creates an empty file on disk
			// and links it into the project under its own file name, then opens it in a text
			// editor. The preview input path is not changed. Failures, including a link whose name
			// already exists, are logged and shown.
			IMappingFormat inputFormat = inputMetadataAccessor.getFormat();
			try {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterPath(getProjectHomeDir());
				IFileSelectorConfiguration createFileSelectorConfiguration = inputFormat.getFactory().createPreviewPanelConfiguration()
						.createFileSelectorConfiguration();
				dialog.setFilterExtensions(createFileSelectorConfiguration.getFileExtensions());
				dialog.setFilterNames(createFileSelectorConfiguration.getFileFilterNames());
				dialog.setText("Create New " + inputFormat.getLabel() + " for input");
				String path = null;
				if ((path = dialog.open()) != null) {
					IPath location = new Path(path);
					// File.createNewFile leaves an existing file untouched and just returns false,
					// so picking an existing file keeps its content.
					location.toFile().createNewFile();
					// The link is placed at the project root and named after the last segment of
					// the chosen path.
					IFile file = graphFile.getProject().getFile(location.lastSegment());
					file.createLink(location, IResource.NONE, null);
					UiUtils.openTextEditorForFile(file);
				}
			} catch (Exception e) {
				updateButtons();
				Activator.logError("Select file failed.", e);
				MessageDialog.openError(getShell(), "Select Input File", e.getMessage());
			}
		}
	}

	private class EditInputArgumentsAction extends Action {

		public EditInputArgumentsAction() {
			setToolTipText(INPUT_ARGUMENTS_LABEL);
			setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/argument-16x16.png"));
		}

		@Override
		public void run() {
			// The presenter receives the data accessor, the loaded input arguments and the command
			// stack, so the dialog works on the same state as the rest of the panel.
			WidgetUtils widgetUtils = new WidgetUtils();
			widgetUtils
					.createEditorDialog(
							PreviewInputArgumentEditor.class,
							new PreviewInputArgumentDialogPresenter(dataAccessor, inputArgumentAccessor, commandStack),
							"Input arguments", "Mock your input arguments").open();
		}
	}

	private class RunPreviewAction extends Action {

		public RunPreviewAction() {
			setToolTipText("Run");
			setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/run_exec.png"));
		}

		@Override
		public void run() {
			// The shown relative path is resolved and checked again at run time, since the file
			// may have changed or gone since it was chosen.
			String text = toAbsolutePath(inputFileName.getText());
			if (!validateInputFile(new File(text))) {
				return;
			}
			// Run stays disabled until a result event or updateButtons enables it again.
			enableRunAction(false);
			try {
				// With unsaved changes, the user is asked to save first; declining cancels the run
				// rather than running the stale graph.
				if (commandStack.isDirty()) {
					if (MessageDialog.openConfirm(getShell(), RUN_MAPPING_LABEL + " Mapping Graph",
							"Mapping graph is out of date. Do you wish to save it before execution?")) {
						editor.save();
						// Run once the flow has been saved
						bus.registerListener(DataMapperEventTypes.ON_SAVED_DATAMAPPER_FLOW, new ISavedDataMapperFlowListener() {

							@Override
							public void onSavedDataMapperFlow(IDataMapperFlow flow) {
								bus.unRegisterListener(DataMapperEventTypes.ON_SAVED_DATAMAPPER_FLOW, this);
								runMappingGraph();
							}

							@Override
							public void onSavingDataMapperFlow(IDataMapperFlow flow) {
							}
						});

					} else {
						// Declining leaves nothing pending, so Run enablement is recomputed from
						// the current path.
						updateButtons();
					}
				} else {
					runMappingGraph();
				}
			} catch (RuntimeException ex) {
				updateButtons();
				Activator.logError("Failed to run graph " + graphFile.getName(), ex);
				MessageDialog.openError(getShell(), RUN_MAPPING_LABEL + " Mapping", "An error occurred while running mapping " + graphFile.getName() + ".\n"
						+ ex.getMessage());
			}
		}
	}
}
