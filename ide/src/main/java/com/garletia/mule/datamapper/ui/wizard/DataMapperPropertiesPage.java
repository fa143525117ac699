/*
 * Runs the wizard page where the user names a new data mapping flow. Each edit of the display name
 * derives a file name: it is lowercased, reserved characters and spaces become underscores, and a
 * numeric suffix is added while a file of that name exists in the project's data mappings folder.
 * Both text fields feed updatePageComplete, which stores a flag that isPageComplete reads. On
 * exit, updateModel asks the project accessor for a new flow and hands it to the flow accessor. It
 * then names the flow with a Java-identifier form of the display name, made distinct from the data
 * mapper configurations in the active message flow editor.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.utils.DataMapperComponentUtils;
import com.garletia.mule.datamapper.ui.utils.DataMapperResourceUtils;
import com.garletia.mule.datamapper.ui.utils.UIUtils;
import com.garletia.mule.datamapper.ui.widget.IPageShowListener;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.model.messageflow.GlobalElement;

/**
 * Page of the data mapper wizard.
 * 
 * It contains the flow's display name and file name.
 */
public class DataMapperPropertiesPage implements IPageShowListener {

    private static final String FILE_NAME_LABEL = "File Name:";

    private static final String DISPLAY_NAME_LABEL = "Display Name:";

    /**
     * Holds the display name; its text becomes the flow description and, after toValidIdentifier,
     * the flow name.
     */
    private Text name;

    private Text textFilename;

    private IDataMapperFlowAccessor dataMapperFlowAccessor;

    protected ComboViewer projects;

    private final IMuleProjectAccessor muleProjectAccesor;

    /**
     * Only stored and returned by this class.
     */
    private boolean useNextPageListener = false;
    private boolean complete;

    /**
     * Once true, setDataMappingFlowName no longer overwrites the name; the name field's listener
     * sets it on every modification.
     */
    private boolean nameUpdatedByUser = false;

    public DataMapperPropertiesPage(IDataMapperFlowAccessor graphBuilder, IMuleProjectAccessor muleProject) {
        this.muleProjectAccesor = muleProject;
        this.setDataMapperFlowAccessor(graphBuilder);
    }

    public void createControl(Composite parent) {
        ModifyListener pageCompleteListener = new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Both text fields share this listener, so completeness is recomputed on any edit
                // to either field.
                updatePageComplete();
            }
        };

        Composite nameGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);

        nameGroup.setLayout(layout);
        nameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        new Label(nameGroup, SWT.NONE).setText(DISPLAY_NAME_LABEL);
        name = new Text(nameGroup, SWT.BORDER);

        name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        name.addModifyListener(pageCompleteListener);

        name.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                String current = name.getText();
                // Rewrites the file name field on every change, so a file name typed by hand is
                // replaced whenever the display name changes.
                updateFilePathField(current);
                nameUpdatedByUser = true;
            }
        });

        Label filenameLabel = new Label(nameGroup, SWT.NONE);
        filenameLabel.setText(FILE_NAME_LABEL);
        textFilename = new Text(nameGroup, SWT.BORDER);
        textFilename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        textFilename.addModifyListener(pageCompleteListener);

        // Sets the initial state, which is incomplete because both fields start empty.
        updatePageComplete();
    }

    protected void updatePageComplete() {
        boolean complete = false;
        // Completeness needs a non-empty name, a non-empty file name and a Mule project from the
        // accessor at the time of the call.
        if (UIUtils.isTextNonEmpty(name) && UIUtils.isTextNonEmpty(textFilename) && muleProjectAccesor.getMuleProject() != null) {
            complete = true;
        }
        setPageComplete(complete);

    }

    private void setPageComplete(boolean complete) {
        this.complete = complete;

    }

    /**
     * Creates a new data mapper flow and sets its name and description from the display name.
     */
    public void updateModel() {
        // A new flow is created on every call, so leaving the page twice replaces the earlier flow
        // in the accessor.
        IDataMapperFlow dataMapperFlow = muleProjectAccesor.createDataMapperFlow();
        dataMapperFlowAccessor.setDataMapperFlow(dataMapperFlow);

        // The name is the identifier form and the description keeps the raw text; for example,
        // "Order Map" gives the name Order_Map and the description Order Map.
        this.getDataMapperFlow().setName(toValidIdentifier(name.getText()));
        this.getDataMapperFlow().setDescription(name.getText());
    }

    /**
     * Sets the flow name and file name unless the user has already edited the name.
     * 
     * @param fileName
     *            the flow name to show
     */
    public void setDataMappingFlowName(String fileName) {
        if (!nameUpdatedByUser) {
            // setText fires the name field's modify listener, which also updates the file path and
            // sets nameUpdatedByUser; the reset two lines below undoes that flag so a later call
            // can still replace the name.
            name.setText(fileName);
            updateFilePathField(fileName);
            nameUpdatedByUser = false;
        }
    }

    public String getDataMappingFlowFileName() {
        return textFilename.getText();
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
        // The model is built only when the page is left, from whatever the fields hold at that
        // moment.
        updateModel();
    }

    public void setDataMapperFlowAccessor(IDataMapperFlowAccessor dataMapperFlow) {
        this.dataMapperFlowAccessor = dataMapperFlow;
    }

    public IDataMapperFlow getDataMapperFlow() {
        return dataMapperFlowAccessor.getDataMapperFlow();
    }

    public void setUseNextPageListener(boolean useNextPageListener) {
        this.useNextPageListener = useNextPageListener;
    }

    public boolean isUseNextPageListener() {
        return useNextPageListener;
    }

    @Override
    public void onFinish(IProgressMonitor progresMonitor) {
    }

    /**
     * Make sure the identifier is valid Name. Name only contain alphanumeric characters and '_' replace all other characters with '_'
     */
    public static String toValidIdentifier(String actualId) {
        StringBuilder sb = new StringBuilder();
        // charAt(0) requires non-empty input; an empty string throws
        // StringIndexOutOfBoundsException. For example, "1 order" gets the "dm_" prefix because a
        // digit cannot start a Java identifier, and its space becomes "_", giving "dm_1_order".
        if (!Character.isJavaIdentifierStart(actualId.charAt(0))) {
            sb.append("dm_");
        }
        for (char ch : actualId.toCharArray()) {
            // The start test uses Java rules and this test uses Unicode identifier rules, so "$x"
            // gets no prefix but its '$' is still replaced, giving "_x".
            if (!Character.isUnicodeIdentifierPart(ch)) {
                sb.append("_");
            } else {
                sb.append(ch);
            }
        }

        // verify that no other mapping has the same name
        IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        // Unless the active editor is a message flow editor there is nothing to compare against, so
        // no uniqueness suffix is added.
        if (activeEditor instanceof MultiPageMessageFlowEditor) {
            // The active editor is known to be a message flow editor here.
            MultiPageMessageFlowEditor editor = ((MultiPageMessageFlowEditor) activeEditor);
            GlobalElement newConfig = DataMapperComponentUtils.searchDataMapperConfigurationFromName(editor.getMuleConfiguration(),
                sb.toString());
            // The counter loop runs only when the cleaned name already belongs to a configuration,
            // and the loop's builder replaces the result.
            if (newConfig != null) {
                int i = 1;
                StringBuilder newIdentifier = new StringBuilder();
                // The counter starts at 1, and each candidate is looked up again until the search
                // returns null.
                do {
                    newIdentifier.append(sb.toString());
                    newIdentifier.append("_");
                    newIdentifier.append(i);
                    newConfig = DataMapperComponentUtils.searchDataMapperConfigurationFromName(editor.getMuleConfiguration(),
                        newIdentifier.toString());
                    i++;
                } while (newConfig != null);

                sb = newIdentifier;
            }
        }

        return sb.toString();
    }

    /**
     * Replace unwanted caharacters in a name.
     */
    public static String sanitizeFilename(String name) {
        // Replaces each of : \ / * ? | < > with an underscore; for example, "a/b?c" becomes
        // "a_b_c".
        return name.replaceAll("[:\\\\/*?|<>]", "_");
    }

    private void updateFilePathField(String current) {
        // For example, "Order Map" becomes "order_map", followed by "." and the flow suffix.
        current = current.toLowerCase();
        current = sanitizeFilename(current);
        current = current.replace(' ', '_');
        String fileName = current + "." + DataMapperResourceUtils.DATA_MAPPING_FLOW_SUFFIX;
        // With no Mule project set, the file name is shown without checking for existing files.
        if (muleProjectAccesor.getMuleProject() == null) {
            this.textFilename.setText(fileName);
            return;
        }
        IFile file = muleProjectAccesor.getMuleProject().getDataMappingsFolder().getFile(fileName);
        // If that file exists, tries order_map_1, order_map_2 and so on, each with the same
        // suffix, until no file of that name exists.
        if (file.exists()) {
            // Find a different name
            int i = 1;
            do {
                fileName = current + "_" + i + "." + DataMapperResourceUtils.DATA_MAPPING_FLOW_SUFFIX;
                file = muleProjectAccesor.getMuleProject().getDataMappingsFolder().getFile(fileName);
                i++;
            } while (file.exists());
        }
        this.textFilename.setText(fileName);

    }

    public boolean isPageComplete() {
        return complete;
    }
}
