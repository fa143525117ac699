/*
 * Handles edit requests for message-flow parts that are data-mapper components. Read requests are
 * never claimed. On a delete request it adds the normal entity deletion and, when a matching
 * data-mapper global configuration exists, a command that may also remove that configuration and
 * its mapping file. Whether they are removed is decided when the command runs, from a preference
 * or by asking the user, and the user's choice can be stored back.
 */
package com.garletia.mule.datamapper.ui.view;

import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.utils.DataMapperComponentUtils;
import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;
import org.mule.tooling.messageflow.command.DeleteGlobalElementCommand;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.messageflow.editpart.EntityDeleteEditPolicy;
import org.mule.tooling.messageflow.editpart.EntityEditPart;
import org.mule.tooling.messageflow.editpart.IEntityEditPartRequestHandler;
import org.mule.tooling.messageflow.editpart.PatternEditPart;
import org.mule.tooling.model.messageflow.GlobalElement;
import org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator;
import org.mule.tooling.model.messageflow.decorator.PatternDecorator;
import org.mule.tooling.ui.preferences.MuleStudioPreferencePage.ActionDialogState;

public class DataMapperEditPartRequestHandler implements IEntityEditPartRequestHandler
{

    @Override
    public boolean handlesRequestFor(EntityEditPart< ? > editPart)
    {
        // Only pattern parts that the decorator marks as data-mapper components are claimed.
        if (editPart instanceof PatternEditPart)
        {
            if (DataMapperComponentDecorator.isDataMapperComponent((PatternEditPart) editPart))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleReadAccessRequest(EntityEditPart< ? > editPart, Request request)
    {
        return false;
    }

    @Override
    public boolean handleWriteAccessRequest(EntityEditPart< ? > editPart, Request request, CompoundCommand command)
    {
        // Any other request type returns false and leaves the compound command untouched.
        if (request.getType().equals(RequestConstants.REQ_DELETE))
        {
            // The normal entity deletion goes in first, so the component is removed before the
            // configuration command added below runs.
            new EntityDeleteEditPolicy().addDeleteCommandTo(editPart, command);
            IMuleProject muleProject = MuleCorePlugin.getDesignContext().getMuleProject();
			MultiPageMessageFlowEditor editor = getActiveMuleEditor();
			DataMapperComponentDecorator dataMapperComponentDecorator = new DataMapperComponentDecorator((PatternDecorator) ((PatternEditPart) editPart).getModel(), muleProject);
			String configName = dataMapperComponentDecorator.getConfigName();
			// The configuration is matched by name in the active editor's configuration; with no
			// match, only the entity deletion is queued.
			GlobalElement newConfig = DataMapperComponentUtils.searchDataMapperConfigurationFromName(editor.getMuleConfiguration(), configName);
			if (newConfig != null ) {
				MuleConfigurationDecorator muleConfigurationDecorator = editor.getMuleConfigurationDecorator();
				// execute is overridden so the choice to remove the configuration and file is made
				// when the command runs, not when the request is handled.
				DeleteGlobalElementCommand deleteGlobalElementCommand = new DeleteGlobalElementCommand(muleConfigurationDecorator, newConfig){
					public void execute() {
						IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
						ActionDialogState deleteAssociatedValue = ActionDialogState.fromPreference(preferenceStore, "datamapper.delete_associated_mapping");
						boolean doDelete = false;
						// Example: the user answers No and ticks the toggle, so NEVER is stored
						// and later deletes skip both removals without asking; with the toggle
						// unticked PROMPT is stored and the question returns.
						if (deleteAssociatedValue.prompt()) {
							MessageDialogWithToggle openWarning = MessageDialogWithToggle.openYesNoQuestion(Display.getCurrent().getActiveShell(), "Delete grf file", "Do you want to delete the associated mapping file? ", "Do not show this message again?", false, null, null);
							doDelete = openWarning.getReturnCode() == IDialogConstants.YES_ID;
							if(openWarning.getToggleState()){
								preferenceStore.setValue("datamapper.delete_associated_mapping", doDelete ? ActionDialogState.ALWAYS.name() : ActionDialogState.NEVER.name());;
							}else{
								preferenceStore.setValue("datamapper.delete_associated_mapping", ActionDialogState.PROMPT.name());;
							}
						}else{
							// Outside PROMPT, only ALWAYS leads to deletion; any other state keeps
							// the configuration and file.
							doDelete = deleteAssociatedValue == ActionDialogState.ALWAYS ? true : false; 
						}
						if(doDelete){
							String fileNameFromConfig = DataMapperComponentUtils.getFileNameFromConfig(newConfig);
							// When the configuration names no file, neither the global element nor
							// a file is removed, even after a Yes answer.
							if (fileNameFromConfig != null) {
								// The inherited execute removes the global element; the global
								// editor is refreshed so it no longer lists it.
								super.execute();
								editor.getGlobalEditor().refresh();
								// The file is looked up by name in the application's data mappings
								// folder; on CoreException the trace is printed and the global
								// element stays removed.
								try {
									((IMuleApplicationProject) MuleProjectKind.APPLICATION.adapt(editor.getFlowEditor().getMuleProject())).getDataMappingsFolder().getFile(fileNameFromConfig).delete(false, null);
								} catch (CoreException e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				command.add(deleteGlobalElementCommand);				
			}

			// true is returned for every delete request, whether or not a configuration was found.
			return true;
        }
        return false;
    }

    protected MultiPageMessageFlowEditor getActiveMuleEditor() {
        // A missing active window, page or editor, or an editor of another type, makes this fail
        // at runtime rather than return null.
        IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        MultiPageMessageFlowEditor editor = (MultiPageMessageFlowEditor) activeEditor;
        return editor;
    }


}
