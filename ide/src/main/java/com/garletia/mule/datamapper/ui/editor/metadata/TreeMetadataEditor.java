/*
 * Composite that lays out a tool bar above a multi-select, two-column tree (Name, Type) and wires
 * Add, Remove, Move Up and Move Down to both the tool bar and the tree's context menu. The widget
 * holds no data: each action calls an IActionHandler read from a field at run time. A presenter
 * fills those fields through the setters and supplies label providers and editing to the two
 * columns through their getters. All handlers must be set before any action, menu entry or the
 * Delete key is used.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class TreeMetadataEditor extends Composite {

    private TreeViewer treeViewer;

    /**
     * These four handlers are read when an action runs, not when it is built, so a presenter can
     * set them after construction.
     */
    private IActionHandler addElement;

    private IActionHandler removeElement;

    private IActionHandler moveUpElement;

    private IActionHandler moveDownElement;

    private TreeViewerColumn nameColumn;

    private TreeViewerColumn typeColumn;

    /**
     * createControl runs from the constructor, so an override runs before the subclass's own field
     * initialisers.
     */
    public TreeMetadataEditor(Composite parent, int style) {
        super(parent, style);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);
        createControl(this);
    }

    /**
     * The tool bar is created first so it sits above the tree in the one-column grid. The same
     * MenuManager is filled by addActions and then becomes the tree's context menu, so the tool
     * bar and the menu share the same Action objects.
     */
    protected void createControl(Composite parent) {
        MenuManager manager = new MenuManager();

        createToolBar(parent, manager);

        setTreeViewer(new TreeViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI | SWT.H_SCROLL
                | SWT.V_SCROLL));
        // With hash lookup on, the viewer finds items through the elements' equals and hashCode.
        getTreeViewer().setUseHashlookup(true);
        getTreeViewer().getTree().setHeaderVisible(true);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .applyTo(getTreeViewer().getControl());

        addColumns();
        // A presenter may replace this provider; TreeMetadataEditorPresenter.handle does.
        getTreeViewer().setContentProvider(new TreeMetadataEditorContentProvider());
        getTreeViewer().getControl().setMenu(manager.createContextMenu(getTreeViewer().getControl()));
        getTreeViewer().getControl().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Delete acts only on key release and only when something is selected, then goes
                // through the same remove handler as the Remove action.
                if (e.keyCode == SWT.DEL && !getTreeViewer().getSelection().isEmpty()) {
                    getRemoveElement().onActionPerform();
                }
            }
        });
    }

    public void addActions(ToolBarManager toolManager, MenuManager manager) {
        Action add = new Action("Add", PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_OBJ_ADD)) {
            public void run() {
                // Focus moves to this composite before the handler runs.
                setFocus();
                getAddElement().onActionPerform();
            };
        };

        Action remove = new Action("Remove", PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
            public void run() {
                setFocus();
                getRemoveElement().onActionPerform();
            };
        };

        // The icons are looked up by path through DataMapperImages.
        Action moveUp = new Action("Move Up", DataMapperImages.get().getImageDescriptor("icons/move_up_16x16.gif")) {
            public void run() {
                setFocus();
                getMoveUpElement().onActionPerform();
            };
        };

        Action moveDown = new Action("Move Down", DataMapperImages.get()
                .getImageDescriptor("icons/move_down_16x16.gif")) {
            public void run() {
                setFocus();
                getMoveDownElement().onActionPerform();
            };
        };

        // The tool bar and the context menu list the actions in the same order: Add, Remove, Move
        // Up, Move Down.
        toolManager.add(add);
        toolManager.add(remove);
        toolManager.add(moveUp);
        toolManager.add(moveDown);

        manager.add(add);
        manager.add(remove);
        manager.add(moveUp);
        manager.add(moveDown);
    }

    public void createToolBar(Composite parent, MenuManager manager) {
        ToolBarManager toolManager = new ToolBarManager();
        ToolBar toolBar = toolManager.createControl(parent);

        // The tool bar takes the full width but only its own height; the tree below takes the
        // remaining space.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(toolBar);

        addActions(toolManager, manager);
        // Forces the tool bar to build its items from the actions just added.
        toolManager.update(true);
    }

    /**
     * Name is added first, so it is the left column. Only the name column is explicitly set
     * resizable.
     */
    public void addColumns() {
        setNameColumn(new TreeViewerColumn(getTreeViewer(), SWT.NONE));
        getNameColumn().getColumn().setResizable(true);
        getNameColumn().getColumn().setText("Name");
        getNameColumn().getColumn().setWidth(200);

        setTypeColumn(new TreeViewerColumn(getTreeViewer(), SWT.NONE));
        getTypeColumn().getColumn().setText("Type");
        getTypeColumn().getColumn().setWidth(100);
    }

    public void setTreeViewer(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    public void setTypeColumn(TreeViewerColumn typeColumn) {
        this.typeColumn = typeColumn;
    }

    public TreeViewerColumn getTypeColumn() {
        return typeColumn;
    }

    public void setNameColumn(TreeViewerColumn nameColumn) {
        this.nameColumn = nameColumn;
    }

    public TreeViewerColumn getNameColumn() {
        return nameColumn;
    }

    public void setAddElement(IActionHandler addElement) {
        this.addElement = addElement;
    }

    public IActionHandler getAddElement() {
        return addElement;
    }

    public void setRemoveElement(IActionHandler removeElement) {
        this.removeElement = removeElement;
    }

    public IActionHandler getRemoveElement() {
        return removeElement;
    }

    public void setMoveUpElement(IActionHandler moveUpElement) {
        this.moveUpElement = moveUpElement;
    }

    public IActionHandler getMoveUpElement() {
        return moveUpElement;
    }

    public void setMoveDownElement(IActionHandler moveDownElement) {
        this.moveDownElement = moveDownElement;
    }

    public IActionHandler getMoveDownElement() {
        return moveDownElement;
    }

}
