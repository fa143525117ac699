/*
 * Drives an AssignLookupEditor for one lookup table. The constructor seeds one key row per key id
 * of the table, each without an expression, and handle binds the editor's viewer, cell editors and
 * Add/Delete handlers to that shared list. Editing an Expression cell runs LookupKeyCellModifier,
 * which turns a picked field, rule or input argument name into script code for the given
 * ScriptType and otherwise keeps the typed text. onSave records the fail/ignore choice and returns
 * errors when there are no keys or a key has no expression; an empty list means valid. handle must
 * run before onSave, which uses the editor it stores.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IScriptBuilder;
import com.garletia.mule.datamapper.ui.graph.ScriptToolsFactory;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

public class AssignLookupPresenter implements IDialogEditorPresenter<AssignLookupEditor> {

    private ILookupTable table;

    private AssignLookupEditor editor;

    private boolean failSelected;

    private List<LookupKeyAssignment> keyAssignments;

    private final GraphMetadata metadata;

    private final IDataMapperFlow flow;

    private final ScriptType type;

    public AssignLookupPresenter(ILookupTable table, GraphMetadata metadata, IDataMapperFlow flow, ScriptType type) {
        this.table = table;
        this.metadata = metadata;
        this.flow = flow;
        this.type = type;
        // This list becomes the viewer's input in handle, so Add and Delete must change both the
        // list and the viewer to keep them in step.
        setKeyAssignments(new ArrayList<LookupKeyAssignment>());
        List<String> keysIds = table.getKeysIds();
        for (String key : keysIds) {
            // The expression starts as null, so onSave rejects any seeded key the user never
            // assigns.
            LookupKeyAssignment lookupKeyAssignment = new LookupKeyAssignment(key, null);
            getKeyAssignments().add(lookupKeyAssignment);
        }

    }

    public void handle(final AssignLookupEditor editor) {
        this.editor = editor;
        // Ignore is preselected; the fail flag is read from the buttons only in onSave.
        editor.getIgnoreButton().setSelection(true);
        editor.getNameTextBox().setText(table.getName());

        editor.getLookupKeysTableViewer().setCellModifier(new LookupKeyCellModifier(editor, this.metadata));
        editor.getLookupKeysTableViewer().setContentProvider(new LookupKeyContentProvider());
        editor.getLookupKeysTableViewer().setLabelProvider(new LookupKeyLabelProvider());
        editor.getLookupKeysTableViewer().setInput(getKeyAssignments());
        List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
        List<String> fieldsNames = new ArrayList<String>();
        for (int i = 0; i < fields.size(); i++) {
            FieldMetadata fieldMetadata = fields.get(i);
            // Keeps non-internal fields, plus internal fields that are rules.
            if (!TreeMetadataUtils.isInternalField(fieldMetadata) || TreeMetadataUtils.isRule(fieldMetadata)) {
                fieldsNames.add(fieldMetadata.getName().toString());
            }
        }
        IInputArgumentsAccessor inputArgumentAccessor = flow.getInputArgumentAccessor();
        List<String> argumentsNames = getInputArgumentNames(inputArgumentAccessor);
        fieldsNames.addAll(argumentsNames);
        // Field, rule and argument names are sorted together alphabetically; a name present in
        // both lists appears twice.
        Collections.sort(fieldsNames);

        CellEditor[] editors = new CellEditor[2];

        // Editor index matches column index. canModify accepts only the value column, so only the
        // combo at index 1 opens.
        editors[0] = new TextCellEditor(editor.getLookupKeysTableViewer().getTable(), SWT.BORDER);
        ComboBoxViewerCellEditor comboBoxViewerCellEditor = new ComboBoxViewerCellEditor(editor.getLookupKeysTableViewer()
                .getTable(), SWT.BORDER) {

            // Falls back to the typed text when no list entry is selected
            @Override
            protected Object doGetValue() {
                Object doGetValue = super.doGetValue();
                // The typed text then reaches modify, which keeps it as written when it names no
                // field, rule or argument.
                return doGetValue == null ? getViewer().getCCombo().getText() : doGetValue;
            }

        };

        editors[1] = comboBoxViewerCellEditor;
        comboBoxViewerCellEditor.getViewer().setContentProvider(ArrayContentProvider.getInstance());

        // The combo lists plain names; modify later maps the chosen name to script code.
        comboBoxViewerCellEditor.getViewer().setInput(fieldsNames.toArray(new String[fieldsNames.size()]));

        editor.getLookupKeysTableViewer().setCellEditors(editors);

        this.editor.setDeleteSelected(new IActionHandler() {

            @Override
            public void onActionPerform() {
                // Only the first selected row is removed, even if several are selected.
                StructuredSelection selection = (StructuredSelection) editor.getLookupKeysTableViewer().getSelection();
                if (!selection.isEmpty()) {
                    LookupKeyAssignment assignemt = (LookupKeyAssignment) selection.getFirstElement();
                    editor.getLookupKeysTableViewer().remove(assignemt);
                    getKeyAssignments().remove(assignemt);
                }
            }
        });

        this.editor.setAddNew(new IActionHandler() {

            @Override
            public void onActionPerform() {
                // The name comes from the current count; for example, with two keys the new one is
                // key_2. Its expression is null until assigned.
                LookupKeyAssignment newKey = new LookupKeyAssignment("key_" + getKeyAssignments().size(), null);
                getKeyAssignments().add(newKey);
                // Appended to the viewer directly, matching its position at the end of the list.
                editor.getLookupKeysTableViewer().add(newKey);
            }
        });
    }

    /**
     * Collects argument names in the order the accessor returns them; it is used both for the
     * combo items and for matching in modify.
     */
    private List<String> getInputArgumentNames(IInputArgumentsAccessor inputArgumentAccessor) {
        List<InputArgument> arguments = inputArgumentAccessor.getArguments();
        List<String> argumentsNames = new ArrayList<String>();
        for (InputArgument inputArgumentElement : arguments) {
            argumentsNames.add(inputArgumentElement.getName());
        }
        return argumentsNames;
    }

    public List<ErrorMessage> onSave() {
        // Taking focus to the table makes an open cell editor lose focus and apply its value
        // before the rows are checked.
        editor.getLookupKeysTableViewer().getTable().forceFocus();
        // The fail choice is stored before validation, so it is kept even when errors are
        // returned.
        setFailSelected(editor.getFailButton().getSelection());
        if (this.getKeyAssignments().isEmpty()) {
            return Arrays.asList(new ErrorMessage("At least one key must be provided"));
        }

        // Stops at the first key whose expression is null or empty, so at most one error is
        // reported per save.
        for (LookupKeyAssignment keyAssignment : this.getKeyAssignments()) {
            if (keyAssignment.getExpression() == null || keyAssignment.getExpression().isEmpty()) {
                return Arrays.asList(new ErrorMessage("The expression of the key " + keyAssignment.getName()
                        + " is null."));
            }
        }
        return Collections.emptyList();
    }

    public boolean onCancel() {
        // Cancelling is always allowed and discards nothing here; the key list keeps its edits.
        return true;
    }

    private void setFailSelected(boolean failSelected) {
        this.failSelected = failSelected;
    }

    public boolean isFailSelected() {
        return failSelected;
    }

    private final class LookupKeyCellModifier implements ICellModifier {

        private AssignLookupEditor editor;

        public LookupKeyCellModifier(AssignLookupEditor editor, GraphMetadata metadat) {
            this.editor = editor;

        }

        /**
         * JFace passes modify the TableItem, not the model, so the assignment is read from
         * item.getData(), while getValue receives the model element.
         */
        public void modify(Object element, String property, Object value) {
            TableItem item = (TableItem) element;
            // A builder for the presenter's script type is fetched on every edit.
            IScriptBuilder builder = ScriptToolsFactory.getScriptBuilder(type);
            if (property.equals(AssignLookupEditor.KEY_VALUE_COLUMN)) {
                // String.valueOf turns a null value into the text "null".
                String assignmentCode = String.valueOf(value);
                // Matching order is field, then rule, then input argument. For example, a field
                // named price becomes the builder's field expression, an argument name becomes an
                // argument expression, and any other text is stored unchanged.
                FieldMetadata field = TreeMetadataUtils.getField(metadata, assignmentCode);
                FieldMetadata rule = TreeMetadataUtils.getRule(metadata, assignmentCode);
                if (field != null) {
                    assignmentCode = builder.generateFieldAssginmentExpression(field);
                }
                else if (rule != null) {
                    assignmentCode = builder.generateFieldAssginmentExpression(rule);
                }
                else {
                    if (getInputArgumentNames(flow.getInputArgumentAccessor()).contains(assignmentCode)) {
                        assignmentCode = builder.generateInputArgumentAssignmentExpression(assignmentCode);
                    }
                }
                ((LookupKeyAssignment) item.getData()).setExpression(assignmentCode);
                // The whole viewer is refreshed so the label provider shows the new expression.
                editor.getLookupKeysTableViewer().refresh();
            }
        }

        public Object getValue(Object element, String property) {
            // The combo is seeded with the stored script code, not the name originally picked; any
            // other column yields null.
            if (property.equals(AssignLookupEditor.KEY_VALUE_COLUMN)) {
                return ((LookupKeyAssignment) element).getExpression();
            }
            return null;
        }

        public boolean canModify(Object element, String property) {
            return property.equals(AssignLookupEditor.KEY_VALUE_COLUMN);
        }
    }

    private static final class LookupKeyContentProvider implements IStructuredContentProvider {

        public void dispose() {

        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        }

        public Object[] getElements(Object inputElement) {
            // The input must be the List<LookupKeyAssignment> set in handle; any other input fails
            // this unchecked cast.
            List<LookupKeyAssignment> arguments = (List<LookupKeyAssignment>) inputElement;
            return arguments.toArray(new LookupKeyAssignment[arguments.size()]);
        }

    }

    private static class LookupKeyLabelProvider extends LabelProvider implements ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            LookupKeyAssignment argument = (LookupKeyAssignment) element;
            // Column 0 shows the key name; every other index shows the expression.
            switch (columnIndex) {
                case 0:

                    return argument.getName();

                default:
                    return argument.getExpression();
            }
        }
    }

    public void setKeyAssignments(List<LookupKeyAssignment> keyAssignments) {
        this.keyAssignments = keyAssignments;
    }

    public List<LookupKeyAssignment> getKeyAssignments() {
        return keyAssignments;
    }
}
