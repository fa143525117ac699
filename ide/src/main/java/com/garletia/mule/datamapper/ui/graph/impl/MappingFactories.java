package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeCloverPropertyCommand;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Keeps the source-to-target class pairs of mapping factories for one graph component, loaded from
 * the component's "factory" property in Java properties text form. The constructor parses that
 * text into a list. Callers edit the list, and save serializes it and adds a
 * ChangeCloverPropertyCommand for the property to the given compound command. The Properties round
 * trip drops duplicate source classes, keeping one target each, and does not keep entry order.
 */
public class MappingFactories {

	private static final String FACTORY_ATTR_NAME = "factory";
	private List<MappingFactory> factories;
	private ETLComponent component;

	public MappingFactories(ETLComponent component) {
		this.component = component;
		this.factories = new ArrayList<MappingFactory>();
		load();
	}

	private void load() {
		Object propertyValue = component.getPropertyValue(FACTORY_ATTR_NAME);
		// With no property set, the factory list starts empty.
		if (propertyValue == null) {
			return;
		}

		String bindingsValue = propertyValue != null ? propertyValue.toString() : null;

		Properties bindingsProperties = new Properties();
		try {
			// Each key=value line of the stored text becomes one factory pair, key as source class
			// and value as target class.
			bindingsProperties.load(new StringReader(bindingsValue));
		} catch (IOException e) {
			e.printStackTrace();
		}

		Set<Map.Entry<Object, Object>> entrySet = bindingsProperties.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			factories.add(new MappingFactory(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
		}
	}

	public List<MappingFactory> getFactories() {
		// The list is returned as an unmodifiable view, so changes go only through addFactory,
		// removeFactory or clear.
		return Collections.unmodifiableList(this.factories);
	}

	public void clear() {
		this.factories.clear();
	}

	public void addFactory(MappingFactory factory) {
		this.factories.add(factory);
	}

	public void removeFactory(MappingFactory factory) {
		this.factories.remove(factory);
	}

	public void save(CompoundCommand command) {
		Properties properties = new Properties();
		for (MappingFactory bind : this.factories) {
			// Two factories with the same source class become one entry, and the later target
			// replaces the earlier one.
			properties.put(bind.getSourceClass(), bind.getTargetClass());
		}
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			properties.store(writer, null);
			// Here the command is added inside the try block, right after store has written the
			// text, which includes a date comment line that load later skips.
			command.add(new ChangeCloverPropertyCommand(component, FACTORY_ATTR_NAME, writer.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(writer);
		}

	}

}
