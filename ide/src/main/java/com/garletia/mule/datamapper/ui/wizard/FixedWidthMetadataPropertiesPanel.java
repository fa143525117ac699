/*
 * Wizard panel for fixed-width flat-file metadata with two sources: a sample file whose structure
 * is read into a tree, and a tree built by hand. Leaving the path field after a change, or using
 * the browse button, stores the path and runs FixedWidthTreeMetadataExtractor on the file. The
 * resulting root goes into fromExampleMetadataEditorPresenter, and the "Edit Structure..." button
 * follows the panel's isComplete. Two inner strategies turn the matching presenter's root into
 * GraphMetadata through FlatFileTreeMetadataGenerator. Each reports complete only for a root with
 * at least one child. setReaderProperties and setWriterProperties fill format properties with
 * fixed defaults and the sample path made relative to the project.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.FixedWidthMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.FixedWidthMetadataEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.action.FlatFileTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.FixedWidthTreeMetadataExtractor;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.Encoding;
import com.garletia.mule.datamapper.ui.graph.impl.FixedWidthFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.FixedWidthFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FixedWidthMetadataPropertiesPanel extends BaseMetadataPropertiesPanel<FixedWidthMetadataEditor> {

	public static final String FIXED_WIDTH_EXAMPLE_LABEL = "Fixed width:";
	/**
	 * Holds the tree read from the sample file, separate from userDefinedMetadataPresenter, which
	 * holds the tree built by hand. It is assigned in editFields, so it is null until
	 * createFromExamplePanel has run.
	 */
	protected ITreeMetadataEditorPresenter<FixedWidthMetadataEditor> fromExampleMetadataEditorPresenter;
	/**
	 * Starts disabled and is switched only by updateRootElement, according to isComplete, so the
	 * structure dialog cannot open before a sample has been read.
	 */
	private Button openEditFields;

	public FixedWidthMetadataPropertiesPanel(Composite parent, int style, IMetadataFactoryAccessor metadataFactoryAccessor, IMuleProjectAccessor projectAccessor, MetadataType metadataType) {
		super(parent, style, metadataFactoryAccessor, projectAccessor, MappingFormat.FIXED_WIDTH, metadataType);
	}

	@Override
	protected Composite createFromExamplePanel(Composite container) {
		Group parent = new Group(container, SWT.NONE);
		// Three columns hold the label, the path field and the browse button; the edit-fields area
		// spans all three on the row below.
		parent.setLayout(new GridLayout(3, false));

		new Label(parent, SWT.NONE).setText(FIXED_WIDTH_EXAMPLE_LABEL);

		sampleTextFilePath = new Text(parent, SWT.BORDER);
		sampleTextFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sampleTextFilePath.setMessage("Path to Fixed Width File");
		sampleTextFilePath.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent arg0) {
				// The file is read only when the typed text differs from the stored path, so
				// moving focus away without a change does not re-read it.
				if (!sampleTextFilePath.getText().equals(getSampleFilePath())) {
					// Runs after setSampleFilePath, so updateRootElement reads the path that was
					// just typed.
					setSampleFilePath(sampleTextFilePath.getText());
					updateRootElement();
					checkFileSize();
				}
			}

			@Override
			public void focusGained(FocusEvent arg0) {
				// DO NOTHING
			}
		});

		Button open = new Button(parent, SWT.NONE);
		open.setText("...");
		open.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Here the size check runs before the file is read, the reverse of the order in
				// the focus handler.
				openFileDialog(new String[] { "All Files (*.*)" }, new String[] { "*.*" });
				checkFileSize();
				updateRootElement();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// DO NOTHING
			}
		});

		Composite editFields = editFields(parent);
		GridData editFieldsGridData = new GridData(GridData.FILL_BOTH);
		editFieldsGridData.horizontalSpan = 3;
		editFields.setLayoutData(editFieldsGridData);

		return parent;
	}

	protected Composite editFields(Composite container) {
		// The presenter is created here, so a second call to editFields replaces it and drops any
		// root read before.
		fromExampleMetadataEditorPresenter = createUserDefinedMetadataEditorPresenter();
		Composite userDefined = new Composite(container, SWT.NONE);
		userDefined.setLayout(new GridLayout(1, false));
		userDefined.setLayoutData(new GridData(GridData.FILL_BOTH));
		openEditFields = new Button(userDefined, SWT.NONE);
		openEditFields.setText("Edit Structure...");
		openEditFields.setEnabled(false);
		openEditFields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		openEditFields.addSelectionListener(new SelectionListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog is bound to the same presenter that FromExampleMetadataGenerator
				// reads, so a structure changed there is what gets turned into metadata.
				EditorDialogPanel<FixedWidthMetadataEditor> createEditorDialog = new WidgetUtils().createEditorDialog(FixedWidthMetadataEditor.class, fromExampleMetadataEditorPresenter, "Define the " + format.getLabel(), "Specify name and type and children elements of the "
						+ format.getLabel().toLowerCase() + ".");
				createEditorDialog.open();
				// Listeners are notified once the dialog call returns, whether or not the user
				// saved, because the result of open is not checked.
				notifyChange();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// DO NOTHING
			}

		});
		return userDefined;
	}

	@Override
	protected ITreeMetadataEditorPresenter<FixedWidthMetadataEditor> createUserDefinedMetadataEditorPresenter() {
		return new FixedWidthMetadataEditorPresenter<FixedWidthMetadataEditor>();
	}

	@Override
	protected void openUserDefinedMetadataEditor() {
		// Edits the hand-built tree in the same kind of dialog, but bound to
		// userDefinedMetadataPresenter, and without calling notifyChange afterwards.
		EditorDialogPanel<FixedWidthMetadataEditor> createEditorDialog = new WidgetUtils().createEditorDialog(FixedWidthMetadataEditor.class, userDefinedMetadataPresenter, "Define the " + format.getLabel(),
				"Specify name and type and children elements of the " + format.getLabel().toLowerCase() + ".");
		createEditorDialog.open();
	}

	@Override
	protected String getProjectLocation() {
		return getProject().getLocation().toOSString();
	}

	@Override
	public void setModifyListener(ModifyListener listener) {
		// The listener is attached to the path field as well as through the base class, so typing
		// a path counts as a change; removeModifyListener undoes both.
		sampleTextFilePath.addModifyListener(listener);
		super.setModifyListener(listener);
	}

	@Override
	public void removeModifyListener(ModifyListener listener) {
		sampleTextFilePath.removeModifyListener(listener);
		super.removeModifyListener(listener);
	}

	@Override
	public void setReaderProperties(IMappingFormatProperties info) {
		FixedWidthFormatInputProperties csvReaderInfo = (FixedWidthFormatInputProperties) info;
		// Reader defaults: one row is skipped, values are not quoted, fields are trimmed and the
		// default encoding is used.
		csvReaderInfo.setRowsToIgnore(1);
		csvReaderInfo.setQuoteString(false);
		csvReaderInfo.setTrim(true);
		csvReaderInfo.setEncoding(Encoding.getDefault());
		// The data source is set only when a sample path exists; otherwise any earlier value on
		// info is left as it was.
		if (getSampleAbsoluteFilePath() != null) {
			csvReaderInfo.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
		}
	}

	@Override
	public void setWriterProperties(IMappingFormatProperties info) {
		FixedWidthFormatOutputProperties csvReaderInfo = (FixedWidthFormatOutputProperties) info;
		// The writer defaults differ from the reader's: strings are quoted, and neither
		// rows-to-ignore nor trim is set.
		csvReaderInfo.setQuoteString(true);
		csvReaderInfo.setEncoding(Encoding.getDefault());
		if (getSampleAbsoluteFilePath() != null) {
			csvReaderInfo.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
		}
	}

	@Override
	protected IMetadataGeneratorStrategy createFromExampleMetadataGeneratorStrategy() {
		return new FromExampleMetadataGenerator();
	}

	@Override
	protected IMetadataGeneratorStrategy createUserDefinedMetadataGeneratorStrategy() {
		return new UserDefinedMetadataGenerator();
	}

	protected void updateRootElement() {
		try {
			// An empty path clears the root instead of reading a file.
			if (StringUtils.isEmpty(getSampleAbsoluteFilePath())) {
				fromExampleMetadataEditorPresenter.setRoot(null);
			} else {
				// The root is named after the file's base name, so a sample at /data/orders.txt
				// gives a root named orders.
				String name = FilenameUtils.getBaseName(getSampleAbsoluteFilePath());
				fromExampleMetadataEditorPresenter.setRoot(new FixedWidthTreeMetadataExtractor().extract(new File(getSampleAbsoluteFilePath()), new QName(name)));
			}
			// Not reached when extraction throws. The catch below then clears the root, updates the
			// button and reports the error.
			openEditFields.setEnabled(isComplete());

		} catch (Exception ex) {
			// TODO: if a problem arise on file reading due to wrong loaded file
			ex.toString();
			// With the root cleared, FromExampleMetadataGenerator.isComplete reports false until a
			// readable file is chosen.
			fromExampleMetadataEditorPresenter.setRoot(null);
			openEditFields.setEnabled(isComplete());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Could not read sample file", "The sample file could not be read: " + ex.getMessage());
		}
	}

	@Override
	protected TreeMetadataElement cloneMetadata(IProgressMonitor monitor, IMetadataFormatPropertiesPanel formatProperties) {
		TreeMetadataElement cloneMetadata = super.cloneMetadata(monitor, formatProperties);
		// The clone from the base class is returned unchanged; the warning only asks the user to
		// check field sizes in the structure dialog.
		MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Please check attributes size", "Please, check sizes by clicking in \"Edit Fields\" in order to configure metadata correctly.");
		return cloneMetadata;
	}

	/**
	 * Strategy for the sample-file source; it reads the root from
	 * fromExampleMetadataEditorPresenter each time it is called, so it sees the latest extraction
	 * or dialog edit.
	 */
	protected class FromExampleMetadataGenerator implements IMetadataGeneratorStrategy {

		@Override
		public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
			try {
				List<GraphMetadata> metadata = new FlatFileTreeMetadataGenerator(new MetadataFactory()).generateFixedWidthMetadata(fromExampleMetadataEditorPresenter.getRoot(), metadataType);
				return metadata;
			} catch (Exception e) {
				// Every exception from generation, checked or not, is rethrown wrapped in a
				// RuntimeException, because generateMetadata declares none.
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean isComplete() {
			TreeMetadataElement root = fromExampleMetadataEditorPresenter.getRoot();
			// A root with no children counts as incomplete, just as a missing root does; the
			// progress monitor is not used by this strategy.
			if (root == null || root.getChildren().length <= 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Strategy for the hand-built source; the completeness rule matches the sample strategy.
	 */
	protected class UserDefinedMetadataGenerator implements IMetadataGeneratorStrategy {

		@Override
		public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
			// Unlike the sample strategy, exceptions from generation are not wrapped and propagate
			// as thrown.
			return new FlatFileTreeMetadataGenerator(new MetadataFactory()).generateFixedWidthMetadata(userDefinedMetadataPresenter.getRoot(), metadataType);
		}

		@Override
		public boolean isComplete() {
			TreeMetadataElement root = userDefinedMetadataPresenter.getRoot();
			if (root == null || root.getChildren().length <= 0) {
				return false;
			}
			return true;
		}
	}
}
