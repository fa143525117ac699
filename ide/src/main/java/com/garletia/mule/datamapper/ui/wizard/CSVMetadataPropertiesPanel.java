/*
 * Builds the CSV variant of the metadata wizard panel, where the record structure comes either
 * from a sample file or from a tree the user defines. Leaving the path field or picking a file
 * stores the sample path and reloads fromExampleMetadataEditorPresenter with a tree extracted from
 * that file. The Edit Structure button then opens a dialog on that same presenter. The two nested
 * strategies turn either the from-example tree or the user-defined presenter's tree into
 * GraphMetadata through FlatFileTreeMetadataGenerator, and count as complete only when the root
 * has children. setReaderProperties and setWriterProperties fill CSV format properties with fixed
 * defaults plus the sample path relative to the project.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.CSVMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.CSVMetadataEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.action.FlatFileTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.CSVTreeMetadataExtractor;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.CSVFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.CSVFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.Encoding;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.string.StringUtils;

public class CSVMetadataPropertiesPanel extends BaseMetadataPropertiesPanel<CSVMetadataEditor> {

    public static final String CSV_EXAMPLE_LABEL = "CSV:";
    public static final String CSV_EXTENSION = ".csv";

    /**
     * Created in editFields, so it is null until createFromExamplePanel has run; updateRootElement
     * and FromExampleMetadataGenerator both read it.
     */
    protected ITreeMetadataEditorPresenter<CSVMetadataEditor> fromExampleMetadataEditorPresenter;
    /**
     * Enabled only by updateRootElement, from the panel's completeness after each reload.
     */
    private Button openEditFields;

    public CSVMetadataPropertiesPanel(Composite parent, int style, IMetadataFactoryAccessor metadataFactoryAccessor,
                                      IMuleProjectAccessor projectAccessor, MetadataType metadataType) {
        super(parent, style, metadataFactoryAccessor, projectAccessor, MappingFormat.CSV, metadataType);
    }

    @Override
    protected Composite createFromExamplePanel(Composite container) {
        Group parent = new Group(container, SWT.NONE);
        parent.setLayout(new GridLayout(3, false));

        new Label(parent, SWT.NONE).setText(CSV_EXAMPLE_LABEL);
        sampleTextFilePath = new Text(parent, SWT.BORDER);
        sampleTextFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sampleTextFilePath.setMessage("Path to CSV File");

        sampleTextFilePath.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                // Compares against the stored path so that leaving the field without editing it
                // neither re-reads the file nor raises a new change.
                if (!sampleTextFilePath.getText().equals(getSampleFilePath())) {
                    // update model with new sample path, so the tree and size check read it
                    setSampleFilePath(sampleTextFilePath.getText());

                    // show tree in the example
                    updateRootElement();

                    // Runs after the reload, on the path just stored.
                    checkFileSize();
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
            }

        });

        Button open = new Button(parent, SWT.NONE);
        open.setText("...");
        open.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Unlike the focus handler, this handler runs the size check before the tree
                // reload.
                openFileDialog(new String[] { "CSV", "All Files (*.*)" }, new String[] { "*.csv", "*.*" });
                checkFileSize();

                // show tree in the example
                updateRootElement();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // editFields creates the presenter that the listeners above use; those listeners can only
        // fire after this method returns, so the presenter is set by then.
        Composite editFields = editFields(parent);
        GridData editFieldsGridData = new GridData(GridData.FILL_BOTH);
        // Spans all three columns of the group (label, path field, browse button) so the edit
        // button area takes a row of its own.
        editFieldsGridData.horizontalSpan = 3;
        editFields.setLayoutData(editFieldsGridData);

        return parent;
    }

    /**
     * Creates a open editor button to allow user to edit generate metadata
     * 
     * @param container
     *            parent container
     * @return component
     */
    protected Composite editFields(Composite container) {
        // Each call replaces the presenter, dropping any tree held by a previous one.
        fromExampleMetadataEditorPresenter = createUserDefinedMetadataEditorPresenter();
        Composite userDefined = new Composite(container, SWT.NONE);
        userDefined.setLayout(new GridLayout(1, false));
        userDefined.setLayoutData(new GridData(GridData.FILL_BOTH));
        openEditFields = new Button(userDefined, SWT.NONE);
        openEditFields.setText("Edit Structure...");
        // Starts disabled because no sample has been read yet.
        openEditFields.setEnabled(false);
        openEditFields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        openEditFields.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent arg0) {
                EditorDialogPanel<CSVMetadataEditor> createEditorDialog = new WidgetUtils().createEditorDialog(
                    CSVMetadataEditor.class, fromExampleMetadataEditorPresenter, "Define the " + format.getLabel(),
                    "Specify name and type and children elements of the " + format.getLabel().toLowerCase() + ".");
                createEditorDialog.open();
                // Called after open returns so that edits made to the tree in the dialog are
                // reported to listeners.
                notifyChange();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }
        });

        return userDefined;
    }

    /**
     * Reload metadata tree editor.
     */
    protected void updateRootElement() {
        try {
            // When the sample path is empty the root is cleared, which makes
            // FromExampleMetadataGenerator report incomplete.
            if (StringUtils.isEmpty(getSampleAbsoluteFilePath())) {
                fromExampleMetadataEditorPresenter.setRoot(null);
            } else {
                // The root element is named after the file's base name; for example, a sample at
                // data/orders.csv gives the QName orders.
                String name = FilenameUtils.getBaseName(getSampleAbsoluteFilePath());
                fromExampleMetadataEditorPresenter.setRoot(new CSVTreeMetadataExtractor().extract(new File(
                    getSampleAbsoluteFilePath()), new QName(name), true));
            }
            // The button state follows the panel's completeness after the new root is set.
            openEditFields.setEnabled(isComplete());
            notifyChange();
        } catch (Exception e) {
            // Extraction failures arrive here before setRoot runs, so the previous tree, the
            // button state and the listeners stay unchanged and only an error dialog is shown.
            WidgetUtils.showException("CSV file cannot be read", "Plase check the selected file before continue.", e);
        }
    }

    @Override
    protected ITreeMetadataEditorPresenter<CSVMetadataEditor> createUserDefinedMetadataEditorPresenter() {
        return new CSVMetadataEditorPresenter<CSVMetadataEditor>();
    }

    @Override
    protected void openUserDefinedMetadataEditor() {
        // Works on userDefinedMetadataPresenter, the tree built by hand, not the one extracted
        // from the sample.
        EditorDialogPanel<CSVMetadataEditor> createEditorDialog = new WidgetUtils().createEditorDialog(CSVMetadataEditor.class,
                                                                                                      userDefinedMetadataPresenter,
                                                                                                      "Define the " + format.getLabel(),
                                                                                                      "Specify name and type and children elements of the " + format.getLabel().toLowerCase() + ".");
        createEditorDialog.open();
    }

    @Override
    protected String getProjectLocation() {
        // Returns the project folder as a native file-system path string.
        return getProject().getLocation().toOSString();
    }

    @Override
    public void setModifyListener(ModifyListener listener) {
        // Registers the listener on the sample path field as well as through the base class, so
        // typing a path also notifies it; removeModifyListener mirrors this.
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
        // The cast requires info to be CSV input properties; any other type throws
        // ClassCastException.
        CSVFormatInputProperties csvReaderInfo = (CSVFormatInputProperties) info;
        // Skips one leading row, the first line of the file.
        csvReaderInfo.setRowsToIgnore(1);
        csvReaderInfo.setQuoteString(true);
        csvReaderInfo.setTrim(true);
        csvReaderInfo.setEncoding(Encoding.getDefault());
        csvReaderInfo.setQuoteCharacter("both");
        // Only a null path is skipped; the stored data source is the sample path made relative to
        // the project.
        if (getSampleAbsoluteFilePath() != null) {
            csvReaderInfo.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
        }
    }

    @Override
    public void setWriterProperties(IMappingFormatProperties info) {
        // The writer gets only quoting, encoding and the data source; row skipping, trimming and
        // the quote character are set for the reader alone.
        CSVFormatOutputProperties csvWriterInfo = (CSVFormatOutputProperties) info;
        csvWriterInfo.setQuoteString(true);
        csvWriterInfo.setEncoding(Encoding.getDefault());
        if (getSampleAbsoluteFilePath() != null) {
            csvWriterInfo.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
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

    /**
     * Strategy for the from-example mode; it reads whatever tree updateRootElement or the edit
     * dialog left in fromExampleMetadataEditorPresenter.
     */
    class FromExampleMetadataGenerator implements IMetadataGeneratorStrategy {

        @Override
        public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
            try {
                // The progress monitor is not consulted; any exception from generation is rethrown
                // wrapped in a RuntimeException.
                List<GraphMetadata> metadata = new FlatFileTreeMetadataGenerator(new MetadataFactory()).generateCSVMetadata(fromExampleMetadataEditorPresenter.getRoot(),
                                                                                                                            metadataType);
                return metadata;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isComplete() {
            TreeMetadataElement root = fromExampleMetadataEditorPresenter.getRoot();
            // Complete means a root with at least one child, so a CSV tree whose root has zero
            // children counts as incomplete.
            if (root != null && root.getChildren().length > 0) {
                return true;
            }
            return false;
        }

    }

    /**
     * Uses the same generation and completeness rule as the from-example strategy, but on
     * userDefinedMetadataPresenter, and passes generation exceptions through unwrapped.
     */
    protected class UserDefinedMetadataGenerator implements IMetadataGeneratorStrategy {

        @Override
        public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
            return new FlatFileTreeMetadataGenerator(new MetadataFactory()).generateCSVMetadata(userDefinedMetadataPresenter.getRoot(),
                                                                                                metadataType);
        }

        @Override
        public boolean isComplete() {
            TreeMetadataElement root = userDefinedMetadataPresenter.getRoot();
            if (root != null && root.getChildren().length > 0) {
                return true;
            }
            return false;
        }

    }
}
