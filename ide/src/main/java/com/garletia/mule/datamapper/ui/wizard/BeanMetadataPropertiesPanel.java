/*
 * Lets the user choose a Java bean structure through an introspector dialog and keeps the result
 * in two forms: the serialized schema string and the parsed SchemaObject. The "..." button opens
 * the dialog with the project's classpath and folder URL. A confirmed result goes through
 * updateSelectedBean, which stores both forms, shows the Java type in the read-only field and
 * notifies the modify listener. The panel is complete once a schema object is set.
 * generateMetadata builds metadata from that object, and the reader, writer and command methods
 * copy the serialized string into format properties.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.properties.IBeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.BeanFormatProperties;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.mule.common.config.XmlConfigurationMuleArtifactFactory;
import org.mule.tooling.core.classloader.MuleClassLoader;
import org.mule.tooling.core.classloader.MuleClassLoaderUtils;
import org.mule.tooling.core.classloader.ProjectClassPathProvider;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;
import org.mule.tooling.core.utils.CoreUtils;
import org.mule.tooling.metadata.utils.MetadataUtils;

public class BeanMetadataPropertiesPanel extends Composite implements
		IMetadataFormatPropertiesPanel {

	/**
	 * Joins classpath entries in getClassPath, so two entries give "a.jar;b.jar".
	 */
	private static final String PATH_SEPARATOR = ";";
	private final IMuleProjectAccessor muleProjectAccessor;
	private ModifyListener modifyListener;
	private Text classDefinition;
	private SchemaObject schemaObject;
	private String serializedSchema;
	private IMetadataFactoryAccessor metadataFactoryAccessor;
	/**
	 * Chooses the dialog's property strategy: GETTERS when true, SETTERS otherwise.
	 */
	private boolean inputSide;

	/**
	 * Input side is true only when type is MetadataType.Input; any other type builds an
	 * output-side panel.
	 */
	public BeanMetadataPropertiesPanel(Composite parent, int style,
			IMetadataFactoryAccessor metadataFactoryAccessor,
			IMuleProjectAccessor javaProject, MetadataType type) {
		super(parent, style);
		this.metadataFactoryAccessor = metadataFactoryAccessor;
		this.muleProjectAccessor = javaProject;
		this.inputSide = type == MetadataType.Input;
		this.createFields(this);
	}

	/**
	 * Wraps the factory and project in accessors: setMuleProject is ignored, createDataMapperFlow
	 * returns null, and each getMuleProject call adapts the given project as an application
	 * project.
	 */
	public BeanMetadataPropertiesPanel(Composite parent, int style,
			final IMappingFormatMetadataFactory metadataFactory,
			final IMuleProject muleProject, Boolean isInput) {
		super(parent, style);
		this.metadataFactoryAccessor = new IMetadataFactoryAccessor() {

			@Override
			public IMappingFormatMetadataFactory getMetadataFactory() {
				return metadataFactory;
			}
		};
		this.muleProjectAccessor = new IMuleProjectAccessor() {

			@Override
			public void setMuleProject(IMuleProject project) {
			}

			@Override
			public IMuleApplicationProject getMuleProject() {
				return (IMuleApplicationProject) MuleProjectKind.APPLICATION
						.adapt(muleProject);
			}

			@Override
			public IDataMapperFlow createDataMapperFlow() {
				return null;
			}

		};
		this.inputSide = isInput;
		this.createFields(this);
	}

	private void createFields(Composite parent) {
		// Three columns hold the label, the text field and the "..." button in one row.
		this.setLayout(new GridLayout(3, false));
		this.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Class
		new Label(parent, SWT.NONE).setText("Class:");
		classDefinition = new Text(parent, SWT.BORDER);
		classDefinition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The field is only filled by updateSelectedBean from the dialog's result, so typing is
		// disabled.
		classDefinition.setEditable(false);
		Button openClassStructure = new Button(parent, SWT.NONE);
		openClassStructure.setText("...");
		openClassStructure.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					URL contextURL = BeanMetadataPropertiesPanel.this
							.getContextURL();
					// On first open serializedSchema is still null; after a selection the dialog
					// receives the stored schema again.
					BeanIntrospectorDialog dialog = new BeanIntrospectorDialog(
							BeanMetadataPropertiesPanel.this.getShell(),
							"Object Introspector",
							serializedSchema, // What will be loaded
							getClassPath(), // Context classpath
							contextURL, // Context url
							false,
							inputSide ? PropertyResolutionStrategy.GETTERS
									: PropertyResolutionStrategy.SETTERS);
					dialog.setTitleImage(DataMapperImages.get()
							.getImageByPath("icons/beans_titleArea.gif"));

					if (dialog.open() == Window.OK) {

						Pair<String, SchemaObject> result = dialog
								.getGeneratedSchema();
						try {
							// A null result leaves the stored schema and the field unchanged.
							if (result != null) {
								String generatedSerializedSchema = result
										.getFirst();
								SchemaObject generatedSchemaObject = result
										.getSecond();
								// Passing true makes the wizard's modify listener hear about the
								// new selection.
								BeanMetadataPropertiesPanel.this.updateSelectedBean(
										generatedSerializedSchema,
										generatedSchemaObject, true);
							}
						} catch (Exception ex) {
							Activator.logError("Unexpected exception", ex);
							MessageDialog
									.openError(
											BeanMetadataPropertiesPanel.this.getShell(),
											"Unexpected Exception",
											"Failed to read stored object structure.\n\n"
													+ ex);
						}
					}
				} catch (MalformedURLException e1) {
					Activator.logError(e1.getMessage(), e1);
					MessageDialog
							.openError(
									BeanMetadataPropertiesPanel.this.getShell(),
									"Unexpected Error",
									"This should have never happened, yet it happened. Java project URL is invalid.\n\n"
											+ e1);
				}
			}
		});

	}

	public String getBeanClassDefintion() {
		return classDefinition.getText();
	}

	@Override
	public List<GraphMetadata> generateMetadata(
			IProgressMonitor progressMonitor) {
		// The loader is disposed in finally whether metadata creation returns or throws.
		MuleClassLoader muleClassLoader = null;
		try {
			muleClassLoader = MetadataUtils.createMuleClassLoader(muleProjectAccessor.getMuleProject());
			return metadataFactoryAccessor.getMetadataFactory().createMetadataFromSchema(schemaObject, muleClassLoader,progressMonitor);
		} finally {
			MuleClassLoaderUtils.dispose(muleClassLoader);
		}
	}

	@Override
	public boolean isComplete() {
		if (this.schemaObject != null) {
			return true;
		}
		return false;
	}

	@Override
	public void setModifyListener(ModifyListener listener) {
		this.modifyListener = listener;
	}

	/**
	 * Does not clear the listener; only setModifyListener replaces it.
	 */
	@Override
	public void removeModifyListener(ModifyListener listener) {
		// Nothing
	}

	public IJavaProject getJavaProject() {
		return this.muleProjectAccessor.getMuleProject().getJavaProject();
	}

	@Override
	public void setReaderProperties(IMappingFormatProperties nodeInfo) {
		// The caller must pass bean input properties; any other type throws ClassCastException.
		BeanFormatProperties.BeanFormatInputProperties readerInfo = (BeanFormatProperties.BeanFormatInputProperties) nodeInfo;
		readerInfo.setClassDefinition(serializedSchema);

	}

	@Override
	public void setWriterProperties(IMappingFormatProperties nodeInfo) {
		BeanFormatProperties.BeanFormatOutputProperties writerInfo = (BeanFormatProperties.BeanFormatOutputProperties) nodeInfo;
		writerInfo.setClassDefinition(serializedSchema);
		// Unlike the reader, the writer also gets its in-memory cache turned on.
		writerInfo.setInMemoryCache(true);

	}

	/**
	 * The old definition is read when the command is built, but execute reads serializedSchema
	 * when it runs. Undo therefore restores the value from creation time.
	 */
	public Command createSetMetadataPropertiesCommand(IMappingFormatProperties nodeInfo) {
		final IBeanFormatProperties beanProperties = (IBeanFormatProperties) nodeInfo;
		final String oldSerializedSchema = beanProperties.getClassDefinition();
		Command command = new Command() {

			@Override
			public void execute() {
				beanProperties.setClassDefinition(serializedSchema);
			}

			@Override
			public void undo() {
				beanProperties.setClassDefinition(oldSerializedSchema);
			}
		};
		return command;
	}

	/**
	 * Builds a ';'-separated string of UTF-8-decoded file paths from the project classpath
	 * including the server. Two URLs give "p1;p2", and an empty classpath gives "". Checked
	 * exceptions are logged and rethrown as RuntimeException.
	 */
	private String getClassPath() {
		String result = "";
		try{
			URL[] classPath = new ProjectClassPathProvider().getClassPathWithServer(muleProjectAccessor.getMuleProject(), 
					XmlConfigurationMuleArtifactFactory.class.getClassLoader()).getUrls();
			for (URL url : classPath) {
				// The first entry is stored without a leading separator, so the string never
				// starts with ';'.
				if (result.isEmpty()) {
					try {
						result = CoreUtils.pathDecoder(url.getFile(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Activator.logError("Unexpected exception", e);
						throw new RuntimeException(e);
					}
				} else {
					try {
						result += PATH_SEPARATOR + CoreUtils.pathDecoder(url.getFile(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Activator.logError("Unexpected exception", e);						
						throw new RuntimeException(e);
					}
				}
			}
			return result;
		}catch(JavaModelException e){
			Activator.logError("Unexpected exception", e);			
			throw new RuntimeException(e);
		} catch (MalformedURLException e) {
			Activator.logError("Unexpected exception", e);			
			throw new RuntimeException(e);
		}
	}

	/**
	 * generatedSchemaObject must be non-null because its toJavaTypeString fills the field. Passing
	 * notify false stores the selection without telling the listener.
	 */
	public void updateSelectedBean(String generatedSerializedSchema,
			SchemaObject generatedSchemaObject, boolean notify) {
		this.serializedSchema = generatedSerializedSchema;
		this.schemaObject = generatedSchemaObject;
		classDefinition.setText(this.schemaObject.toJavaTypeString());
		// The listener receives a null event, so it cannot read details from the event.
		if (this.modifyListener != null&& notify) {
			this.modifyListener.modifyText(null);
		}
	}

	public URL getContextURL() throws MalformedURLException {
		// Converts the project's filesystem location into a file URL, which serves as the dialog's
		// context URL.
		return new File(this.getJavaProject().getProject().getLocation().toOSString()).toURI().toURL();
	}

	public SchemaObject getSchemaObject() {
		return this.schemaObject;
	}

	/**
	 * Bean formats have no sample file, so this is always null.
	 */
	@Override
	public String getSampleAbsoluteFilePath() {
		return null;
	}

	@Override
	public void setOpositeEditorAccessor(
			IOpositeMetadataFormatPropertiesPanelAccessor opositePanel) {
	}

	@Override
	public void beforeGenerateMetadata() {
	}

	@Override
	public String getMetadataName() {
		return MappingFormat.JAVA.getLabel();
	}

}
