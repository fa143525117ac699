/*
 * Wraps one flow-diagram pattern node and reads and writes the properties that set up a data
 * mapper component on it: the config reference, the input and target expressions, the node name
 * and a nested list of input arguments. Writes go through getPropertyCollection, which creates the
 * node's collection when it is missing, while the private getProperty(String) returns null at any
 * missing step. getGraphFile turns the config-ref name into a global element, first in the given
 * configuration and then in each cached project configuration. It then looks up that element's
 * transformationGraphPath inside the project's data mappings folder. Input arguments are child
 * collections, each holding a "key" and a "value" property, under one child collection whose name
 * contains "input-arguments".
 */
package com.garletia.mule.messageflow.decorator;

import com.garletia.mule.datamapper.ui.graph.IInputArgumentHandler;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.messageflow.editpart.PatternEditPart;
import org.mule.tooling.model.messageflow.GlobalElement;
import org.mule.tooling.model.messageflow.MessageFlowEntity;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.model.messageflow.PatternNode;
import org.mule.tooling.model.messageflow.Property;
import org.mule.tooling.model.messageflow.PropertyCollection;
import org.mule.tooling.model.messageflow.decorator.PatternDecorator;
import org.mule.tooling.ui.modules.core.metadata.resolver.script.ScriptUtils;

/**
 * Serves both the read side (getArguments) and the write side (addArgument, removeArgument) of
 * input arguments over the same property tree of the wrapped node.
 */
public class DataMapperComponentDecorator implements IInputArgumentsAccessor, IInputArgumentHandler {

	/**
	 * isDataMapperComponent compares the node type against this exact string, so any other type is
	 * not treated as a data mapper node.
	 */
	private static final String DATA_MAPPER_URI = "http://www.garletia.org/schema/mule/ee/data-mapper/data-mapper-connector";

	/**
	 * Every property read and write reaches the node through this decorator's entity, which is
	 * cast to PatternNode.
	 */
	private PatternDecorator patternDecorator;
	/**
	 * Read only by setTarget, to compare the server runtime version.
	 */
	private IMuleProject muleproject;

	public DataMapperComponentDecorator(PatternDecorator muleComponent, IMuleProject muleproject) {
		this.muleproject = muleproject;
		setPatternDecorator(muleComponent);

	}

	public String getConfigName() {
		return getProperty("config-ref");
	}

	/**
	 * SetConfigCommand calls this for both execute and undo, so it is the single path in this
	 * document that writes config-ref.
	 */
	public void setConfigName(String configName) {
		Property configRefProperty = new Property();
		configRefProperty.setName("config-ref");
		configRefProperty.setValue(configName);
		PropertyCollection properties = getPropertyCollection();
		properties.addProperty(configRefProperty);
		// The mode attribute is added on every call, together with config-ref.
		properties.addProperty(new Property(
				"org.mule.tooling.ui.modules.core.widgets.meta.ModeAttribute",
				"http://www.garletia.org/schema/mule/ee/data-mapper/transform"));
	}

	/**
	 * Attaches a new empty collection when the node has none, so later addProperty calls land on
	 * the node and not on a throwaway object; the decorator and its entity must be non-null here.
	 */
	protected PropertyCollection getPropertyCollection() {
		PropertyCollection properties = ((PatternNode) getPatternDecorator().getEntity()).getProperties();
		
		if (properties == null) {
			properties = new PropertyCollection();
			((PatternNode) getPatternDecorator().getEntity()).setProperties(properties);
		}
		return properties;
	}

	public void setInput(String expression) {
		// The expression is converted with ScriptUtils.toScript before it is stored;
		// DefaultDataSenseService reads it back as input-ref and uses "payload" when it is empty.
		Property input = new Property("input-ref", ScriptUtils.toScript(expression));
		PropertyCollection properties = getPropertyCollection();
		properties.addProperty(input);
	}

	public void setTarget(String expression) {
		// The target attribute is only written for runtime 3.5 and later
		int compareVersionTo = muleproject.getServerDefinition().compareVersionTo("3.5");
		// On an older server the call does nothing at all, so the node keeps whatever target it
		// already had.
		if (compareVersionTo >= 0) { 
			Property target = new Property("target", ScriptUtils.toScript(expression));
			PropertyCollection properties = getPropertyCollection();
			properties.addProperty(target);
		}
	}

	/**
	 * Writes the entity's name field directly, while getName reads the "name" entry of the
	 * property collection.
	 */
	public void setName(String name) {
		((PatternNode) patternDecorator.getEntity()).setName(name);
	}

	/**
	 * Returns null when there is no config-ref, when no configuration has a matching global
	 * element with a graph path, or when the file is not in the mappings folder.
	 */
	public IFile getGraphFile(MuleConfiguration muleConfiguration, IMuleApplicationProject project) {
		String configName = getConfigName();
		if (configName != null) {
			String fileName = getMappingGraphName(muleConfiguration, configName);
			if (fileName == null) {
				List<MuleConfiguration> configurations = project.getConfigurationsCache().getConfigurations();
				// The given configuration is searched first; after that, the loop stops at the
				// first cached configuration that yields a name, so the order of the cache decides
				// which one wins when names repeat.
				for (int i = 0; i < configurations.size() && fileName == null; i++) {
					MuleConfiguration configuration = configurations.get(i);
					fileName = getMappingGraphName(configuration, configName);
				}
				
				if (fileName == null) {
					return null;
				}
			}
			
			IFolder mappingFolder = project.getDataMappingsFolder();
			// The stored path is resolved relative to the data mappings folder, not to the project
			// root.
			IFile file = mappingFolder.getFile(fileName);
			if (file.exists()) {
				return file;
			}
		}

		return null;
	}

	private String getMappingGraphName(MuleConfiguration muleConfiguration, String configName) {
		for (MessageFlowEntity entry : muleConfiguration.getGlobalEntries()) {
			// Class equality rather than instanceof, so only exact GlobalElement instances are
			// checked and subclasses are skipped.
			if (GlobalElement.class.equals(entry.getClass())) {
				GlobalElement globalElement = (GlobalElement) entry;
				// The first element whose name matches wins, even if it has no
				// transformationGraphPath, in which case null is returned.
				if (configName.equals(getProperty(globalElement, "name"))) {
					return getProperty(globalElement, "transformationGraphPath");
				}
			}
		}
		return null;
	}

	/**
	 * Linear scan that returns the first property with the name; the element's property collection
	 * must be non-null.
	 */
	private static String getProperty(GlobalElement globalElement, String name) {
		for (Property prop : globalElement.getProperties().getProperties()) {
			if (name.equals(prop.getName())) {
				return prop.getValue();
			}
		}

		return null;
	}

	public String getName() {
		return getProperty("name");
	}

	@Override
	public List<InputArgument> getArguments() {
		List<InputArgument> result = new ArrayList<InputArgument>();
		
		PropertyCollection argumentsPropertyCollection = getArgumentsPropertyCollection();
		if (argumentsPropertyCollection != null) {
			List<PropertyCollection> arguments = argumentsPropertyCollection.getPropertyCollections();
			for (PropertyCollection argument : arguments) {
				List<Property> argProps = argument.getProperties();
				String name = "";
				String value = "";
				for (Property argProp : argProps) {
					if (argProp.getName().equals("key")) {
						name = argProp.getValue();
					} else if (argProp.getName().equals("value")) {
						value = argProp.getValue();
					}
				}
				result.add(new InputArgument(name, value));
			}
		}
		
		return result;
	}

	/**
	 * Creates the container and attaches it to the node on first use; each call appends a new
	 * entry without checking names, so the same key can be stored twice.
	 */
	@Override
	public void addArgument(InputArgument argument) {
		PropertyCollection argumentsPropertyCollection = getArgumentsPropertyCollection();
		if (argumentsPropertyCollection == null) {
			argumentsPropertyCollection = createArgumentsPropertyCollection();
			getPropertyCollection().getPropertyCollections().add(argumentsPropertyCollection);
		}
		PropertyCollection argumentPropertyCollection = createArgumentPropertyCollection();
		Property nameProperty = new Property();
		nameProperty.setName("key");
		nameProperty.setValue(argument.getName());
		argumentPropertyCollection.getProperties().add(nameProperty);
		Property valueProperty = new Property();
		valueProperty.setName("value");
		valueProperty.setValue(argument.getExpression());
		argumentPropertyCollection.getProperties().add(valueProperty);
		argumentsPropertyCollection.getPropertyCollections().add(argumentPropertyCollection);
	}

	/**
	 * Matches on name only and ignores the expression; it removes the first entry whose key
	 * matches and returns straight away, so iteration never resumes over the changed list.
	 */
	@Override
	public boolean removeArgument(InputArgument inputArgument) {
		PropertyCollection argumentsPropertyCollection = getArgumentsPropertyCollection();
		if (argumentsPropertyCollection == null) {
			return false;
		}
		List<PropertyCollection> arguments = argumentsPropertyCollection.getPropertyCollections();
		for (PropertyCollection argument : arguments) {
			List<Property> argProps = argument.getProperties();
			for (Property argProp : argProps) {
				if (argProp.getName().equals("key")) {
					if (inputArgument.getName().equals(argProp.getValue())) {
						arguments.remove(argument);
						return true;
					}
				}
			}
		}
		return false;
	}

	private PropertyCollection createArgumentsPropertyCollection() {
		PropertyCollection result = new PropertyCollection();
		// The name carries "input-arguments", which is the substring
		// getArgumentsPropertyCollection searches for.
		result.setName(createArgumentsId(result));
		return result;
	}
	
	private PropertyCollection createArgumentPropertyCollection() {
		PropertyCollection result = new PropertyCollection();
		result.setName(createArgumentId(result));
		return result;
	}

	/**
	 * With an identity hash of 12345 this gives "...input-argument;12345"; the singular
	 * "input-argument;" does not contain "input-arguments", so an entry name never matches the
	 * container search.
	 */
	private String createArgumentId(PropertyCollection collection) {
		return new StringBuilder("@http://www.garletia.org/schema/mule/ee/data-mapper/input-argument;").append(
				System.identityHashCode(collection)).toString();
	}
	
	private String createArgumentsId(PropertyCollection collection) {
		return new StringBuilder("@http://www.garletia.org/schema/mule/ee/data-mapper/input-arguments;").append(
				System.identityHashCode(collection)).toString();
	}

	/**
	 * Scans only the node's top-level child collections and returns the first match, or null when
	 * arguments were never added.
	 */
	private PropertyCollection getArgumentsPropertyCollection() {
		List<PropertyCollection> propertyCollections = getPropertyCollection().getPropertyCollections();
		for (PropertyCollection propertyCollection : propertyCollections) {
			if (propertyCollection.getName().contains("input-arguments")) {
				return propertyCollection;
			}
		}
		return null;
	}

	private String getProperty(String name) {
		PatternDecorator decorator = getPatternDecorator();
		if (decorator == null) {
			return null;
		}
		PatternNode entity = (PatternNode)decorator.getEntity();
		if (entity == null) {
			return null;
		}
		PropertyCollection properties = entity.getProperties();
		if (properties == null) {
			return null;
		}
		Property result = properties.getProperty(name);
		return result != null ? result.getValue() : null;
	}

	public void setPatternDecorator(PatternDecorator patternDecorator) {
		this.patternDecorator = patternDecorator;
	}

	public PatternDecorator getPatternDecorator() {
		return patternDecorator;
	}

	/**
	 * The entity is cast to PatternNode, so an edit part holding another entity type throws
	 * ClassCastException rather than returning false.
	 */
	public static boolean isDataMapperComponent(PatternEditPart editPart) {
		PatternEditPart patternEditPart = editPart;
		if (DATA_MAPPER_URI.equals(((PatternNode) patternEditPart.getEntity()).getType())) {
			return true;
		}
		return false;
	}
}
