/*
 * Filters an SWT list by the text typed into a search box. The constructor wraps the list in a
 * ListViewer fed by an ArrayContentProvider and labelled by a LabelProvider. It then registers
 * this object for the box's key and selection events. Releasing a key applies this filter and
 * refreshes the viewer, and a default selection whose detail is 256 removes it again.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class SearchBoxViewerFilter extends ViewerFilter implements SelectionListener, KeyListener {
    private final Text searchBox;
    private final List listToBeFiltered;
    private final ListViewer listViewer;

    public SearchBoxViewerFilter(Text searchBox, List listToBeFiltered) {
        this.searchBox = searchBox;
        this.listToBeFiltered = listToBeFiltered;
        this.listViewer = new ListViewer(listToBeFiltered);
        this.listViewer.setContentProvider(new ArrayContentProvider());
        this.listViewer.setLabelProvider(new LabelProvider());
        this.searchBox.addKeyListener(this);
        this.searchBox.addSelectionListener(this);
    }

    public ListViewer getListViewer() {
        return this.listViewer;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // Elements must be Strings, or the cast throws ClassCastException.
        String text = (String) element;
        //custom filter
        Pattern p = Pattern.compile(Pattern.quote(this.getSearchBox().getText()), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        if (m.find()) {
            return true;
        }
        // Empty elements are kept whatever the search text.
        if (text.equals("")) {
            return true;
        }
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // The refresh rebuilds the SWT list from the input, keeping only elements this filter
        // selects.
        this.listViewer.addFilter(this);
        this.listViewer.refresh();
        this.listToBeFiltered.redraw();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        if (e.detail == 256) {
            this.listViewer.removeFilter(this);
            this.listViewer.refresh();
            this.listToBeFiltered.redraw();
        }
    }

    public List getListToBeFiltered() {
        return listToBeFiltered;
    }

    public Text getSearchBox() {
        return searchBox;
    }

    public void setInput(Object items) {
        this.listViewer.setInput(items);
        this.listViewer.refresh();
        this.listToBeFiltered.redraw();
    }

    public int getSelectionIndex() {
        // The index is within the items currently shown, which may be filtered.
        return this.listToBeFiltered.getSelectionIndex();
    }

}
