/*
 * Presenter that turns a TreeMetadataEditor into an editor for a tree of TreeMetadataElement. It
 * keeps the top-level elements in one live list and hands that list to the tree as its input.
 * handle attaches the name and type columns' labels and editing, and sets the add, remove and move
 * handlers the editor's actions call. Every handler changes the list or an element's children and
 * then refreshes the viewer. Subclasses change behaviour by overriding the create...Action methods
 * and reload.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.IPresenter;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class TreeMetadataEditorPresenter<T extends TreeMetadataEditor> implements IPresenter<T> {

    /**
     * Decides which field types the type column offers.
     */
    private IMappingFormat format;

    /**
     * Top-level elements; the same list object is the viewer input.
     */
    private List<TreeMetadataElement> elements;

    /**
     * Counter for generated names. It only grows, across root and child adds, and never goes down
     * when elements are removed.
     */
    private int elementsNumber = 0;

    public TreeMetadataEditorPresenter(IMappingFormat format) {
        this.format = format;
        setElements(new ArrayList<TreeMetadataElement>());
    }

    /**
     * Must run after the editor has built its tree and columns, because it reads them through the
     * getters.
     */
    public void handle(T editor) {
        final TreeViewer treeViewer = editor.getTreeViewer();

        editor.getTypeColumn().setLabelProvider(new TypeElementNameLabelProvider());
        editor.getTypeColumn().setEditingSupport(new TypeElementEditingSupport(treeViewer, format));

        editor.getNameColumn().setLabelProvider(new ElementNameLabelProvider());
        editor.getNameColumn().setEditingSupport(new TypeElementNameEditingSupport(treeViewer));

        editor.setAddElement(createAddAction(treeViewer));
        editor.setRemoveElement(createRemoveAction(treeViewer));
        editor.setMoveUpElement(createMoveUpAction(treeViewer));
        editor.setMoveDownElement(createMoveDownAction(treeViewer));

        // The provider is set before setInput so that its inputChanged receives the element list.
        treeViewer.setContentProvider(new TreeMetadataEditorContentProvider());
        treeViewer.setInput(getElements());

        reload(treeViewer);
    }

    /**
     * Each handler calls this after changing data; overriding it changes the refresh for every
     * action.
     */
    protected void reload(final TreeViewer treeViewer) {
        treeViewer.refresh();
    }

    protected IActionHandler createRemoveAction(final TreeViewer treeViewer) {
        return new IActionHandler() {
            public void onActionPerform() {
                ISelection selection = treeViewer.getSelection();
                if (!selection.isEmpty()) {
                    StructuredSelection treeSelection = (StructuredSelection) selection;
                    Object[] array = treeSelection.toArray();

                    for (int i = 0; i < array.length; i++) {
                        TreeMetadataElement element = (TreeMetadataElement) array[i];
                        TreeMetadataElement parent = element.getParent();
                        // An element with no parent is a root and is removed from the list. A
                        // child is detached from its parent. Removal always happens after the loop
                        // has read the selection, and the viewer is refreshed once at the end.
                        if (parent != null && !getElements().contains(element)) {
                            parent.removeChild(element);
                        } else {
                            getElements().remove(element);
                        }

                    }
                    reload(treeViewer);
                }
            }
        };
    }

    protected IActionHandler createMoveUpAction(final TreeViewer treeViewer) {
        return new IActionHandler() {
            public void onActionPerform() {

                // Both move actions move each selected sibling one place past its unselected
                // neighbour; getFirstElement only gives the shared parent.
                StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
                // When the selection spans different parents, or is empty, nothing moves.
                if (selection.isEmpty() || !canMoveSelectedElements(selection)) {
                    return;
                }
                TreeMetadataElement firstElement = (TreeMetadataElement) selection.getFirstElement();
                TreeMetadataElement parent = firstElement.getParent();

                // For child elements, the children array is copied into a list, reordered, then
                // written back with setChildren. Roots are reordered directly in the live list.
                if (parent != null) {
                    List<TreeMetadataElement> brothers = new ArrayList<TreeMetadataElement>(Arrays.asList(parent
                            .getChildren()));
                    moveDownElement(selection, firstElement, brothers);
                    parent.setChildren(brothers.toArray(new TreeMetadataElement[brothers.size()]));
                } else {
                    moveDownElement(selection, firstElement, TreeMetadataEditorPresenter.this.getElements());
                }

                reload(treeViewer);
            }

            // Despite its name, this moves the selection up: the unselected element just before a
            // selected one is taken out and put after it. With [a,b,c,d] and b,d selected this
            // gives [b,a,d,c]; a selected element with only selected ones above it stays.
            protected void moveDownElement(StructuredSelection selection, TreeMetadataElement firstElement,
                    List<TreeMetadataElement> elements) {
                for (int i = 1; i < elements.size(); i++) {
                    if (selection.toList().contains(elements.get(i)) && !selection.toList().contains(elements.get(i - 1))) {
                        elements.add(i, elements.remove(i - 1));
                    }
                }
            }
        };
    }

    protected IActionHandler createMoveDownAction(final TreeViewer treeViewer) {
        return new IActionHandler() {
            public void onActionPerform() {

                StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();
                if (selection.isEmpty() || !canMoveSelectedElements(selection)) {
                    return;
                }
                TreeMetadataElement firstElement = (TreeMetadataElement) selection.getFirstElement();
                TreeMetadataElement parent = firstElement.getParent();

                // Same parent-or-root handling as the move up action, with the downward reorder
                // below.
                if (parent != null) {
                    List<TreeMetadataElement> brothers = new ArrayList<TreeMetadataElement>(Arrays.asList(parent
                            .getChildren()));
                    moveDownElement(selection, firstElement, brothers);
                    parent.setChildren(brothers.toArray(new TreeMetadataElement[brothers.size()]));
                } else {
                    moveDownElement(selection, firstElement, TreeMetadataEditorPresenter.this.getElements());
                }

                reload(treeViewer);
            }

            protected void moveDownElement(StructuredSelection selection, TreeMetadataElement firstElement,
                    List<TreeMetadataElement> elements) {
                // The unselected element just after a selected one is taken out and put before it,
                // from the end. With [a,b,c,d] and b,c selected this gives [a,d,b,c]; a selected
                // element with only selected ones below it stays.
                for (int i = elements.size() - 2; i >= 0; i--) {
                    if (selection.toList().contains(elements.get(i)) && !selection.toList().contains(elements.get(i + 1))) {
                        elements.add(i, elements.remove(i + 1));
                    }
                }
            }
        };
    }

    /**
     * Parents are compared by identity. All roots share the null parent, so roots can move
     * together. A root selected with a child of another element returns false.
     */
    protected boolean canMoveSelectedElements(StructuredSelection treeSelection) {
        // Need to check that selected elements are in the same parents
        TreeMetadataElement parent = ((TreeMetadataElement) treeSelection.getFirstElement()).getParent();
        // Raw iterator from the selection, assumed to hold only TreeMetadataElement.
        Iterator<TreeMetadataElement> iterator = treeSelection.iterator();
        while (iterator.hasNext()) {
            TreeMetadataElement element = iterator.next();
            if (element.getParent() != parent) {
                return false;
            }
        }
        return true;
    }

    protected IActionHandler createAddAction(final TreeViewer treeViewer) {
        return new IActionHandler() {
            public void onActionPerform() {
                StructuredSelection selection = (StructuredSelection) treeViewer.getSelection();

                // The new element goes to the root when the selection is empty, or when the first
                // selected element is a field, since fields take no children.
                boolean addToRoot = selection.isEmpty();

                if (!selection.isEmpty()) {
                    TreeMetadataElement element = (TreeMetadataElement) selection.getFirstElement();
                    if (element.isField()) {
                        addToRoot = true;
                    }
                }

                // For example, a first add gives field_0; a following add gives field_1 whether it
                // goes to the root or under an element.
                String name = new StringBuilder("field_").append(elementsNumber++).toString();

                TreeMetadataElement childElement = new TreeMetadataElement(SimpleMetadataFieldType.String, new QName(
                        name));

                if (addToRoot) {
                    getElements().add(childElement);
                } else {
                    TreeMetadataElement element = (TreeMetadataElement) selection.getFirstElement();
                    QName parentQName = element.getQname();
                    // The child keeps the parent's namespace URI and prefix and only takes the
                    // generated local name; a parent in namespace N with prefix p gets a child
                    // field_2 in N with prefix p.
                    childElement.setQname(new QName(parentQName.getNamespaceURI(), name, parentQName.getPrefix()));
                    element.addChild(childElement);
                }
                reload(treeViewer);
                // Expands down to the new element so it is visible, even when it was added under a
                // collapsed parent.
                treeViewer.expandToLevel(childElement, 1);
            }
        };
    }

    /**
     * The viewer keeps the list passed to setInput in handle, so replacing the list afterwards
     * does not change the tree until setInput is called again.
     */
    public void setElements(List<TreeMetadataElement> elements) {
        this.elements = elements;
    }

    public List<TreeMetadataElement> getElements() {
        return elements;
    }

    /**
     * Type column editing: a read-only combo of the types the format supports, with the element's
     * type stored by its index in that list.
     */
    public static class TypeElementEditingSupport extends EditingSupport {

        private IMappingFormat format;

        public TypeElementEditingSupport(ColumnViewer viewer, IMappingFormat format) {
            super(viewer);
            this.format = format;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // Combo labels follow the order of getSupportedFieldTypes, so combo index i stands for
            // types.get(i).
            List<IMetadataType> types = getSupportedFieldTypes();
            String[] labels = new String[types.size()];
            for (int i = 0; i < types.size(); i++) {
                labels[i] = types.get(i).getLabel();
            }
            ComboBoxCellEditor editor = new ComboBoxCellEditor((Composite) getViewer().getControl(), labels,
                    SWT.BORDER | SWT.READ_ONLY);
            // The drop-down opens on the first click instead of needing a second one.
            editor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
            return editor;
        }

        /**
         * The list is built again on every call. getValue and setValue map indices through
         * separate calls, so each call must give the same order for the two to agree.
         */
        public List<IMetadataType> getSupportedFieldTypes() {
            IMappingFormatSupports mappingFormatSupports = format.getFactory().createMappingFormatSupports();
            List<IMetadataType> supportedFieldTypes = mappingFormatSupports.getSupportedFieldTypes();
            boolean supportTreeFormat = mappingFormatSupports.supportTreeFormat();
            if (supportTreeFormat) {
                // Tree-capable formats get two more types after the format's own: an element type
                // and a list of elements.
                supportedFieldTypes.add(ElementMetadataType.get());
                supportedFieldTypes.add(new ListMetadataType(ElementMetadataType.get()));
            }
            return supportedFieldTypes;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            TreeMetadataElement e = (TreeMetadataElement) element;
            IMetadataType type = e.getType();
            List<IMetadataType> types = getSupportedFieldTypes();
            // indexOf uses IMetadataType.equals; a type not in the list gives -1.
            return types.indexOf(type);
        }

        @Override
        protected void setValue(Object element, Object value) {
            // ComboBoxCellEditor returns the chosen index as an Integer; -1 means no choice, which
            // keeps the element's type.
            Integer idx = (Integer) value;
            if (idx < 0) {
                return;
            }
            TreeMetadataElement e = (TreeMetadataElement) element;
            List<IMetadataType> types = getSupportedFieldTypes();
            e.setType(types.get(idx));
            getViewer().update(e, null);
        }

    }

    public static class ElementNameLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            TreeMetadataElement e = (TreeMetadataElement) element;
            // Elements without a name show as "<unknown>".
            return e.getName() == null ? "<unknown>" : e.getName();
        }

        @Override
        public Image getImage(Object element) {
            TreeMetadataElement e = (TreeMetadataElement) element;
            // A field shows the attribute icon. Otherwise a list type shows the element-list icon,
            // and any other element shows the element icon.
            if (e.isField()) {
                return DataMapperImages.get().getImageByPath("icons/attribute-16x16.png");
            }
            if (e.getType() instanceof ListMetadataType) {
                return DataMapperImages.get().getImageByPath("icons/elementlist-16x16.png");
            }
            return DataMapperImages.get().getImageByPath("icons/element-16x16.gif");
        }

    }

    public static class TypeElementNameLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            TreeMetadataElement e = (TreeMetadataElement) element;
            // Shows the same label the type combo uses for that type.
            return e.getType().getLabel();
        }

    }

    /**
     * Inner, not static: it belongs to a presenter instance, unlike the other column helpers.
     */
    public class TypeElementNameEditingSupport extends EditingSupport {

        public TypeElementNameEditingSupport(ColumnViewer viewer) {
            super(viewer);
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            TextCellEditor textCellEditor = new TextCellEditor((Composite) getViewer().getControl(), SWT.BORDER);
            return textCellEditor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            TreeMetadataElement e = (TreeMetadataElement) element;
            return e.getName();
        }

        @Override
        protected void setValue(Object element, Object value) {
            TreeMetadataElement e = (TreeMetadataElement) element;
            // The text is stored unchecked, so an empty name is kept. update refreshes only this
            // element's row.
            e.setName(value.toString());
            getViewer().update(e, null);
        }

    }

}
