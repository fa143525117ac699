/*
 * Toolbar action that opens a dialog for creating a FlowRef lookup, which needs both the current
 * flow and a Mule flow provider. Its enabled state follows two bus events: opening a flow stores
 * the flow and enables the action only if RuntimeFeaturesSupports reports FlowRef lookup support,
 * and loading a provider stores it and enables the action if support was last reported as true.
 * While the dialog is open, a temporary ON_LOOKUP_ERROR listener writes lookup errors into the
 * dialog's message area and restores the default prompt when they clear.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.ILookupErrorListener;
import com.garletia.mule.datamapper.ui.editor.event.IMuleFlowProviderListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.lookup.FlowRefLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.NewFlowRefLookupPresenter;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.RuntimeFeaturesSupports;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddFlowRefLookupTableAction extends Action {

	private static final String CREATE_FLOWREF_MESSAGE = "Fill the properties to create a FlowRef lookup";
	private IDataMapperFlow flow;
	private CommandStack commandStack;
	private IMuleFlowProvider muleFlowProvider;
	private final EventBus bus;
	/**
	 * Starts true, so a provider event that arrives before any flow is opened enables the action.
	 */
	private boolean supportFlowRefLookup = true;
	/**
	 * Holds only the listener of the most recent run, which is the one removed once that run's
	 * dialog returns.
	 */
	private ILookupErrorListener errorListener;

	public AddFlowRefLookupTableAction(CommandStack commandStack, EventBus bus) {
		this.commandStack = commandStack;
		this.bus = bus;

		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				setFlow(flow);
				supportFlowRefLookup = new RuntimeFeaturesSupports(flow).getSupportFlowRefLookup();
				// A flow without FlowRef support disables the action even if a provider was loaded
				// earlier.
				setEnabled(supportFlowRefLookup);
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_MULE_FLOW_PROVIDER_LOADED, new IMuleFlowProviderListener() {
			@Override
			public void onMuleFlowProviderLoaded(IMuleFlowProvider muleFlowProvider) {
				setMuleFlowProvider(muleFlowProvider);
				// Never disables; for a flow that lacks support the provider alone cannot turn the
				// action back on.
				if (supportFlowRefLookup) {
					setEnabled(true);
				}
			}
		});
		setActionProperties();
		setEnabled(false);
	}

	protected void setActionProperties() {
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		setText("Add FlowRef Lookup Table");
		setToolTipText("Add FlowRef Lookup Table");
	}

	public AddFlowRefLookupTableAction(IDataMapperFlow flow, CommandStack commandStack, EventBus bus,
			IMuleFlowProvider muleFlowProvider) {
		this.muleFlowProvider = muleFlowProvider;
		setFlow(flow);
		this.commandStack = commandStack;
		this.bus = bus;
		// Enabled only by the runtime support check; no bus listeners are registered, so later
		// flow or provider events leave this instance unchanged.
		setEnabled(new RuntimeFeaturesSupports(flow).getSupportFlowRefLookup());
		setActionProperties();
	}

	public void run() {
		NewFlowRefLookupPresenter createNewDBLookup = new NewFlowRefLookupPresenter(getFlow(), commandStack, bus,
				getMuleFlowProvider());
		TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(FlowRefLookupEditor.class,
				createNewDBLookup, "Create FlowRef Lookup", CREATE_FLOWREF_MESSAGE);
		// The listener is added before open and removed right after it, which relies on open
		// returning only once the dialog closes; lookup errors outside that span do not reach this
		// dialog.
		registerErrorListener(createEditorDialog);
		createEditorDialog.open();
		unregisterErrorListener();
	}

	private void unregisterErrorListener() {
		bus.unRegisterListener(DataMapperEventTypes.ON_LOOKUP_ERROR, errorListener);
	}

	private void registerErrorListener(final TitleAreaDialog createEditorDialog) {
		errorListener = new ILookupErrorListener() {

			@Override
			public void displayError(String errorDescription) {
				// Replaces the prompt with the error text and error styling.
				createEditorDialog.setMessage(errorDescription, IMessageProvider.ERROR);
			}

			@Override
			public void clearError() {
				// Restores the default prompt with no message icon.
				createEditorDialog.setMessage(CREATE_FLOWREF_MESSAGE, IMessageProvider.NONE);
			}
		};
		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_ERROR, errorListener);
	}

	/**
	 * @param flow
	 *            the flow to set
	 */
	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}

	/**
	 * @return the flow
	 */
	public IDataMapperFlow getFlow() {
		return flow;
	}

	/**
	 * @param muleFlowProvider
	 *            the muleFlowProvider to set
	 */
	public void setMuleFlowProvider(IMuleFlowProvider muleFlowProvider) {
		this.muleFlowProvider = muleFlowProvider;
	}

	/**
	 * @return the muleFlowProvider
	 */
	public IMuleFlowProvider getMuleFlowProvider() {
		return muleFlowProvider;
	}
}
