/*
 * Shows an editor toolbar action whose label and enabled state report whether the data mapper
 * currently has recorded problems, and opens a dialog listing them when run. Listeners registered
 * on the event bus keep a map from error source code to problem list up to date: preview runs,
 * flow validation, explicit error, warning and clear events each replace or remove their own
 * entry, and opening a flow empties the map. After each change updateIcon recomputes the label and
 * enabled flag from the map's size.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription.ErrorCode;
import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription.ErrorType;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IErrorThrownListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IPreviewExecutedListener;
import com.garletia.mule.datamapper.ui.editor.event.IValidatedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.preview.PreviewResult;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.mule.tooling.utils.eventbus.EventBus;

public class ErrorIndicator extends Action {
	

	/**
	 * Keyed by error source; each listener replaces a source's whole list rather than appending to
	 * it, so the map's key count is what the label reports.
	 */
	private Map<ErrorCode, List<ErrorDescription>> errors = new HashMap<ErrorDescription.ErrorCode, List<ErrorDescription>>();
	
	public ErrorIndicator(EventBus bus) {
		setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/error.png"));
		// Since updateIcon disables the action when the map is empty, the success image is what
		// shows when there are no problems.
		setDisabledImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/success.png"));
		addListeners(bus);
		// Called once here so the label and disabled state are correct before any event arrives.
		updateIcon();
	}

	protected void addListeners(EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_PREVIEW_EXECUTED,
				new IPreviewExecutedListener() {

					@Override
					public void onPreviewExecuted(PreviewResult previewResult) {
						// Removing first means a preview that succeeds also clears an error left
						// by an earlier failed preview.
						errors.remove(ErrorCode.PREVIEW_ERROR);
						if(previewResult.getError() != null) {
							ErrorDescription errorDescription = createErrorDescription(ErrorType.ERROR, "Error while executing mapping", "Exception while trying to execute your data mapping.\n Check: \n" +
									"\u2022 All the required libraries are declared on the classpath.\n" +
									"\u2022 No errors are shown on the mapping. \n" +
									"\u2022 If using groovy script, check your script is valid.", previewResult.getError());
							List<ErrorDescription> previewErrors = new ArrayList<ErrorDescription>();
							previewErrors.add(errorDescription);
							errors.put(ErrorCode.PREVIEW_ERROR, previewErrors);						}
							
						updateIcon();
						
					}

				});
		
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					
					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						// Opening a flow discards entries from every source, not just preview or
						// validation.
						errors.clear();
						updateIcon();
					}
				},0);
		
		bus.registerListener(DataMapperEventTypes.ON_VALIDATED_DATAMAPPER_FLOW,
				new IValidatedDataMapperFlowListener() {
			
					
					@Override
					public void onValidatedDataMapperFlow(List<ValidationMessage> messages) {
						
						// Dropping the old entry before rebuilding means a validation that returns
						// no messages leaves no CODING_ERROR key at all.
						errors.remove(ErrorCode.CODING_ERROR);
						List<ErrorDescription> validationErrors = new ArrayList<ErrorDescription>();
						
						for (ValidationMessage validationMessage : messages) {
							// The title is the bare message and the description appends the
							// suggestion, e.g. message "Bad type" with suggestion "Cast it" gives
							// "Bad type\nSuggestion : \nCast it".
							ErrorDescription errorDescription = new ErrorDescription(ErrorType.ERROR,validationMessage.getErrorMessage(), validationMessage.getErrorMessage() +
									"\nSuggestion : " + "\n" + validationMessage.getSuggestion());
							validationErrors.add(errorDescription);
						}
						
						if(!validationErrors.isEmpty()){
							errors.put(ErrorCode.CODING_ERROR, validationErrors);
						}
						
						updateIcon();
						
					}
				});
		
		bus.registerListener(DataMapperEventTypes.ON_ERROR,
				new IErrorThrownListener() {

					@Override
					public void errorThrown(ErrorCode code, String title,
							String description, Throwable t) {
						
						ErrorDescription warning = createErrorDescription(ErrorType.ERROR, title, description, t);
						List<ErrorDescription> errorList = new ArrayList<ErrorDescription>();
						errorList.add(warning);
						// Any list already stored under this code is replaced by this single
						// entry.
						errors.put(code, errorList);
						updateIcon();
						
					}

					
					@Override
					public void warningThrown(ErrorCode code, String title,
							String description, Throwable t) {
						
						// Warnings go into the same map, so they also enable the action and count
						// in the label.
						ErrorDescription error = createErrorDescription(ErrorType.WARNING, title, description, t);
						List<ErrorDescription> errorList = new ArrayList<ErrorDescription>();
						errorList.add(error);
						errors.put(code, errorList);
						updateIcon();
						
					}

					
					@Override
					public void noError(ErrorCode code) {
						errors.remove(code);
						updateIcon();
					}
				});
		
	}

	
	protected void updateIcon() {
		boolean beAnIssue = !errors.isEmpty();
		// Counts error sources, not individual messages: one CODING_ERROR key holding three
		// validation messages yields "There is an error", while CODING_ERROR plus PREVIEW_ERROR
		// yields "There Are 2 Errors".
		String message = beAnIssue ? errors.size() > 1 ? ("There Are " + errors.size() + " Errors") : "There is an error" : "There are no errors";
		setText(message);
		setEnabled(beAnIssue);
	}
	
	
	private ErrorDescription createErrorDescription(ErrorType type,
			String title, String description, Throwable t) {
		ErrorDescription errorDescription = new ErrorDescription(type, title, description);
		errorDescription.setException(t);
		return errorDescription;
	}
	
	@Override
	public void run() {
		
		// Hands the dialog this same map instance, so it lists whatever is recorded at the moment
		// of the click.
		ErrorListDialog errorDialog = new ErrorListDialog(getShell(), errors);
		errorDialog.open();
	}

	
	private Shell getShell() {
		// Uses the active shell of the display bound to the calling thread as the dialog's parent.
		return Display.getCurrent().getActiveShell();
	}
	
	
}
