/*
 * Runs a schema generator supplied by the caller inside a modal progress dialog. generateSchema
 * wraps the generator in a GenerateSchema runnable and runs it on a separate thread without
 * cancellation, then reads the result that run stored. Any failure in the generator reaches the
 * caller as an InvocationTargetException.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.Pair;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public abstract class SchemaGeneratorDialog extends TitleAreaDialog {

	public SchemaGeneratorDialog(Shell parentShell) {
		super(parentShell);
	}
	
	protected interface ISchemaGenerator {
		Pair<String, SchemaObject> generateSchema(IProgressMonitor monitor) throws Exception;
	}
	
	protected Pair<String, SchemaObject> generateSchema(final ISchemaGenerator generator) 
			throws InvocationTargetException, InterruptedException {
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell());
		final GenerateSchema schemaGenerator = new GenerateSchema(generator);
		// Forked and not cancelable; the dialog's run returns only after the runnable has
		// finished, so the result is ready to read on the next line.
		progressDialog.run(true, false, schemaGenerator);
		return schemaGenerator.getResult();		
	}
	
	/**
	 * Invokes the TordaRel code to generate the schema in a progress monitor.
	 * 
	 */
	protected static class GenerateSchema implements IRunnableWithProgress {
		
		private ISchemaGenerator generator;
		private Pair<String, SchemaObject> result;
		
		public GenerateSchema(ISchemaGenerator generator) {
			this.generator = generator;
		}

		@SuppressWarnings("restriction")
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// The total work is unknown, so the progress bar is indeterminate.
			monitor.beginTask("Generating tree structure...", IProgressMonitor.UNKNOWN);
			try {
				// If the generator throws, result is never assigned and stays null.
				this.result = this.generator.generateSchema(monitor);
			} catch (Exception e) {				
				throw new InvocationTargetException(e);
			} finally {
				// The monitor is closed whether the generator succeeds or fails.
				monitor.done();
			}
		}
		
		public Pair<String, SchemaObject> getResult() {
			return this.result;
		}
	}

}
