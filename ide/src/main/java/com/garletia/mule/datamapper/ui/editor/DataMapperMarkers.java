/*
 * Turns the validation messages of a data mapping flow into problem markers on the flow's file.
 * handle replaces the whole set: it first deletes every existing marker of the mapping error type
 * on the file and below it, then adds one marker per message, printing and skipping any message
 * whose marker cannot be created.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.aldetec.ctl.ErrorMessage;

public class DataMapperMarkers {
	private IDataMapperFlow flow;

	public DataMapperMarkers(IDataMapperFlow flow) {
		this.flow = flow;
	}
	
	public void cleanMarkers() {
		try {
			flow.getFile().deleteMarkers("org.mule.tooling.datamapper.core.datamapperError", true, IFile.DEPTH_INFINITE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	public IMarker createMarker(ValidationMessage message) throws CoreException {
		IMarker marker = flow.getFile().createMarker("org.mule.tooling.datamapper.core.datamapperError");
		// Only the ERROR level maps to error severity; every other level becomes a warning.
		marker.setAttribute(IMarker.SEVERITY, message.getType() == ErrorMessage.ErrorLevel.ERROR ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
		marker.setAttribute(IMarker.MESSAGE, message.getErrorMessage());
		// Location is the association name, with "/" and the target field name appended when the
		// message names a field, giving for example "orders/total".
		String location = message.getAssociation().getName();
		if (message.getTargetField() != null) {
			location += "/" + message.getTargetField().getName();
		}
		marker.setAttribute(IMarker.LOCATION, location);
		return marker;
	}
	
	public void handle(List<ValidationMessage> messages) {
		cleanMarkers();
		for (ValidationMessage message : messages) {
			try {
				createMarker(message);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
}
