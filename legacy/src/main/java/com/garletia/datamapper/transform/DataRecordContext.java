/*
 * Presents a DataRecord as a string-keyed map for Mule expression evaluation, with field names as
 * the keys. Reads go through getDataFieldValue, which turns record field values into plain Java
 * values. Writes go through setDataFieldValue, which converts incoming values to each field's
 * internal type using the shared ScalarValueConversion instance. Entries cannot be removed and the
 * map cannot be cleared, and the key set is read from the record's metadata on each call.
 */
package com.garletia.datamapper.transform;

import com.garletia.datamapper.transform.converter.ScalarValueConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DecimalDataField;
import org.aldetec.data.ListDataField;
import org.aldetec.data.StringDataField;
import org.mule.el.context.AbstractMapContext;

public class DataRecordContext extends AbstractMapContext<String, Object> {

    private DataRecord dataRecord;
    private ScalarValueConversion conversion;

    public DataRecordContext(DataRecord dataRecord) {
        this.conversion = ScalarValueConversion.theInstance();
        this.dataRecord = dataRecord;
    }

    @Override
    public boolean containsKey(Object key) {
        // Any key is turned into a string first, so a null key is looked up as the field name
        // "null".
        return dataRecord.hasField(String.valueOf(key));
    }

    @Override
    public Object get(final Object key) {
        // An unknown field name throws instead of returning null, so a null result comes from a
        // field's value and not from a missing key.
        DataField field = dataRecord.getField(String.valueOf(key));
        if (field != null) {
            return getDataFieldValue(field);
        }
        throw new IllegalArgumentException("Field '" + String.valueOf(key) + "' is not declared at  " + dataRecord.getMetadata().getName());

    }

    private Object getDataFieldValue(DataField field) {

        // A null field yields null before any type check, so null list elements also come back as
        // null.
        if (field.isNull()) {
            return null;
        }
        if (field instanceof StringDataField) {//We are converting Clover Strings into standard Strings to avoid dealing with the CloverString class in custom Java code
            return field.getValue().toString();
        } else if (field instanceof DecimalDataField) {
            return ((DecimalDataField) field).getBigDecimal();
        } else if (field instanceof ListDataField) {
            // A list field becomes a new ArrayList, and each element is converted by recursion;
            // e.g. a list field with two string elements reads back as an ArrayList of two
            // java.lang.String values.
            ListDataField cloverList = (ListDataField) field;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < cloverList.getSize(); i++) {
                list.add(getDataFieldValue(cloverList.getField(i)));
            }
            return list;
        } else {
            return field.getValue();
        }
    }

    @Override
    public Object put(final String key, final Object value) {
        // Unlike Map.put, this returns the value just stored and not the previous one, and an
        // unknown key throws.
        DataField field = dataRecord.getField(key);
        if (field != null) {
            setDataFieldValue(field, value);
            return value;
        }
        throw new IllegalArgumentException("Field '" + String.valueOf(key) + "' is not declared at  " + dataRecord.getMetadata().getName());
    }

    private void setDataFieldValue(DataField field, Object value) {
        // A null value marks the field null whatever its type, so no conversion is tried.
        if (value == null) {
            field.setNull(true);
        } else if (field instanceof StringDataField) {
            // String fields take the value's toString, so an object of any type is accepted here.
            field.setValue(value.toString());
        } else if (field instanceof ListDataField) {

            ListDataField cloverList = (ListDataField) field;
            // The element type is the field type's internal value class, or that class's component
            // type when it is an array; convertList then converts each incoming element, and it
            // accepts a list, an array or a single value.
            Class<?> listType = field.getMetadata().getDataType().getInternalValueClass();
            if (listType.isArray()) {
                listType = listType.getComponentType();
            }
            cloverList.setValue(conversion.convertList(value, listType));
        } else {

            Class<?> desiredType = field.getMetadata().getDataType().getInternalValueClass();            
            
            // Only an exact class match skips conversion; a subclass of the internal type still
            // goes through ScalarValueConversion, which hands back an assignable value unchanged.
            if(desiredType == value.getClass()) {
                field.setValue(value); // <- ensures that populating a CloverString generates a CloverString too               
            }
            else {
                field.setValue(conversion.convert(value, desiredType));
            }
        }
    }

    @Override
    public Object remove(final Object key) {
        throw new UnsupportedOperationException("Can not remove from a data record");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Can not clear a data record");
    }

    @Override
    public Set<String> keySet() {
        // Builds a new set from the metadata field names, so changing the returned set does not
        // affect the record.
        return new HashSet<String>(Arrays.asList(dataRecord.getMetadata().getFieldNamesArray()));
    }
}
