/*
 * Feeds a JFace tree viewer from a list of TreeMetadataElement. The list given as viewer input is
 * kept by reference, so roots come from that live list and children and parents come from each
 * element.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TreeMetadataEditorContentProvider implements ITreeContentProvider {

    private List<TreeMetadataElement> input;

    public void dispose() {
    };

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Unchecked cast: the viewer input must be a List of TreeMetadataElement. The reference is
        // kept, so later changes to the list appear after a refresh.
        input = (List<TreeMetadataElement>) newInput;
    }

    /**
     * inputElement is ignored; the stored list gives the roots, and null input gives an empty
     * array.
     */
    public Object[] getElements(Object inputElement) {
        if (input != null) {
            return input.toArray();
        }
        return Collections.emptyList().toArray();
    }

    public Object[] getChildren(Object parentElement) {
        TreeMetadataElement parent = (TreeMetadataElement) parentElement;
        return parent.getChildren();
    }

    public Object getParent(Object element) {
        TreeMetadataElement child = (TreeMetadataElement) element;
        return child.getParent();
    }

    public boolean hasChildren(Object element) {
        TreeMetadataElement parent = (TreeMetadataElement) element;
        // Children are tested through the array from getChildren, so a zero-length array shows no
        // expand arrow.
        if (parent.getChildren().length > 0) {
            return true;
        }
        return false;
    }

}
