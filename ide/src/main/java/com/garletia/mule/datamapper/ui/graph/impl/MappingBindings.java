/*
 * Holds an editable list of source-to-target class bindings for one graph component, kept in the
 * component's "bindings" property as Java properties text. The constructor loads the list at once;
 * callers then change the in-memory list and call save. save does not set the property itself but
 * adds a ChangeCloverPropertyCommand to the given compound command. Because the text passes
 * through Properties, a duplicate source class keeps only one target, and the loaded order follows
 * the Properties entry set rather than the text.
 */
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

public class MappingBindings {

	private static final String BINDINGS_ATTR_NAME = "bindings";
	private List<MappingBinding> bindings;
	private ETLComponent component;

	public MappingBindings(ETLComponent component) {
		this.component = component;
		this.bindings = new ArrayList<MappingBinding>();
		load();
	}

	private void load() {
		Object propertyValue = component.getPropertyValue(BINDINGS_ATTR_NAME);
		// A missing property leaves the list empty.
		if (propertyValue == null) {
			return;
		}

		String bindingsValue = propertyValue != null ? propertyValue.toString() : null;

		Properties bindingsProperties = new Properties();
		try {
			// Each key=value entry in the text becomes one binding, with the key as source class
			// and the value as target class.
			bindingsProperties.load(new StringReader(bindingsValue));
		} catch (IOException e) {
			e.printStackTrace();
		}

		Set<Map.Entry<Object, Object>> entrySet = bindingsProperties.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			bindings.add(new MappingBinding(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
		}
	}

	public List<MappingBinding> getBindings() {
		// Callers get a read-only view and must change the list through addBinding, removeBinding
		// or clear.
		return Collections.unmodifiableList(this.bindings);
	}

	public void clear() {
		this.bindings.clear();
	}

	public void addBinding(MappingBinding binding) {
		this.bindings.add(binding);
	}

	public void removeBinding(MappingBinding binding) {
		this.bindings.remove(binding);
	}

	public void save(CompoundCommand command) {
		Properties properties = new Properties();
		for (MappingBinding bind : this.bindings) {
			// Bindings with the same source class collapse, so the last one in the list wins.
			properties.put(bind.getSourceClass(), bind.getTargetClass());
		}
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			// With a null comment, store still writes a date comment line before the entries. load
			// skips comment lines, so reading the text back yields only the bindings.
			properties.store(writer, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(writer);
		}

		command.add(new ChangeCloverPropertyCommand(component, BINDINGS_ATTR_NAME, writer.toString()));
	}

}
