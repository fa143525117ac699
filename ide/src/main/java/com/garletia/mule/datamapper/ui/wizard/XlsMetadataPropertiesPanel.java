/*
 * Builds an SWT panel with a path field, a browse button and a name field for an Excel sample.
 * Choosing a file, or leaving the path field, fills the name with the file's base name,
 * normalized. isComplete checks both fields and caches them in newName and newPath, which
 * generateMetadata then passes to the metadata factory, so isComplete must run first.
 * setReaderProperties and setWriterProperties store the sample path relative to the project, and
 * the writer also takes XLS or XLSX from the file's extension.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IXlsInputProperties;
import com.garletia.mule.datamapper.ui.graph.IXlsOutputProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.widget.CIdentifierVerifyListener;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.string.StringUtils;

/**
 * Panel that allow to select from which Xls file the metadata is going to be extracted.
 */
@SuppressWarnings("restriction")
public class XlsMetadataPropertiesPanel extends Composite implements IMetadataFormatPropertiesPanel
{
	/**
	 * Both extensions are matched case-sensitively by updateTextFilePath, so a name such as
	 * "Book.XLS" keeps its extension.
	 */
	private static final String XLSX_EXTENSION = ".xlsx";
	private static final String XLS_EXTENSION = ".xls";
	private IMetadataFactoryAccessor metadataFactoryAccessor;
	private Text nameField;
	private Text pathField;

	private final IMuleProjectAccessor projectAccessor;

	private final MetadataType metadataType;

	/**
	 * These are set only by isComplete and stay null until it has run.
	 */
	private String newName;
	private String newPath;

	/**
	 * @param metadataFactoryAccessor
	 *            accessor used to obtain the factory that creates the metadata
	 * @param projectAccessor
	 *            accessor used to retrieve the location of an input sample file
	 * @param metadataType
	 *            type of metadata (input or output)
	 */
	public XlsMetadataPropertiesPanel(Composite parent, int style, IMetadataFactoryAccessor metadataFactoryAccessor,
			IMuleProjectAccessor projectAccessor, MetadataType metadataType) {
		super(parent, style);
		this.metadataFactoryAccessor = metadataFactoryAccessor;
		this.projectAccessor = projectAccessor;

		this.metadataType = metadataType;

		createControls();
	}

	/**
	 * Creates controls.
	 */
	private void createControls() {
		// Three columns hold label, field and button; the name row fills only the first two.
		setLayout(new GridLayout(3, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(this, SWT.NONE);
		label.setText("Excel example");
		GridDataFactory labelDataFactory = GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER);
		labelDataFactory.applyTo(label);

		pathField = new Text(this, SWT.BORDER);
		pathField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pathField.setMessage("Path to Excel File");
		// On focus loss the name is rebuilt from the path, which overwrites any name typed by
		// hand; for "C:/data/Orders.xlsx" the name becomes the normalized form of "Orders".
		pathField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				String xlsPath = pathField.getText();
				File xlsFile = new File(xlsPath);
				updateTextFilePath(xlsFile.getName());
			}
			
			@Override
			public void focusGained(FocusEvent e) {}
		});

		Button fileButton = new Button(this, SWT.PUSH);
		fileButton.setText("...");
		fileButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				openInputSelection();
			}
		});

		label = new Label(this, SWT.NONE);
		label.setText("Name");
		labelDataFactory.applyTo(label);

		nameField = new Text(this, SWT.BORDER);
		// The verify listener vets every edit to the name before it takes effect.
		nameField.addVerifyListener(new CIdentifierVerifyListener());
		
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(nameField);
	}

	private void openInputSelection() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select Sample File");
		dialog.setFilterNames(new String[] { "MS Excel", "All Files (*.*)" });
		dialog.setFilterExtensions(new String[] { "*.xls;*.xlsx", "*.*" });
		// The dialog opens in the project's folder on disk.
		dialog.setFilterPath(getProjectLocation());
		String selectedFile = dialog.open();
		// open() returns null when the dialog is cancelled, and both fields are then left
		// unchanged.
		if (selectedFile != null) {
			String fileName = new File(selectedFile).getName();
			pathField.setText(selectedFile);
			updateTextFilePath(fileName);
		}
	}

	protected String getProjectLocation() {
		return getProject().getLocation().toOSString();
	}

	private IProject getProject() {
		return projectAccessor.getMuleProject().getJavaProject().getProject();
	}

	private void updateTextFilePath(String fileName) {
		// The text is cut at the last dot, so "report.v2.xlsx" becomes "report.v2"; other
		// extensions stay, so "data.csv" is normalized with ".csv" still in it.
		if (fileName.endsWith(XLS_EXTENSION) || fileName.endsWith(XLSX_EXTENSION)) {
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}
		nameField.setText(StringUtils.normalizeName(fileName));
	}

	@Override
	public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
		try {
			// Uses the values cached by the last isComplete call, not the current field text, and
			// wraps any failure, checked or not, in a RuntimeException.
			List<GraphMetadata> metadata = Collections.singletonList(metadataFactoryAccessor.getMetadataFactory()
					.createXlsMetadata(newName, newPath, metadataType, progressMonitor));
			return metadata;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public String getFilePath() {
		return pathField.getText();
	}

	@Override
	public boolean isComplete() {
		
		// Besides answering, this call caches both fields for generateMetadata.
		boolean nameSpecified = !nameField.getText().isEmpty();
		newName = nameSpecified ? nameField.getText() : "";

		boolean pathSpecified = !pathField.getText().isEmpty();
		newPath = pathSpecified ? pathField.getText() : "";

		// A relative path is resolved against the process's working directory; an empty path has
		// already made pathSpecified false, so the result is false either way.
		boolean pathExists = new File(newPath).exists();

		if (nameSpecified && pathSpecified && pathExists) {
			return true;
		}

		return false;
	}	

	@Override
	public void setModifyListener(ModifyListener listener) {
		// Both fields report changes, so the listener hears any edit to either of them.
		nameField.addModifyListener(listener);
		pathField.addModifyListener(listener);
	}

	@Override
	public void removeModifyListener(ModifyListener listener) {
		nameField.removeModifyListener(listener);
		pathField.removeModifyListener(listener);		
	}

	@Override
	public void setReaderProperties(IMappingFormatProperties info) {
		IXlsInputProperties reader = (IXlsInputProperties) info;
		if (getSampleAbsoluteFilePath() != null) {
			// The path is stored relative to the project through FilePathUtils.
			reader.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
		}
	}

	
	@Override
	public void beforeGenerateMetadata() {
		
	}

	@Override
	public void setWriterProperties(IMappingFormatProperties info) {
		IXlsOutputProperties writer = (IXlsOutputProperties) info;
		String text = pathField.getText();
		String name = new File(text).getName();
		// Only a lowercase ".xls" ending selects XLS; "Book.XLS", "Book.xlsx" or a name without an
		// extension all get XLSX.
		if (name.endsWith(".xls")) {
			writer.setFormat(SpreadsheetUtils.SpreadsheetFormat.XLS);
		} else {
			writer.setFormat(SpreadsheetUtils.SpreadsheetFormat.XLSX);
		}
		if (getSampleAbsoluteFilePath() != null) {
			writer.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
		}
	}

	public Command createSetMetadataPropertiesCommand(IMappingFormatProperties info) {
		return null;
	}

	@Override
	public String getSampleAbsoluteFilePath() {
		// Returns the raw field text, which may be empty or relative despite the method's name.
		return pathField.getText();
	}

	@Override
	public void setOpositeEditorAccessor(IOpositeMetadataFormatPropertiesPanelAccessor accessor) {
		
	}

	@Override
	public String getMetadataName() {
		return MappingFormat.XLS.getLabel();
	}
}
