/*
 * Shows a modal dialog in which the user builds a Java object structure in a
 * BeanIntrospectorEditor and, on OK, turns it into a generated schema. The constructor only stores
 * the serialized input string and the settings. createDialogArea parses that string, builds the
 * editor and listens for its edits to update the title-area message and the OK button. okPressed
 * runs the editor's generation through the inherited generateSchema and keeps the result, which
 * getValue and getGeneratedSchema expose after the dialog closes.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.Pair;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.utils.IconRegistry;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectReader;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BeanIntrospectorDialog extends SchemaGeneratorDialog {
	
	public static final String EDITOR_TITLE = "Object Introspector";
	
	public static final int INITIAL_HEIGHT = 250;
	public static final int INITIAL_WIDTH = 350;
	
	private String editorTitle;
	
	private Pair<String, SchemaObject> generatedSchema;
	private PropertyResolutionStrategy resolutionStrategy;
	
	private String inputValue;
	private String classpath;
	private URL contextURL;
	private boolean allowInvalid;
	
	private BeanIntrospectorEditor editor;
	
	private boolean dirty = false;
	
	/**
	 * Constructor
	 * @param parentShell
	 */
	public BeanIntrospectorDialog(Shell parentShell, String title,
			String xsdString, String classpath, URL contextURL, boolean allowInvalidMapping, PropertyResolutionStrategy resolutionStrategy) {
		super(parentShell);
		
		// SHELL_TRIM makes the shell resizable with the usual title-bar buttons, and PRIMARY_MODAL
		// blocks input to the parent shell while the dialog is open.
		setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);      	
		setTitleImage(IconRegistry.getImage("icons/tordarel32.gif")); //$NON-NLS-1$

		this.editorTitle = title;
		this.resolutionStrategy = resolutionStrategy;
			
		this.inputValue = xsdString;
		this.classpath = classpath;
		this.contextURL = contextURL;
		this.allowInvalid = allowInvalidMapping;		
	}



	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		this.setTitle(editorTitle);
		
		// Stays null when the stored string is empty or cannot be parsed, and the editor then
		// starts from a fresh, untyped root.
		SchemaObject schema = null;
		
		if (!StringUtils.isEmpty(inputValue)) {
			try {
				schema = SchemaObjectReader.readFromString(inputValue);
			} catch (Exception e) {
				// A parse failure is reported and logged, but the dialog still opens, with an
				// empty structure.
				MessageDialog.openError(getShell(), "Unexpected Exception", "Failed to read stored object structure.\n\n" + e);
				GuiPlugin.logErrorMessage("Failed to read stored object structure", e);
			}
		}
	  		
		// editor
		editor = new BeanIntrospectorEditor(schema, classpath, contextURL);
		editor.createControl(composite);
		editor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {

				refreshDialogMessage();
				if (!dirty) {
					dirty = true;
				}
				// When invalid mappings are not allowed, the OK button follows the validator's
				// state after every edit.
				if (!allowInvalid) {
					getButton(Dialog.OK).setEnabled(editor.isSchemaValid());
				}
			}
		});
		
		composite.layout();
		
		refreshDialogMessage();
		
		return composite;
	}



	/**
	 * Shows the validator's first error in the title area, or clears the message once the
	 * structure is valid.
	 */
	private void refreshDialogMessage() {
		if(editor.isSchemaValid()) {
			setMessage(null);
		} else {
			setMessage(editor.getErrorMessage(), IMessageProvider.ERROR);
		}
	}
	
	/**
	 * Falls back to the original input until an OK press has stored a generated pair, so
	 * cancelling or a failed generation returns the string the dialog was given.
	 */
	public String getValue() {
		if(generatedSchema == null)
			return inputValue;
		else
			return generatedSchema.getFirst();
	}
	
	public Pair<String, SchemaObject> getGeneratedSchema() {
		return generatedSchema;
	}
	
	

	@Override
	protected Control createContents(Composite parent) {
		// The buttons exist only after super.createContents has run, and by then the dialog area
		// and its editor have been built, so the initial OK check has to come here.
		Control toReturn = super.createContents(parent);
		
		if (!allowInvalid) {
			getButton(Dialog.OK).setEnabled(editor.isSchemaValid());
		}
		
		return toReturn;
	}



	@Override
	protected void okPressed() {
		// create schema
		try {
			// The editor does the work, and any exception it throws reaches this method wrapped in
			// InvocationTargetException.
			generatedSchema = this.generateSchema(new ISchemaGenerator() {
				
				@Override
				public Pair<String, SchemaObject> generateSchema(IProgressMonitor m) throws Exception {
					return editor.generateSchema(m, resolutionStrategy);
				}
			});
		} catch (InvocationTargetException e) {
			// Unwraps the wrapped exception so that the real cause is shown and logged.
			Throwable targetException = e.getTargetException();
			WidgetUtils.showException("Unexpected Exception", "An exception occured while trying to analyze the structure.", targetException);
			GuiPlugin.logErrorMessage("Failed to create object structure", targetException);
		} catch (InterruptedException e) {
			MessageDialog.openError(getShell(), "Unexpected Exception", "Failed to write object structure. Original value will be preserved.\n\n" + e);
			GuiPlugin.logErrorMessage("Failed to create object structure", e);
		} 
		
		// Runs even after a failure, so the dialog always closes; generatedSchema is then left
		// unassigned and getValue still returns the input string.
		super.okPressed();
	}
}
