/*
 * Wraps a graph LookupTable together with the GraphMetadata that describes its records, exposing
 * its fields, keys, name, lookup type and charset through the lookup-table interfaces. The fields
 * are the child fields of the metadata's first top-level record. The keys live on the lookup table
 * as one property string of field names joined by KEY_SEPARATOR. Each field adaptor is built with
 * this object as its third argument, so field-level name, key and type changes come back through
 * the public notify methods. Table-level changes go out through the protected ones. Equality and
 * hashing depend only on the wrapped lookup table.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.SimpleLookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.properties.IEncodingModel;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;
import com.garletia.mule.datamapper.ui.graph.LookupType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LookupTableAdaptor implements ISimpleLookupTable, ILookupFieldChangedDispatcher, ILookupTableAdaptor{
	
	
	/**
	 * Property that holds the charset name; getEncoding falls back to UTF-8 when it is missing or
	 * empty.
	 */
	private static final String CHARSET_PROPERTY_NAME = "charset";
	/**
	 * Joins key field names in the key property, so keys "id" and "code" are stored as "id;code";
	 * LookupTableFactoryImpl uses the same separator when it creates tables.
	 */
	public static final String KEY_SEPARATOR = ";";
	private GraphMetadata metadata;
	private LookupTable lookupTable;
	/**
	 * Property whose value must be the name of a LookupType constant, because getType passes it to
	 * valueOf.
	 */
	public static String LOOKUP_TYPE = "lookupType";
	/**
	 * Listeners are called in registration order by every notify method.
	 */
	private List<ILookupTableChangeListener> listeners;

	public LookupTableAdaptor(GraphMetadata metadata, LookupTable lookupTable){
		setMetadata(metadata);
		setLookupTable(lookupTable);
		setListeners(new ArrayList<ILookupTableChangeListener>());
	}

	public GraphMetadata getMetadata() {
		return metadata;
	}

	/**
	 * For each stored key id, in stored order, this scans the record's child fields and wraps
	 * every field whose name matches, so ids with no matching field are skipped. The returned list
	 * cannot be modified.
	 */
	public List<ILookupField> getKeys() {
		Object keyPropertyValue = getLookupTable().getPropertyValue(SimpleLookupTable.KEY_PROPERTY);
		List<ILookupField> result;
		if(keyPropertyValue != null){
			result = new ArrayList<>();
			for (String keyId : keyPropertyValue.toString().split(KEY_SEPARATOR)){
				List<FieldMetadata> fields = ((FieldMetadata) getMetadata().getFields().get(0)).getChildFields();
				for (FieldMetadata field : fields) {
					if(field.getName().toString().equals(keyId)){
						result.add(new LookupFieldAdaptor(getLookupTable(), field, this));
					}
				}
			}
		}
		else{
			// A table with no key property has no keys.
			result = Collections.emptyList();
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * The old name is read before anything changes so listeners receive it; both the metadata name
	 * and the table's name property are updated so they stay in step.
	 */
	public void setName(String name) {
		String oldName = getName();
		getMetadata().setName(name);
		getLookupTable().setPropertyValue(AbstractLookupTable.NAME_PROPERTY, new ExString(name));
		notifyNameChanged(oldName);
	}

	public String getName() {
		// Throws NullPointerException when the table has no name property, since toString is
		// called on the value directly.
		return getLookupTable().getPropertyValue(AbstractLookupTable.NAME_PROPERTY).toString();
	}

	public String getId() {
		return getLookupTable().getId();
	}

	public void setLookupTable(LookupTable lookupTable) {
		this.lookupTable = lookupTable;
	}

	public LookupTable getLookupTable() {
		return lookupTable;
	}

	public void setMetadata(GraphMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Returns a new mutable list of new adaptors, one per child field; editing the list does not
	 * change the metadata.
	 */
	public List<ILookupField> getFields() {
		List<ILookupField> result = new ArrayList<>();
		List<FieldMetadata> fields = ((FieldMetadata) getMetadata().getFields().get(0)).getChildFields();
		for (FieldMetadata fieldMetadata : fields) {
			result.add(new LookupFieldAdaptor(getLookupTable(), fieldMetadata, this));
		}
		return result;
	}

	/**
	 * Only LookupFieldAdaptor instances are accepted; any other ILookupField fails the cast with
	 * ClassCastException.
	 */
	public void addField(ILookupField field) {
		LookupFieldAdaptor fieldImpl = (LookupFieldAdaptor) field;
		FieldMetadata newField = fieldImpl.getField();
		FieldMetadata toplevelRecord = (FieldMetadata) getMetadata().getFields().get(0);
		toplevelRecord.getChildFields().add(newField);
		// setAsKey is called only after the field has been appended to the record.
		if(fieldImpl.isKey()){
			fieldImpl.setAsKey();
		}
		notifyFieldAdded(field);
	}

	/**
	 * The name is passed through TreeMetadataUtils.createFieldName against this metadata, and the
	 * field is typed String. Listeners are not notified here; only addField appends to the child
	 * list and announces the field.
	 */
	public ILookupField createField(String name) {
		FieldMetadata toplevelRecord = (FieldMetadata) getMetadata().getFields().get(0);
		FieldMetadata newField = new FieldMetadata(getMetadata(), toplevelRecord);
		newField.setName(new ExString(TreeMetadataUtils.createFieldName(name, getMetadata())));
		SimpleMetadataFieldType.String.setTypeToField(newField);
		return new LookupFieldAdaptor(getLookupTable(), newField, this);
	}

	/**
	 * The field is removed from the metadata, then its key entry, and only then are listeners
	 * told.
	 */
	public void removeField(ILookupField field) {
		LookupFieldAdaptor fieldImpl = (LookupFieldAdaptor) field;
		TreeMetadataUtils.removeField(metadata, fieldImpl.getField());
		fieldImpl.removeKey();
		notifyFieldRemoved(field);
	}

	public void addChangeListener(ILookupTableChangeListener listener) {
		getListeners().add(listener);
	}

	public void removeChangeListener(ILookupTableChangeListener listener) {
		getListeners().remove(listener);
	}

	/**
	 * The public notify methods serve the field-changed dispatcher role for field adaptors.
	 */
	public void notifyNameChanged(ILookupField field, String oldName) {
		for (ILookupTableChangeListener listener : listeners) {
			listener.onFieldNameChanged(this, field, oldName);
		}
	}

	public void notifyKeyChanged(ILookupField field, Boolean oldValue) {
		for (ILookupTableChangeListener listener : listeners) {
			listener.onFieldKeyChanged(this, field, oldValue);
		}
	}

	public void notifyTypeChanged(ILookupField field, IMetadataType oldType) {
		for (ILookupTableChangeListener listener : listeners) {
			listener.onFieldTypeChanged(this, field, oldType);
		}
	}

	protected void notifyFieldAdded(ILookupField field) {
		for (ILookupTableChangeListener listener : listeners) {
			listener.onFieldAdded(this, field);
		}
	}

	protected void notifyFieldRemoved(ILookupField field) {
		for (ILookupTableChangeListener listener : listeners) {
			listener.onFieldRemoved(this, field);
		}
	}

	protected void notifyNameChanged(String oldName) {
		for ( ILookupTableChangeListener listener : listeners) {
			listener.onNameChanged(this, oldName);
		}
	}

	/**
	 * Replacing the list drops every listener registered on the previous one.
	 */
	public void setListeners(List<ILookupTableChangeListener> listeners) {
		this.listeners = listeners;
	}

	public List<ILookupTableChangeListener> getListeners() {
		return listeners;
	}

	public LookupType getType() {
		// valueOf throws IllegalArgumentException when the stored value names no LookupType.
		return LookupType.valueOf(lookupTable.getPropertyValue(LOOKUP_TYPE).toString());
	}

	/**
	 * Joins the ids in the given order, for example ["a","b"] gives "a;b", and an empty list
	 * stores an empty string. The ids are not checked against existing fields.
	 */
	public void setKeysIds(List<String> ids) {
		String keyValue = "";
		for (String id : ids) {
			if(keyValue.isEmpty()){
				keyValue = id;
			}
			else{
				keyValue = keyValue + KEY_SEPARATOR + id;
			}
		}
		getLookupTable().setPropertyValue(SimpleLookupTable.KEY_PROPERTY, new ExString(keyValue));
	}

	/**
	 * The non-null result comes from Arrays.asList, so it is fixed-size: callers may set elements
	 * but not add or remove them.
	 */
	public List<String> getKeysIds() {
		Object keyPropertyValue = getLookupTable().getPropertyValue(SimpleLookupTable.KEY_PROPERTY);
		List<String> result;
		if(keyPropertyValue == null){
			result = Collections.emptyList();
		}
		else{
			String[] keys = keyPropertyValue.toString().split(KEY_SEPARATOR);
			result = Arrays.asList(keys);
		}
		return result;
	}
	
	/**
	 * Hashes only lookupTable, matching equals, so two adaptors around the same table are equal
	 * whatever their metadata or listeners.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lookupTable == null) ? 0 : lookupTable.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof LookupTableAdaptor))
			return false;
		LookupTableAdaptor other = (LookupTableAdaptor) obj;
		if (lookupTable == null) {
			if (other.lookupTable != null)
				return false;
		} else if (!lookupTable.equals(other.lookupTable))
			return false;
		return true;
	}

	/**
	 * Clears the field list in place without notifying listeners and without touching the key
	 * property.
	 */
	public void removeAllFields() {
		TreeMetadataUtils.getFields(getMetadata()).clear();
	}

	public IEncodingModel getEncoding() {
		// Charset.forName throws for an unsupported or malformed stored name rather than falling
		// back.
		Charset defaultCharset = Charset.forName("UTF-8");
		Object propertyValue = getLookupTable().getPropertyValue(CHARSET_PROPERTY_NAME);
		if(propertyValue != null && !propertyValue.toString().isEmpty()){
			defaultCharset = Charset.forName(propertyValue.toString());
		}
		return new Encoding(defaultCharset);
	}

	public void setEncoding(IEncodingModel encodingComponent) {
		// Charset.name() stores the charset's canonical name, which getEncoding can read back.
		getLookupTable().setPropertyValue(CHARSET_PROPERTY_NAME, new ExString(encodingComponent.getEncoding().name()));
	}
}
