package com.garletia.mule.datamapper.ui.editor.ctl;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PatternFilter;
import org.mule.tooling.ui.widgets.tree.StudioFilteredTree;

/**
 * Composite that holds a filterable tree of functions. The viewer is created in the constructor,
 * so getFunctions is non-null right after construction.
 */
public class FunctionListComposite extends Composite {

    /**
     * Field containing the function list.
     */
    private TreeViewer functions;

    /**
     * Instantiates a new function list composite.
     *
     * @param parent
     *            the parent
     * @param style
     *            the style
     */
    public FunctionListComposite(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout());
        // Runs after the layout is set so the filtered tree is laid out by this GridLayout.
        this.createControl(this);
    }

    /**
     * Creates the control.
     *
     * @param parent
     *            the parent
     */
    protected void createControl(Composite parent) {
        PatternFilter patternFilter = new PatternFilter();
        final StudioFilteredTree filter = new StudioFilteredTree(parent, SWT.H_SCROLL | SWT.V_SCROLL,
                patternFilter);
        // Only the inner viewer is kept, and the filter text box stays owned by the
        // StudioFilteredTree.
        this.functions = filter.getViewer();
    }

    /**
     * Returns the function list.
     *
     * @return the function list
     */
    public TreeViewer getFunctions() {
        return functions;
    }

    /**
     * Sets the function list.
     *
     * @param functions
     *            the function list
     */
    public void setFunctions(TreeViewer functions) {
        this.functions = functions;
    }
}
