/*
 * Builds graph metadata for Java bean structures from either a bean schema or a Mule MetaDataModel
 * payload; a payload is first converted recursively into a schema tree by generateSchemaObject.
 * Both paths meet in generateMetadata(SchemaObject), which expands referenced types through a
 * project class loader, keeps the expanded schema and hands it to MappingFormatMetadataFactory.
 * The progress monitor given to the public entry point is stored in a field and polled before each
 * conversion step and before expansion, so that entry point must run before the other generation
 * methods. setProperties later serializes the kept expanded schema into bean format properties, so
 * it expects a generation run to have happened.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.properties.IBeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.BeanSchemaBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.IBeanFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.wizard.BeanParser;
import com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef;
import com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectWriter;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.aldetec.exception.ComponentNotReadyException;
import org.mule.common.metadata.DefaultDefinedMapMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.ParameterizedMapMetaDataModel;
import org.mule.common.metadata.PojoMetaDataModel;
import org.mule.common.metadata.SimpleMetaDataModel;
import org.mule.common.metadata.datatype.DataType;
import org.mule.tooling.core.classloader.MuleClassLoaderUtils;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.metadata.utils.MetadataUtils;
import org.mule.tooling.utils.SilentRunner;

public class BeanMetadataGenerator implements IMetadataGeneratorStrategy, IMappingFormatPropertiesModifier {
	
	private IMuleProject muleProject;
	
	private MetadataType metadataType;
	
	/**
	 * Schema after referenced types were added; written by generateMetadata(SchemaObject) and read
	 * by setProperties, null until a run reaches the expansion step.
	 */
	private SchemaObject expandedSchema;
	
	private IMetadataDataSourceDefinition dataSourceDefinition;
	
	/**
	 * Monitor from the latest generateMetadata(IProgressMonitor) call; the cancellation checks
	 * dereference it, so it must be set before they run.
	 */
	private IProgressMonitor progresMonitor;
	
	public BeanMetadataGenerator(IMetadataDataSourceDefinition dataSourceDefinition, IMuleProject muleProject, MetadataType metadataType) {
		this.dataSourceDefinition = dataSourceDefinition;
		this.metadataType = metadataType;
		this.muleProject = muleProject;
	}

	@Override
	public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
		// Stored first because both the payload conversion and the expansion below check it for
		// cancellation.
		this.progresMonitor = progresMonitor;
		// Stays empty when the definition is null or of neither supported kind, so the sort loop
		// then does nothing.
		List<GraphMetadata> result = Collections.emptyList();
		if (dataSourceDefinition instanceof BeanSchemaBasedMetadataDataSourceDefinition) {
    		SchemaObject schemaObject = ((BeanSchemaBasedMetadataDataSourceDefinition) dataSourceDefinition)
    				.getSchemaObject();
    		try {
    			result = generateMetadata(schemaObject);
    		} catch (Exception e) {
    			// Any failure is logged and rethrown unchecked, since this method declares no
    			// checked exceptions.
    			Activator.logError("Error while generating BEAN metadata" + e.getMessage(), e);
    			throw new RuntimeException(e);
    		}
		} else if (dataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
			MetaDataModel metadata = ((MetaDataModelDataSourceDefinition) dataSourceDefinition).getPayload();
			try {
				// The root has no parent, so null is passed; the result is null when the payload's
				// model kind is not handled.
				SchemaObject generateSchemaObject = generateSchemaObject(metadata, null);
				result = generateMetadata(generateSchemaObject);
			} catch (MalformedURLException e) {
				Activator.logError("Error while generating BEAN metadata", e);
    			throw new RuntimeException(e);
			} catch (ComponentNotReadyException e) {
				Activator.logError("Error while generating BEAN metadata", e);
    			throw new RuntimeException(e);
			}
		}
		// Sorting runs after either path, so both sources yield fields in the same order.
		for (GraphMetadata graphMetadata : result) {
			TreeMetadataUtils.sortFields(graphMetadata);
		}
		return result;
	}
		
	public List<GraphMetadata> generateMetadata(SchemaObject schemaObject) throws MalformedURLException, ComponentNotReadyException {
		
		// Checked before the class loader is created, so a cancelled run never builds one.
		if (progresMonitor.isCanceled()) {
			throw new CancellationException();
		}
	
		ClassLoader classLoader = null;
		// The finally block disposes the loader even when expansion or metadata creation throws,
		// and skips disposal when getClassLoader itself failed and left it null.
		try {
			classLoader = getClassLoader();
			// MetadataType.Input resolves bean properties through getters; any other value selects
			// setters.
			schemaObject = BeanParser.addReferencedTypes(schemaObject, classLoader,
					metadataType == MetadataType.Input ? PropertyResolutionStrategy.GETTERS
							: PropertyResolutionStrategy.SETTERS);
			// Stored before metadata creation, so setProperties still sees the expanded schema if
			// the factory call throws.
			setExpandedSchema(schemaObject);
			return new MappingFormatMetadataFactory().createMetadataFromSchema(schemaObject, classLoader, progresMonitor);
		} finally {
			if (classLoader != null) {
				MuleClassLoaderUtils.dispose(classLoader);
			}
		}	
	}
	
	/**
	 * Protected so a subclass can supply another loader; whatever is returned is disposed by the
	 * caller after each run.
	 */
	protected ClassLoader getClassLoader() throws MalformedURLException {
		return MetadataUtils.createMuleClassLoader(muleProject);
	}

	
	/**
	 * Maps a model to schema nodes recursively, passing each new container as the parent of its
	 * children. Example: a list of pojos whose implementation class is null and class name is
	 * com.x.Order becomes a SchemaCollection whose item is a TypedObjectRef to
	 * TypedObject("com.x.Order").
	 */
	public SchemaObject generateSchemaObject(MetaDataModel model, SchemaObject parent) {
		
    	// Checked on every recursive call, so cancelling stops deep structures between nodes.
    	if (progresMonitor.isCanceled()) {
    		throw new CancellationException();
    	}
		if (model instanceof ListMetaDataModel) {
			ListMetaDataModel listModel = (ListMetaDataModel) model;
			SchemaCollection newValue = new SchemaCollection(parent);
			newValue.setItem(generateSchemaObject(listModel.getElementModel(), newValue));
			return newValue;
		} else if (model instanceof PojoMetaDataModel) {
			PojoMetaDataModel pojoModel = (PojoMetaDataModel) model;
			String className = getClassModel(pojoModel);
			TypedObject valueContainer = new TypedObject(className);
			TypedObjectRef newNode = new TypedObjectRef(parent, valueContainer);
			return newNode;
		} else if (model instanceof SimpleMetaDataModel) {
			String name = getClassModel(model).getName();
			TypedObject valueContainer = new TypedObject(name);
			TypedObjectRef newNode = new TypedObjectRef(parent, valueContainer);
			return newNode;
		} else if (model instanceof DefaultDefinedMapMetaDataModel) {
			DefaultDefinedMapMetaDataModel mapModel = (DefaultDefinedMapMetaDataModel) model;
			SchemaMap newValue = new SchemaMap(parent);
			newValue.setKey(generateSchemaObject(mapModel.getKeyMetaDataModel(), newValue));
			// This map kind takes an argument when asked for its value model; null is passed.
			newValue.setValue(generateSchemaObject(mapModel.getValueMetaDataModel(null), newValue));
			return newValue;
		} else if (model instanceof ParameterizedMapMetaDataModel) {
			ParameterizedMapMetaDataModel mapModel = (ParameterizedMapMetaDataModel) model;
			SchemaMap newValue = new SchemaMap(parent);
			newValue.setKey(generateSchemaObject(mapModel.getKeyMetaDataModel(), newValue));
			newValue.setValue(generateSchemaObject(mapModel.getValueMetaDataModel(), newValue));
			return newValue;
		}
		// Unhandled model kinds yield null, which becomes a null item, key or value in the parent.
		return null;
	}
	
	/**
	 * Prefers the implementation class name and uses the declared class name only when that is
	 * null.
	 */
	protected String getClassModel(PojoMetaDataModel pojoModel) {
		return pojoModel.getImplementationClass() != null ? pojoModel.getImplementationClass() : pojoModel.getClassName();
	}
	
	/**
	 * Loads the model's implementation class by name; the data-type class is computed before the
	 * attempt and passed as the fallback argument.
	 */
	private Class<?> getClassModel(final MetaDataModel model) {
		return SilentRunner.run(new Callable<Class<?>> () {

			@Override
			public Class<?> call() throws Exception {
				return Class.forName(model.getImplementationClass());
			}
		 }, getClassForDataType(model.getDataType()));
	}

	/**
	 * Maps a data type to a boxed Java class: NUMBER and DOUBLE both give Double, ENUM and any
	 * unlisted type give String. The argument must be non-null, since switching on a null enum
	 * throws NullPointerException.
	 */
	private Class<?> getClassForDataType(DataType dataType) {
		switch (dataType) {
			case BOOLEAN: return Boolean.class;
			case NUMBER: return Double.class;
			case DOUBLE: return Double.class;
			case INTEGER: return Integer.class;
			case DECIMAL: return BigDecimal.class;
			case LONG: return Long.class;
			case BYTE: return Byte.class;
			case ENUM: return String.class;
			case DATE: return Date.class;
			case DATE_TIME: return Calendar.class;
			default : return String.class;
		}
	}

	@Override
	public boolean isComplete() {
		// Complete as soon as a definition was supplied; its kind is not checked.
		if (dataSourceDefinition == null) {
			return false;
		}
		return true;
	}

	public SchemaObject getExpandedSchema() {
    	return expandedSchema;
    }

	public void setExpandedSchema(SchemaObject expandedSchema) {
    	this.expandedSchema = expandedSchema;
    }

	@Override
	public void setProperties(IMappingFormatProperties properties) {
		// Expects bean format properties; any other implementation fails this cast with
		// ClassCastException.
		final IBeanFormatProperties beanProperties = (IBeanFormatProperties) properties;
		SilentRunner.run(new Callable<Void> () {

			@Override
			public Void call() throws Exception {
				// Serializes expandedSchema, which is still null unless a generation run reached
				// the expansion step.
				beanProperties.setClassDefinition(SchemaObjectWriter.writeAsString(getExpandedSchema()));
				return null;
			}
		 }, null);
		// Output properties additionally get in-memory caching enabled; input properties are left
		// as they are.
		if (beanProperties instanceof IBeanFormatOutputProperties) {
			((IBeanFormatOutputProperties)beanProperties).setInMemoryCache(true);
		}
    }

}
