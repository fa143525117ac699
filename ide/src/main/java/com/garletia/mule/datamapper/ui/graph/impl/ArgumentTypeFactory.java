/*
 * Produces argument types for graph dictionary entries through one shared default instance.
 * getAllTypes lists the fixed simple types plus an object type, and createTypeFromDicEntry maps an
 * entry's type id to one of them.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.GraphDictEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ArgumentTypeFactory {

	private static ArgumentTypeFactory defaultInstance = new ArgumentTypeFactory();


	public static ArgumentTypeFactory getDefault() {
		return defaultInstance;
	}

	public List<IArgumentType> getAllTypes() {
		ArrayList<IArgumentType> arrayList = new ArrayList<IArgumentType>();
		arrayList.addAll(Arrays.asList(SimpleArgumentType.values()));
		arrayList.add(new ObjectArgumentType());
		return arrayList;
	}


	public IArgumentType createTypeFromDicEntry(GraphDictEntry entry) {
		String type = entry.getType();
		Properties value = entry.getValue();
		// The object's Java class name comes from the __javaType key of the entry's properties; an
		// entry without properties passes a null class name.
		return createTypeFromDicEntry(type, value != null ? value.getProperty("__javaType") : null);
	}

	public IArgumentType createTypeFromDicEntry(String type, String javaType) {
		// Only the id "object" yields an ObjectArgumentType; every other id is resolved by
		// SimpleArgumentType.getTypeFromId.
		if(type.equals("object")) {
			return new ObjectArgumentType(javaType);
		} else {
			return SimpleArgumentType.getTypeFromId(type);
		}
	}


}
