/*
 * Builds the Groovy map part of the metadata wizard. The panel has a label, a path field and a
 * browse button filtered to .groovy files. The reader and writer setters store the sample path,
 * made relative to the project, as the file data source, and the writer setter also turns on the
 * in-memory cache. The nested generator evaluates the chosen Groovy file and passes the resulting
 * object to the metadata factory under the fixed name "mapMetadata".
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.IMapFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.impl.IMapFormatProperties;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.GroovyUtils;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MapMetadataPropertiesPanel extends AbstractMetadataPropertiesPanel {

	public MapMetadataPropertiesPanel(Composite parent, int style, IMetadataFactoryAccessor metadataFactoryAccessor,
			IMuleProjectAccessor muleProjectAccessor, MetadataType type) {
		super(parent, style, metadataFactoryAccessor, muleProjectAccessor, MappingFormat.MAP, type);
	}

	@Override
	public void setReaderProperties(IMappingFormatProperties info) {
		IMapFormatProperties properties = (IMapFormatProperties) info;
		// Only a null path is skipped here; any other value is converted to a project-relative
		// path and stored.
		if(getSampleAbsoluteFilePath() != null) {
			properties.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
		}
	}
	
	@Override
	public void setWriterProperties(IMappingFormatProperties info) {
		IMapFormatOutputProperties properties = (IMapFormatOutputProperties) info;
		if(getSampleAbsoluteFilePath() != null) {
			properties.setFileDataSource(FilePathUtils.toRelativePath(getSampleAbsoluteFilePath(), getProject()));
		}
		// The cache is turned on whether or not a sample path was set.
		properties.setInMemoryCache(true);
	}

	@Override
	protected Composite createFromExamplePanel(Composite container) {
		final Composite fromExample = new Composite(container, SWT.NONE);
		fromExample.setLayout(new GridLayout(3, false));

		new Label(fromExample, SWT.NONE).setText("Groovy Map sample:");
		sampleTextFilePath = new Text(fromExample, SWT.BORDER);
		sampleTextFilePath.setLayoutData(new GridData((GridData.FILL_HORIZONTAL)));
		sampleTextFilePath.setMessage("Path to Groovy File");
		sampleTextFilePath.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				// The typed path is committed to the superclass only when the field loses focus.
				setSampleFilePath(sampleTextFilePath.getText());
			}

			public void focusGained(FocusEvent e) { }
		});
		
		Button open = new Button(fromExample, SWT.NONE);
		open.setText("...");
		open.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The filter names and patterns are parallel arrays: "Groovy" pairs with
				// "*.groovy", and "All Files (*.*)" pairs with "*.*".
				openFileDialog(new String[]{"Groovy", "All Files (*.*)"}, new String[]{"*.groovy", "*.*"});
			}

			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		return fromExample;
	}

	@Override
	public String getMetadataName() {
		return "Map";
	}

	@Override
	protected IMetadataGeneratorStrategy createFromExampleMetadataGeneratorStrategy() {
		return new FromExampleMetadataGenerator();
	}
	
	class FromExampleMetadataGenerator implements IMetadataGeneratorStrategy {

		public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
			try {
				// The object returned by evaluating the Groovy file is the example that the map
				// metadata is built from.
				Object eval = GroovyUtils.eval(new File(getSampleAbsoluteFilePath()));
				return metadataFactoryAccessor.getMetadataFactory().createMapMetadataFromExample(eval, "mapMetadata", progressMonitor);
			} catch (Exception e) {
				// Failures from the evaluation or from the factory come back as a RuntimeException
				// that wraps the cause.
				throw new RuntimeException(e);
			}
		}

		public boolean isComplete() {
			String selectedFile = getSampleAbsoluteFilePath();
			// The strategy counts as complete only when the path is non-empty and names a file
			// that exists.
			if( !StringUtils.isEmpty(selectedFile) && new File(selectedFile).exists()) {
				return true;
			}
			return false;
		}
		
	}
}
