package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.SimpleLookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;

/**
 * A wrapper for a {@link FieldMetadata} and a {@link LookupTable} to adapt them
 * to an {@link ILookupField}. The wrapper acts as a decorator, therefore it
 * overrides all the {@link ILookupField} methods to use the
 * {@link FieldMetadata} for getting the information about the field. Extra
 * functionality is added by modifying the {@link LookupTable} that contains
 * this {@link FieldMetadata}
 */
public class LookupFieldAdaptor implements ILookupField {

	private LookupTable lookup;
	private FieldMetadata field;
	private boolean isKey;
	private final ILookupFieldChangedDispatcher dispatcher;

	/**
	 * Creates the wrapper instance on the {@link LookupTable} and the
	 * {@link FieldMetadata}, using a {@link ILookupFieldChangedDispatcher} to
	 * dispatch the changes occurred to that may modify the {@link LookupTable}.
	 * 
	 * @param lookup
	 *            {@link LookupTable} we are adapting, should contain the
	 *            {@link FieldMetadata}.
	 * @param field
	 *            {@link FieldMetadata} associated with the {@link LookupTable}.
	 * @param dispatcher
	 *            Dispatcher to notify of changes to subscribers.
	 */
	public LookupFieldAdaptor(LookupTable lookup, FieldMetadata field,
			ILookupFieldChangedDispatcher dispatcher) {
		// The dispatcher is set before the fields so notifications work, and lookup and field must
		// be set before checkIsKey reads them.
		this.dispatcher = dispatcher;
		setLookup(lookup);
		setField(field);
		// The key flag is cached at construction; later changes to the key property made elsewhere
		// are not reflected in isKey.
		isKey = checkIsKey();
	}

	@Override
	public String getName() {
		return getField().getName().toString();
	}

	@Override
	public void setName(String newName) {
		String oldName = getName();
		// Key references are renamed before the field name changes, because getName still returns
		// the old name here.
		updateKeyReference(oldName, newName);
		getField().setPropertyValue("name", new ExString(newName));
		if (dispatcher != null) {
			dispatcher.notifyNameChanged(this, oldName);
		}
	}

	/**
	 * Utility method that replaces old key values that used the field
	 * previously named "oldName" to the "newName", only if "oldName" was used
	 * as a key.
	 * 
	 * @param oldName
	 *            name used to search for key referencing this field, if null it
	 *            has no effects.
	 * @param newName
	 *            name to use instead of the "oldName".
	 */
	public void updateKeyReference(String oldName, String newName) {
		if (oldName == null) {
			return;
		}
		Object keyPropertyValue = getLookup().getPropertyValue(
				SimpleLookupTable.KEY_PROPERTY);
		if (keyPropertyValue != null) {
			String keysString = keyPropertyValue.toString();
			String newKeysString = null;
			// Keys are a ";" separated list; e.g. "a; b" renaming "b" to "c" gives "a;c", since a
			// matching key is replaced untrimmed while others keep their spacing.
			for (String key : keysString.split(";")) {
				String keyValue = key;
				if (key.trim().equals(oldName)) {
					keyValue = newName;
				}
				// Null marks the first kept key so no leading separator is written.
				if (newKeysString == null) {
					newKeysString = keyValue;
				} else {
					newKeysString += ";" + keyValue;
				}
			}
			updateLookupKey(newKeysString);
		}
	}

	@Override
	public boolean isKey() {
		return isKey;
	}

	public boolean checkIsKey() {
		Object keyPropertyValue = getLookup().getPropertyValue(
				SimpleLookupTable.KEY_PROPERTY);
		if (keyPropertyValue == null) {
			return false;
		}
		String keysString = keyPropertyValue.toString();
		for (String key : keysString.split(";")) {
			// Comparison is exact with no trimming, unlike updateKeyReference, so " b" does not
			// match "b".
			if (key.equals(getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setKey(boolean key) {
		Boolean oldValue = isKey();
		if (key) {
			setAsKey();
		} else {
			removeKey();
		}
		// The cached flag follows the requested value even if setAsKey returned early.
		isKey = key;
		if (dispatcher != null) {
			dispatcher.notifyKeyChanged(this, oldValue);
		}
	}

	public void removeKey() {
		Object keyPropertyValue = getLookup().getPropertyValue(
				SimpleLookupTable.KEY_PROPERTY);
		if (keyPropertyValue != null) {
			String newKeyValue = "";
			String keysString = keyPropertyValue.toString();
			for (String key : keysString.split(";")) {
				// Every key exactly equal to the name is dropped, including duplicates; e.g.
				// "a;b;a" removing "a" leaves "b".
				if (!key.equals(getName())) {
					// An empty result string marks the first kept key, so an empty key segment
					// would be merged away.
					if (newKeyValue.isEmpty()) {
						newKeyValue = key;
					} else {
						newKeyValue += ";" + key;
					}
				}
			}
			updateLookupKey(newKeyValue);
		}
	}

	private void updateLookupKey(String newKeyValue) {
		getLookup().setPropertyValue(SimpleLookupTable.KEY_PROPERTY,
				new ExString(newKeyValue));
	}

	public void setAsKey() {
		// Already a key, so nothing is appended and no duplicate is created.
		if (checkIsKey()) {
			return;
		}
		Object keyPropertyValue = getLookup().getPropertyValue(
				SimpleLookupTable.KEY_PROPERTY);
		String newKeyValue = "";
		if (keyPropertyValue == null) {
			newKeyValue = getName();
		} else {
			String keysString = keyPropertyValue.toString();
			// A blank key list is replaced rather than appended to, avoiding a leading ";".
			if (keysString.trim().isEmpty()) {
				newKeyValue = getName();
			} else {
				newKeyValue = keysString + ";" + getName();
			}
		}
		updateLookupKey(newKeyValue);
	}

	/**
	 * Get the metadata type of the associated {@link FieldMetadata}.
	 * 
	 * @return Metadata type associated with the field.
	 */
	@Override
	public IMetadataType getType() {
		return MetadataFieldTypeFactory.createMetadataFieldType(getField());
	}

	/**
	 * Sets the {@link IMetadataType} by writing its type data directly to the
	 * {@link FieldMetadata} associated with the {@link LookupTable} instance.
	 * 
	 * @param type
	 *            Metadata type to be assigned to the field.
	 */
	@Override
	public void setType(IMetadataType type) {
		// The old type is read before writing so listeners receive the previous value.
		IMetadataType oldValue = getType();
		type.setTypeToField(getField());
		if (dispatcher != null) {
			dispatcher.notifyTypeChanged(this, oldValue);
		}
	}

	/**
	 * Setter for the {@link LookupTable} instance.
	 * 
	 * @param lookup
	 *            {@link LookupTable} that this adapter is wrapping around.
	 */
	public void setLookup(LookupTable lookup) {
		this.lookup = lookup;
	}

	/**
	 * Getter for the {@link LookupTable} instance.
	 * 
	 * @return {@link LookupTable} that this adapter is wrapping around.
	 */
	public LookupTable getLookup() {
		return lookup;
	}

	/**
	 * Setter for the {@link FieldMetadata} instance.
	 * 
	 * @param field
	 *            {@link FieldMetadata} associated with the {@link LookupTable}.
	 */
	public void setField(FieldMetadata field) {
		this.field = field;
	}

	/**
	 * Getter for the {@link FieldMetadata} instance.
	 * 
	 * @return {@link FieldMetadata} associated with the {@link LookupTable}.
	 */
	public FieldMetadata getField() {
		return field;
	}

	@Override
	public String toString() {
		return getName();
	}
}
