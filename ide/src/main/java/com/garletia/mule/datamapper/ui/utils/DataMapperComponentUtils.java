/*
 * Reads and builds the Mule configuration model pieces behind a data mapper: global config
 * elements that hold a transformation graph path, and flow nodes that point to one of them by
 * name. The search methods scan the configuration's global entries in list order and return the
 * first match or null. createDataMapperConfiguration builds an element whose name matches its name
 * property, so searchDataMapperConfigurationFromName and setDataMapperConfiguration can link a
 * node to it afterwards.
 */
package com.garletia.mule.datamapper.ui.utils;

import java.util.List;

import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.model.messageflow.GlobalElement;
import org.mule.tooling.model.messageflow.MessageFlowEntity;
import org.mule.tooling.model.messageflow.MessageFlowNode;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.model.messageflow.PatternNode;
import org.mule.tooling.model.messageflow.Property;
import org.mule.tooling.model.messageflow.PropertyCollection;
import org.mule.tooling.model.messageflow.util.MessageFlowFactory;
import org.mule.tooling.model.messageflow.util.PropertiesUtils;
import org.mule.tooling.model.module.GlobalDefinition;

public class DataMapperComponentUtils {
	
	/**
	 * Property key holding the graph file path; the readers below match it ignoring case.
	 */
	private static final String TRANSFORMATION_GRAPH_PATH = "transformationGraphPath";
	private static final String GLOBAL_CONFIG_ID = "http://www.garletia.org/schema/mule/ee/data-mapper/config";

    public static final String TRANFORM_OPERATION = "http://www.garletia.org/schema/mule/ee/data-mapper/transform";
	
	public static GlobalElement searchDataMapperConfigurationFromFileName(
			MuleConfiguration muleConfiguration, String fileName) 
	{
		if(fileName == null) return null;
		List<MessageFlowEntity> globalEntries = muleConfiguration.getGlobalEntries();
		// Every global element is checked, whatever its definition. Property names match
		// case-insensitively while the file name must match exactly: for a path "mappings/a.grf",
		// a property named TransformationGraphPath with that value matches, but the value
		// "Mappings/a.grf" does not.
		for(MessageFlowEntity element : globalEntries) {
			if(element instanceof GlobalElement) {
				GlobalElement gElement = (GlobalElement)element;
				PropertyCollection properties = gElement.getProperties();
				List<Property> gElementProps = properties.getProperties();
				for(Property elementProperty : gElementProps) {
					if(TRANSFORMATION_GRAPH_PATH.equalsIgnoreCase(elementProperty.getName())
							&& fileName.equals(elementProperty.getValue())){
						return gElement;
					}
				}
			}
		}
		return null;
	}

    /**
     * Adds a mode-attribute property whose value selects the transform operation on the given
     * node.
     */
    public static void setOperationName(MessageFlowNode nodeToBeTested) {
        Property operationProperty = new Property();
        operationProperty.setName("org.mule.tooling.ui.modules.core.widgets.meta.ModeAttribute");
        operationProperty.setValue(TRANFORM_OPERATION);
        PropertiesUtils.addProperty(nodeToBeTested, operationProperty);
    }
	
	public static GlobalElement searchDataMapperConfigurationFromName(
			MuleConfiguration muleConfiguration, String configName) 
	{
		// A null name returns null at once rather than failing in the equals call below.
		if(configName == null) return null;
		List<MessageFlowEntity> globalEntries = muleConfiguration.getGlobalEntries();
		for(MessageFlowEntity element : globalEntries) {
			if(element instanceof GlobalElement) {
				GlobalElement gElement = (GlobalElement)element;
				PropertyCollection properties = gElement.getProperties();
				List<Property> gElementProps = properties.getProperties();
				for(Property elementProperty : gElementProps) {
					if("name".equalsIgnoreCase(elementProperty.getName())
							&& configName.equals(elementProperty.getValue())){
						return gElement;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the value of the first graph-path property, or null when the element has none.
	 */
	public static String getFileNameFromConfig(
			GlobalElement configElement) {
		PropertyCollection properties = configElement.getProperties();
		List<Property> gElementProps = properties.getProperties();
		for(Property elementProperty : gElementProps) {
			if(TRANSFORMATION_GRAPH_PATH.equalsIgnoreCase(elementProperty.getName())){
				return elementProperty.getValue();
			}
		}
		return null;
	}

	/**
	 * 
	 * @param name El nombre que va a tener la configuracion
	 * @param filePath El nombre del archivo que va a tener el transformation graph
	 * @param description La descripcion de la configuracion
	 * @return La nueva configuracion
	 */
	public static GlobalElement createDataMapperConfiguration(String name,
			String filePath, String description) {
		// The definition is looked up in the module manager by the data mapper config schema id.
		GlobalDefinition definition = MuleCorePlugin.getModuleManager().getGlobal(GLOBAL_CONFIG_ID);
		GlobalElement globalElement = MessageFlowFactory.createGlobalElement(definition);
		Property nameProperty = new Property();
		nameProperty.setName("name");
		nameProperty.setValue(name);
		Property displayNameProperty = new Property();
		displayNameProperty.setName("doc:name");
		displayNameProperty.setValue(name);
		Property displayDescriptionProperty = new Property();
		displayDescriptionProperty.setName("doc:description");
		displayDescriptionProperty.setValue(description);
		Property graphPathProperty = new Property();
		graphPathProperty.setName(TRANSFORMATION_GRAPH_PATH);
		graphPathProperty.setValue(filePath);
		// A new collection replaces whatever the factory set, so the element ends up with exactly
		// these four properties.
		globalElement.setProperties(new PropertyCollection());
		globalElement.getProperties().getProperties().add(graphPathProperty);
		globalElement.getProperties().getProperties().add(displayNameProperty);
		globalElement.getProperties().getProperties().add(displayDescriptionProperty);
		globalElement.getProperties().getProperties().add(nameProperty);
		// The element name equals the name property, which is what setDataMapperConfiguration
		// copies into config-ref.
		globalElement.setName(name);
		return globalElement;
	}

	public static void setDataMapperConfiguration(PatternNode node,
			GlobalElement config) {
		Property property = new Property();
		property.setName("config-ref");
		property.setValue(config.getName());
		// The node's property collection is replaced by a new one that holds only config-ref, so
		// properties set earlier through the node's previous collection are no longer attached.
		PropertyCollection properties = new PropertyCollection();
		node.setProperties(properties);
		properties.getProperties().add(property);
	}

}
