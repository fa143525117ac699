package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.impl.Encoding;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import java.nio.charset.Charset;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.mule.tooling.ui.widgets.search.SearchTextField;

/**
 * Searchable list of every charset name the JVM reports, with the current encoding of a model
 * preselected.
 */
public class EncodingView extends Composite
{

    private final SearchBoxViewerFilter searchBoxViewerFilter;
    private final Text                  encodingSearchText;
    /**
     * Shared zero-length input used to clear the list on close.
     */
    private static String[]             empties = {};
    private IEncodingModel              encodingComponent;
    private List                        encodingList;

    public EncodingView(Composite parent, int style)
    {
        this(parent, style, new WidgetUtils());
    }

    public EncodingView(Composite parent, int style, WidgetUtils widgetUtils)
    {
        super(parent, style);
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        encodingSearchText = new SearchTextField(this, "Search");
        encodingSearchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        encodingList = new List(this, SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        // Height hint keeps the list to a few visible rows instead of growing with the charset
        // count.
        layoutData.heightHint = 90;
        encodingList.setLayoutData(layoutData);
        // The filter owns the link between the search text and the list contents.
        searchBoxViewerFilter = new SearchBoxViewerFilter(encodingSearchText, encodingList);
    }

    public void addSelectionChangeListener(final ISelectionListener listener)
    {
        encodingList.addSelectionListener(new SelectionListener()
        {

           /**
             * Sent when a selection occurs.  In a <code>List</code>, the selection
             * occurs when a list item is selected.  In a <code>Combo</code>, the
             * selection occurs when a list item is selected or when the user presses 'enter'
             * in the text field.
             * <b>For Button widgets, this method behaves in the same way as widgetDefaultSelected().</b>
             * The item field of the event object is valid for TableItems,
             * TreeItems, MenuItems and ToolItems and represents the item
             * that was selected.
             *
             * @param e an event containing information about the selection
            **/
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Fires with a null part; listeners must read only the selection.
                listener.selectionChanged(null, new StructuredSelection(getSelectedEncoding()));
            }

            /**
             * Sent when default selection occurs.  In a <code>List</code>, the default selection
             * occurs when a list item is double-clicked.  In a <code>Combo</code>, the selection
             * occurs when <code>Return</code> is pressed in the text field.
             * <b>For Button widgets, this method behaves in the same way as widgetSelected().</b>
             * The item field of the event object is valid for TableItems,
             * TreeItems, MenuItems and ToolItems and represents the item
             * that was selected.
             *
             * @param e an event containing information about the default selection
            **/
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // Double-click is reported the same way as a single selection.
                listener.selectionChanged(null, new StructuredSelection(getSelectedEncoding()));
            }
        });
    }

    /**
     * Clears the search text and the list and drops the model, so a later setEncodingComponent
     * starts fresh.
     */
    public void close()
    {
        encodingSearchText.setText("");
        searchBoxViewerFilter.setInput(empties);
        encodingComponent = null;
    }

    /**
     * The model must not be null and must return a non-null charset, since its display name is
     * used to pick the list entry.
     */
    public void setEncodingComponent(IEncodingModel encodingComponent)
    {
        this.encodingComponent = encodingComponent;
        // The list is refilled before selecting, otherwise the selection would have no matching
        // item.
        searchBoxViewerFilter.setInput(getValues());
        StructuredSelection selection = new StructuredSelection(encodingComponent.getEncoding().displayName());
        searchBoxViewerFilter.getListViewer().setSelection(selection);
        encodingList.showSelection();
    }

    /**
     * Canonical charset names, sorted because availableCharsets returns a sorted map.
     */
    public String[] getValues()
    {
        Set<String> encodings = Charset.availableCharsets().keySet();
        return encodings.toArray(new String[encodings.size()]);
    }

    public IEncodingModel getEncodingComponent()
    {
        return encodingComponent;
    }

    /**
     * With no item selected (a search hid the selected one), the model's encoding is kept. The name
     * is looked up again in availableCharsets, so the list must hold canonical names.
     */
    public IEncodingModel getSelectedEncoding()
    {
        String[] selection = encodingList.getSelection();
        return selection.length == 0 ? encodingComponent : new Encoding(Charset.availableCharsets().get(selection[0]));
    }

    public void addFocusListener(FocusListener listener)
    {
        encodingList.addFocusListener(listener);
    }

}
