/*
 * A composite row holding a label, a read-only combo of delimiter policies and a toolbar with an
 * add-delimiter action, wired together through a private EventBus. Changing the combo selection
 * fires ON_DELIMITER_SELECTED with the current selection. The add action receives the same bus,
 * and an ON_CUSTOM_DELIMITER_ADDED event selects the new delimiter and reloads the list.
 * selectedDelimiter holds the wanted choice, and refresh reapplies it after reloading the policy
 * list.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties.IDelimiterPolicy;
import com.garletia.mule.datamapper.ui.graph.impl.DelimiterPolicy;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.mule.tooling.utils.eventbus.EventBus;
import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class CSVDelimitersEditor extends Composite {

	public static final String DELIMITER_LABEL = "Delimiter";
	private Label label;
	private ComboViewer delimiterViewer;
	private ToolBar toolbar;
	/**
	 * Created per instance and not exposed by any shown method, so only the action and listeners
	 * wired up here see its events.
	 */
	private EventBus bus = new EventBus();
	private IDelimiterPolicy selectedDelimiter;

	public CSVDelimitersEditor(Composite parent) {
		super(parent, SWT.READ_ONLY);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		// Must be set before createControl, whose closing refresh selects it; comma is the initial
		// choice.
		selectedDelimiter = DelimiterPolicy.getDelimiterFromPolicy(",");
		createControl(parent);
	}

	protected void createControl(Composite parent) {
		label = new Label(this, SWT.FILL);
		label.setText(DELIMITER_LABEL);

		Combo delimiterCombo = new Combo(this, SWT.READ_ONLY);
		GridData comboLayoutData = new GridData(GridData.FILL_BOTH);
		comboLayoutData.verticalAlignment = SWT.CENTER;
		delimiterCombo.setLayoutData(comboLayoutData);

		delimiterViewer = new ComboViewer(delimiterCombo);
		delimiterViewer.setContentProvider(new ArrayContentProvider());
		delimiterViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// The listener is added before refresh, so the selection set during construction
				// may already fire an event on this bus.
				bus.fireEvent(new IEvent<ICustomDelimiterEventHandler>() {
					@Override
					public EventType<ICustomDelimiterEventHandler> getAssociatedType() {
						return DataMapperEventTypes.ON_DELIMITER_SELECTED;
					}

					@Override
					public void dispatch(ICustomDelimiterEventHandler handler) {
						// The delimiter is read from the viewer when the event is dispatched, not
						// captured when it was fired.
						handler.handle(getSelectedDelimiter());
					}
				});
			}
		});
		toolbar = new ToolBar(this, SWT.NONE);
		final ToolBarManager manager = new ToolBarManager(toolbar);
		final AddCSVDelimiterAction add = new AddCSVDelimiterAction(bus);
		// setSelectedDelimiter already calls refresh, so each added delimiter reloads the list
		// twice.
		bus.registerListener(DataMapperEventTypes.ON_CUSTOM_DELIMITER_ADDED, new ICustomDelimiterEventHandler() {
			@Override
			public void handle(IDelimiterPolicy newDelimiter) {
				setSelectedDelimiter(newDelimiter);
				refresh();
			}
		});
		manager.add(add);
		manager.update(true);
		refresh();
	}

	public void refresh() {
		// Reloads the policies on every call so newly added delimiters appear, then selects
		// selectedDelimiter again.
		delimiterViewer.setInput(DelimiterPolicy.getDelimiterPolicies());
		delimiterViewer.setSelection(new StructuredSelection(selectedDelimiter));
	}

	public void setSelectedDelimiter(IDelimiterPolicy selectedDelimiter) {
		this.selectedDelimiter = selectedDelimiter;
		refresh();
	}

	public IDelimiterPolicy getSelectedDelimiter() {
		// Reports what the combo shows, not the selectedDelimiter field, and returns null when
		// nothing is selected.
		return (IDelimiterPolicy) ((IStructuredSelection) delimiterViewer.getSelection()).getFirstElement();
	}

}
