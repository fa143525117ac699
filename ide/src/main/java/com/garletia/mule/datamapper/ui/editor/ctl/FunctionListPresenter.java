/*
 * Fills the function list's tree viewer with the CTL functions grouped by library and shows a
 * function's description when it is selected. The tree data comes from a builder created with the
 * presenter, so the function repository is read once per presenter. handle wires the viewer, and
 * setMessageLogger must run before the user selects a function, because the selection listener
 * writes to that logger. Saving reports no errors and cancelling is always allowed.
 */
package com.garletia.mule.datamapper.ui.editor.ctl;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.widget.IEditorDialogPanelMessageLogger;
import com.garletia.mule.datamapper.ui.widget.IEditorDialogPanelMessageLoggerAware;
import com.garletia.mule.datamapper.ui.widget.LabelTreeNodeLabelProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;

/**
 * The Class FunctionListPresenter.
 */
public class FunctionListPresenter implements IDialogEditorPresenter<FunctionListComposite>,
        IEditorDialogPanelMessageLoggerAware {

    /** The builder. */
    private FunctionTreeNodeBuilder builder = new FunctionTreeNodeBuilder();

    /** The message logger. */
    private IEditorDialogPanelMessageLogger logger;

    /*
     * (non-Javadoc)
     *
     * @see com.garletia.mule.datamapper.ui.IDialogEditorPresenter#handle(java.lang.Object)
     */
    @Override
    public void handle(FunctionListComposite editor) {
        TreeViewer functions = editor.getFunctions();
        functions.setContentProvider(new TreeNodeContentProvider());
        functions.setLabelProvider(new LabelTreeNodeLabelProvider());
        // The input is an array of library nodes whose children are the function nodes, which
        // TreeNodeContentProvider walks.
        functions.setInput(builder.buildCTLFunctionTreeNode());

        functions.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection selection = (StructuredSelection) event.getSelection();
                if (!selection.isEmpty()) {
                    TreeNode node = (TreeNode) selection.getFirstElement();
                    // Library nodes carry their name as value, so only function nodes produce a
                    // message.
                    if (node.getValue() instanceof TLFunctionDescriptor) {
                        logger.logMessage(((TLFunctionDescriptor) node.getValue()).getDescription(), 1);
                    }
                }
            }
        });

        // Expanding after the input is set shows every library's functions at once.
        functions.expandAll();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garletia.mule.datamapper.ui.IDialogEditorPresenter#onSave()
     */
    @Override
    public List<ErrorMessage> onSave() {
        // The list is read-only, so nothing here changes on save.
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garletia.mule.datamapper.ui.IDialogEditorPresenter#onCancel()
     */
    @Override
    public boolean onCancel() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garletia.mule.datamapper.ui.widget.IEditorDialogPanelMessageLoggerAware#setMessageLogger(com.garletia.mule
     * .datamapper.ui.widget.IEditorDialogPanelMessageLogger)
     */
    @Override
    public void setMessageLogger(IEditorDialogPanelMessageLogger logger) {
        this.logger = logger;
    }
}
