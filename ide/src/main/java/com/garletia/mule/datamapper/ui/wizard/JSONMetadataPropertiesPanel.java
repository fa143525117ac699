/*
 * Builds the JSON part of a metadata wizard page that generates metadata from an example file. The
 * panel has a read-only combo that chooses between a sample and a schema, a path field and a
 * browse button. The combo sets the generateFromSchema flag. That flag later decides whether
 * setProperties stores the path as the schema file or as the example file, and whether the nested
 * generator calls the schema factory method or the sample factory method. The reader and writer
 * setters first apply the default encoding and then delegate to setProperties.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.AbstractJsonFormatProperties;
import com.garletia.mule.datamapper.ui.graph.impl.Encoding;
import com.garletia.mule.datamapper.ui.graph.impl.JSONFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.string.StringUtils;

public class JSONMetadataPropertiesPanel extends AbstractMetadataPropertiesPanel {
	
	private static final String JSON_TYPE_SCHEMA_LABEL = "Schema";
	private static final String JSON_TYPE_SAMPLE_LABEL = "Sample";
	
	/**
	 * Controls which strategy for example use: from schema, or from example file
	 */
	private boolean generateFromSchema; //True:  we use the schema false: we use the sample
	public JSONMetadataPropertiesPanel(Composite parent, int style,
			IMetadataFactoryAccessor metadataFactoryAccessor,
			IMuleProjectAccessor muleProjectAccessor, MetadataType type){
		super(parent, style, metadataFactoryAccessor, muleProjectAccessor, MappingFormat.JSON, type);
	}

	@Override
	protected Composite createFromExamplePanel(Composite container) {
		final Composite fromExample = new Composite(container, SWT.NONE);
		fromExample.setLayout(new GridLayout(3, false));
	
		final Combo exampleTypeCombo = new Combo(fromExample, SWT.READ_ONLY);
		exampleTypeCombo.add(JSON_TYPE_SAMPLE_LABEL);
		exampleTypeCombo.add(JSON_TYPE_SCHEMA_LABEL);
		// Index 0 is "Sample", which matches the default false value of generateFromSchema, so the
		// combo and the flag agree before the user changes anything.
		exampleTypeCombo.select(0);
		exampleTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = exampleTypeCombo.getSelectionIndex();
				String selectedItem = exampleTypeCombo.getItem(selectionIndex);
				// The choice is made by comparing labels rather than indexes, so the order of the
				// items does not matter, and any item other than "Schema" means the sample is
				// used.
				if(selectedItem.equals(JSON_TYPE_SCHEMA_LABEL)){
					setGenerateFromSchema(true);
				}
				else{
					setGenerateFromSchema(false);
				}
				
				
			};
		});	
		sampleTextFilePath = new Text(fromExample, SWT.BORDER);
		sampleTextFilePath.setMessage("Path to JSON File");
		sampleTextFilePath.setLayoutData(new GridData((GridData.FILL_HORIZONTAL)));
		sampleTextFilePath.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				// A typed path is handed to the superclass only when the field loses focus; until
				// then getSampleAbsoluteFilePath still returns the previous value.
				setSampleFilePath(sampleTextFilePath.getText());
				checkFileSize();
			}

			public void focusGained(FocusEvent e) {
				
			}
		});
		
		Button open = new Button(fromExample, SWT.NONE);
		open.setText("...");
		open.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				openFileDialog(MappingFormat.JSON.getFileFilterNames(), MappingFormat.JSON.getFileExtensions());
			}

			public void widgetDefaultSelected(SelectionEvent e) {			
			}
		});
		return fromExample;
	}

	protected void setGenerateFromSchema(boolean fromSchema){
		this.generateFromSchema = fromSchema;
	}
	protected boolean isGenerateFromSchema(){
		return generateFromSchema;
	}

	@Override
	public void setReaderProperties(IMappingFormatProperties info) {
		// The cast requires JSON format properties; any other type of properties object throws a
		// ClassCastException.
		AbstractJsonFormatProperties jsonInfo = (AbstractJsonFormatProperties) info;
		jsonInfo.setEncoding(Encoding.getDefault());
		setProperties(info);
	}

	public void setProperties(IMappingFormatProperties info) {
		IJSONFormatProperties jsonInfo = (IJSONFormatProperties) info;
		//Store the selected file as a project relative path
		if(!StringUtils.isEmpty(getSampleAbsoluteFilePath())) {
			String xmlSchemaFilePath = getSampleAbsoluteFilePath();
			// The absolute path chosen in the panel is stored relative to the project rather than
			// as an absolute path.
			String relativePath = FilePathUtils.toRelativePath(".", xmlSchemaFilePath, getProject());
			if(isGenerateFromSchema()){
				jsonInfo.setJsonSchemaFile(relativePath);
			}
			else{
				jsonInfo.setJsonExampleFile(relativePath);
			}
		}			
	}

	@Override
	public void setWriterProperties(IMappingFormatProperties info) {
		// The writer needs the concrete JSON output properties class, because the in-memory cache
		// setter is called on that class.
		JSONFormatOutputProperties jsonOutputProperties = (JSONFormatOutputProperties) info;
		jsonOutputProperties.setEncoding(Encoding.getDefault());
		jsonOutputProperties.setInMemoryCache(true);	
		setProperties(info);
	}

	@Override
	protected IMetadataGeneratorStrategy createFromExampleMetadataGeneratorStrategy() {
		return new FromExampleMetadataGenerator();
	}
	
	
	/**
	 * The inner class reads the panel's flag and path each time it is called, so a combo change
	 * made after the generator is created still decides which factory method runs.
	 */
	class FromExampleMetadataGenerator implements IMetadataGeneratorStrategy {

		public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
			try {
				IMappingFormatMetadataFactory metadataFactory = metadataFactoryAccessor.getMetadataFactory();
				if(isGenerateFromSchema()){
					return metadataFactory.createJsonMetadataFromSchema(new File(getSampleAbsoluteFilePath()), progressMonitor);
				}
				else{
					return metadataFactory.createJsonMetadataFromSample(new File(getSampleAbsoluteFilePath()), progressMonitor);
				}
			} catch (Exception e) {
				// Any exception from the factory is rethrown as an unchecked RuntimeException that
				// wraps the original cause.
				throw new RuntimeException(e);
			}
		}

		public boolean isComplete() {
			// An empty path, or a path whose file does not exist, leaves the strategy incomplete.
			if( StringUtils.isEmpty(getSampleAbsoluteFilePath()) || !new File(getSampleAbsoluteFilePath()).exists()) {
				return false;
			} 
			return true;
			
		}
		
	}
}
