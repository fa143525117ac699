/*
 * Presenter for CSV metadata, where the tree is edited as one flat list of fields. Add appends a
 * String field named after the current list size. Remove takes selected elements out of the
 * top-level list. Move up and move down are handed to separate action classes built over the same
 * live list. Tree setup, label and editing support come from the base presenter.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class TreeMetadataCSVEditorPresenter<T extends TreeMetadataEditor> extends TreeMetadataEditorPresenter<T> {

    public TreeMetadataCSVEditorPresenter() {
        super(MappingFormat.CSV);
    }

    @Override
    protected IActionHandler createRemoveAction(TreeViewer treeViewer) {
        return new IActionHandler() {
            public void onActionPerform() {
                // Unlike the base remove, this never looks at parents; List.remove on an element
                // that is not in the top-level list just returns false.
                ISelection selection = treeViewer.getSelection();
                if (!selection.isEmpty()) {
                    StructuredSelection treeSelection = (StructuredSelection) selection;
                    Object[] array = treeSelection.toArray();

                    for (int i = 0; i < array.length; i++) {
                        TreeMetadataElement element = (TreeMetadataElement) array[i];
                        getElements().remove(element);
                        // The viewer is refreshed after each removal rather than once after the
                        // loop.
                        reload(treeViewer);
                    }
                }
            }
        };
    }

    @Override
    protected IActionHandler createMoveUpAction(final TreeViewer treeViewer) {
        // getElements is the live list the viewer shows, so the action reorders what the tree
        // displays.
        return new TreeMetadataSingleMoveUpAction(treeViewer, getElements());
    }

    @Override
    protected IActionHandler createMoveDownAction(final TreeViewer treeViewer) {
        return new TreeMetadataSingleMoveDownAction(treeViewer, getElements());
    }

    @Override
    protected IActionHandler createAddAction(final TreeViewer treeViewer) {
        return new IActionHandler() {
            public void onActionPerform() {
                // With three elements already present, the new field is named field_3.
                String name = new StringBuilder("field_").append(getElements().size()).toString();
                TreeMetadataElement childElement = new TreeMetadataElement(SimpleMetadataFieldType.String,
                        new QName(name));
                getElements().add(childElement);
                reload(treeViewer);
            }
        };
    }

}
