/*
 * Modal dialog that collects a rule for a metadata association: a name, a result type, an XPath
 * expression relative to the association's input and, unless edit-only, a target field from the
 * output tree. Callers preset name, xpath, fieldType and the edit-only flag through the setters
 * before opening. createDialogArea builds the widgets from those values. On OK, okPressed
 * validates the input and writes the results back into the same fields for the caller to read. A
 * stored xpath takes the form of namespace bindings in braces followed by the expression.
 */
package com.garletia.mule.datamapper.ui.editor.rule;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.OutputMetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.editor.treeeditor.XPathContentProposalProvider;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.ResourceFilteredTree;
import com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer;

import java.util.List;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PatternFilter;
import org.mule.tooling.utils.eventbus.EventBus;

public class MetadataRuleEditorDialog extends TitleAreaDialog {

    private static final String NAME_FIELD_DESC = "Type the name of the rule";
    private static final String XPATH_CONTEXT_DESC = "The context of the xpath. Your xpath will be relative to this expression";
    private static final String XPATH_FIELD_DESC = "Type the xpath expression of the rule. Use Ctrl+Space for assistance";
    private static final String TARGET_FIELD_DESC = "Select the target field.";
    private static final String DIALOG_INSTRUCTION = "Create a new xpath rule";
    private static final String DIALOG_TITLE = "New rule";
    /**
     * Created in createDialogArea, so null until the dialog is opened.
     */
    private Text nameProperty;
    private Text xpathExpression;
    private IXPathContextProvider contextProvider;
    private IMetadataAssociation association;
    /**
     * Default shown in the name field unless a caller sets another name before opening.
     */
    private String name = "Rule1";
    private String xpath;
    private IMetadataType fieldType = SimpleMetadataFieldType.String;
    /**
     * Read while the dialog area is built, so it must be set before open(); when true, no target
     * tree or viewer is created.
     */
    private boolean isEditOnly = false;
    /**
     * Stays null unless the user picks a field node in the target tree before OK.
     */
    private FieldMetadata targetField;
    private ResourceTreeViewer viewer;
    private ComboViewer type;
    private final EventBus bus;
    private final IDataMapperFlow flow;

    public MetadataRuleEditorDialog(Shell parentShell, IDataMapperFlow flow, IXPathContextProvider contextProvider, IMetadataAssociation association, EventBus bus) {
        super(parentShell);
        this.flow = flow;
        this.contextProvider = contextProvider;
        this.association = association;
        this.bus = bus;
    }

    protected String getTitleText() {
        return DIALOG_INSTRUCTION;
    }

    protected String getShellText() {
        return DIALOG_TITLE;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(getTitleText());
        WidgetUtils widgetUtils = new WidgetUtils();
        Composite editor = new Group(parent, SWT.NONE);
        editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 9;
        editor.setLayout(layout);
        editor.setLayoutData(new GridData(GridData.FILL_BOTH));
        Text namePropety = widgetUtils.createComponentWithLabel(Text.class, editor, "Name", NAME_FIELD_DESC, SWT.BORDER);
        setNameProperty(namePropety);
        if (getName() != null) {
            // The preset name is set before the verify listener is attached, so it is not filtered
            // by it.
            getNameProperty().setText(getName());
        }
        getNameProperty().addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                // The event text is only the inserted text, so each insertion must be letters,
                // digits or underscores. A paste such as "a b" is rejected whole, while deletions
                // insert an empty string and always pass.
                e.doit = e.text.matches("[a-zA-Z0-9_]*");
            }
        });
        getNameProperty().addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
            }

            @Override
            public void focusGained(FocusEvent e) {
                setMessage(NAME_FIELD_DESC);
            }
        });

        Combo typeWidget = widgetUtils.createComponentWithLabel(Combo.class, editor, "Type", "Result type of the rule expression", SWT.READ_ONLY);
        setType(new ComboViewer(typeWidget));
        getType().setContentProvider(new IStructuredContentProvider() {

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // The input must be an IMetadataType array, which is what setInput below passes.
                return (IMetadataType[]) inputElement;
            }
        });

        getType().setLabelProvider(new LabelProvider() {

            @Override
            public String getText(Object element) {
                return ((IMetadataType) element).getLabel();
            }
        });

        List<IMetadataType> allTypes = MetadataFieldTypeFactory.getAllTypes();
        getType().setInput(allTypes.toArray(new IMetadataType[allTypes.size()]));
        // Preselects the preset or default type; okPressed still reports an error if the combo
        // ends up with no selection.
        getType().setSelection(new StructuredSelection(getFieldType()));

        Text xpathContextField = widgetUtils.createComponentWithLabel(Text.class, editor, "Context", XPATH_CONTEXT_DESC, SWT.BORDER);
        xpathContextField.setEditable(false);
        // Read-only display of the XPath of the association's input, which the typed expression is
        // relative to.
        xpathContextField.setText(TreeMetadataUtils.getMetadataXPath(association.getInput()).getExpression());

        Text xpathExpressionField = widgetUtils.createComponentWithLabel(Text.class, editor, "XPath", XPATH_FIELD_DESC, SWT.BORDER);
        setXpathExpression(xpathExpressionField);
        XPathContentProposalProvider contentProvider = new XPathContentProposalProvider(contextProvider);
        // Proposals are rooted at the tree node for the association's input, matching the context
        // shown above.
        contentProvider.setRootNode(contextProvider.searchNode(association.getInput()));
        setAutoCompletion(getXpathExpression(), contentProvider);
        getXpathExpression().addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
            }

            @Override
            public void focusGained(FocusEvent e) {
                setMessage(XPATH_FIELD_DESC);
            }
        });
        if (getXpath() != null) {
            // A preset xpath, usually in the braces form stored by okPressed, is parsed and only
            // its expression is shown; if parsing yields null, the raw string is shown as is.
            XPath fromString = XPath.fromString(getXpath());
            if (fromString != null) {
                getXpathExpression().setText(fromString.getExpression());
            } else {
                getXpathExpression().setText(getXpath());
            }
        }

        // The target tree and its viewer exist only outside edit-only mode; okPressed relies on
        // this when it reads the viewer.
        if (!isEditOnly()) {
            Group group = new Group(editor, SWT.NONE);
            group.setText("Target Field");
            group.setLayout(new GridLayout());
            GridData layoutData = new GridData(GridData.FILL_BOTH);
            layoutData.horizontalSpan = 2;
            // Fixed height hint for the tree, which also spans both grid columns so it sits under
            // the labels and fields.
            layoutData.heightHint = 150;
            group.setLayoutData(layoutData);
            createTreeViewer(group);
            viewer.getTree().addFocusListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent e) {
                }

                @Override
                public void focusGained(FocusEvent e) {
                    setMessage(TARGET_FIELD_DESC);
                }
            });

        }
        return editor;
    }

    /**
     * Builds a single-selection filtered tree over the association's output and stores its viewer
     * in the field for okPressed. The label provider gets the flow and the association before the
     * input is set, and the tree is fully expanded so every field is visible at once.
     */
    private ResourceTreeViewer createTreeViewer(Composite parent) {
        final PatternFilter patternFilter = new PatternFilter();
        final ResourceFilteredTree filter = new ResourceFilteredTree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL, patternFilter, true);
        viewer = (ResourceTreeViewer) filter.getViewer();
        viewer.setContentProvider(new TreeNodeContentProvider());

        MetadataLabelProvider labelProvider = new OutputMetadataLabelProvider(bus);
        labelProvider.setFlow(flow);
        labelProvider.onAssociationSelected(association);
        viewer.setLabelProvider(labelProvider);
        viewer.setUseHashlookup(true);
        viewer.setInput(new MetadataTreeNodeBuilder().createTreeMetadata(association.getOutput()));
        viewer.expandAll();
        return viewer;
    }

    /**
     * Assist opens on Ctrl+Space or on typing '/', a space or '['. An accepted proposal replaces
     * the whole text. Any failure, such as a key-stroke parse error, is printed and the field then
     * works without assist.
     */
    private void setAutoCompletion(Text text, IContentProposalProvider contentProvider) {
        try {
            ContentProposalAdapter adapter = null;
            final String KEY_PRESS = "Ctrl+Space";
            KeyStroke ks = KeyStroke.getInstance(KEY_PRESS);
            adapter = new ContentProposalAdapter(text, new TextContentAdapter(), contentProvider, ks, new char[] {'/', ' ', '['});
            adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(getShellText());
    }

    @Override
    protected void okPressed() {
        // These locals shadow the name and xpath fields; the fields are only updated once
        // validation passes.
        String name = getNameProperty().getText();
        String xpath = getXpathExpression().getText();
        // On invalid input only the first problem, in the order name, xpath, type, is reported,
        // and the dialog stays open because super.okPressed is not called.
        if (name.isEmpty() || xpath.isEmpty() || getType().getSelection().isEmpty()) {
            if (name.isEmpty()) {
                setMessage("Name property can not be empty", IMessageProvider.ERROR);
            } else if (xpath.isEmpty()) {
                setMessage("Xpath property can not be empty", IMessageProvider.ERROR);
            } else if (getType().getSelection().isEmpty()) {
                setMessage("Type property can not be empty", IMessageProvider.ERROR);
            }
        } else {
            setName(name);
            StructuredSelection structuredSelection = (StructuredSelection) getType().getSelection();
            // The combo is single-choice, so the first element of the selection is the chosen
            // type.
            setFieldType((IMetadataType) structuredSelection.toArray()[0]);

            MetadataTreeNode parentNode = contextProvider.searchNode(association.getInput());
            // Namespace bindings are computed from the input's tree node and the typed expression.
            // For example, typing /order/id with bindings B stores {B}/order/id.
            String namespaceBindings = new XPathContentProposalProvider(contextProvider).getNamespaceBindings(parentNode, xpath);
            setXpath("{" + namespaceBindings + "}" + xpath);
            // The edit-only check comes first, so the viewer is never read when it was not
            // created.
            if (!isEditOnly() && !viewer.getSelection().isEmpty()) {
                TreeNode firstElement = (TreeNode) ((StructuredSelection) viewer.getSelection()).getFirstElement();
                // Only field nodes are accepted; any other selected node leaves the target field
                // as it was.
                if (firstElement.getValue() instanceof FieldMetadata) {
                    setTargetField((FieldMetadata) firstElement.getValue());
                }
            }
            // Closes the dialog with the OK return code after all results are stored.
            super.okPressed();
        }
    }

    @Override
    public boolean close() {
        return super.close();
    }

    @Override
    protected boolean isResizable() {
        // Lets the user enlarge the dialog; the target tree fills the extra space.
        return true;
    }

    public void save() {
    }

    public void setNameProperty(Text nameProperty) {
        this.nameProperty = nameProperty;
    }

    public Text getNameProperty() {
        return nameProperty;
    }

    public void setXpathExpression(Text xpathExpression) {
        this.xpathExpression = xpathExpression;
    }

    public Text getXpathExpression() {
        return xpathExpression;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    /**
     * After OK this holds the braces form built in okPressed, not the bare text typed by the user.
     */
    public String getXpath() {
        return xpath;
    }

    public void setEditOnly(boolean isEditOnly) {
        this.isEditOnly = isEditOnly;
    }

    public boolean isEditOnly() {
        return isEditOnly;
    }

    public void setTargetField(FieldMetadata targetField) {
        this.targetField = targetField;
    }

    public FieldMetadata getTargetField() {
        return targetField;
    }

    public void setFieldType(IMetadataType fieldType) {
        this.fieldType = fieldType;

    }

    public IMetadataType getFieldType() {
        return fieldType;
    }

    public void setType(ComboViewer type) {
        this.type = type;
    }

    public ComboViewer getType() {
        return type;
    }
}
