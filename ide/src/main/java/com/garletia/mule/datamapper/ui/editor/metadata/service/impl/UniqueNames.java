package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

/**
 * Makes names unique within a record: a name already taken gets the first free number appended
 * ("name", "name1", "name2", ...).
 */
public class UniqueNames {

	/**
	 * Renames in place the names of the list that repeat an earlier one.
	 */
	public static void uniqueNames(List<String> names) {
		Set<String> taken = new HashSet<String>();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			String unique = name;
			// Example: ["a", "a", "a1"] becomes ["a", "a1", "a11"], because "a1" is already taken
			// by the time the third name is checked.
			for (int n = 1; taken.contains(unique); n++) {
				unique = name + n;
			}
			taken.add(unique);
			names.set(i, unique);
		}
	}

	/**
	 * Renames the fields of the record whose names repeat an earlier field's name.
	 */
	public static void makeFieldsNameUnique(GraphMetadata metadata) {
		List<FieldMetadata> fields = metadata.getFields();
		List<String> names = new ArrayList<String>(fields.size());
		for (FieldMetadata field : fields) {
			names.add(field.getName().getValue());
		}
		uniqueNames(names);
		for (int i = 0; i < fields.size(); i++) {
			// Only renamed fields get a new name object, and the field order is unchanged.
			if (!names.get(i).equals(fields.get(i).getName().getValue())) {
				fields.get(i).setName(new ExString(names.get(i)));
			}
		}
	}
}
