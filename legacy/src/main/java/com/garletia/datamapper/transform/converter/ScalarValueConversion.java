/*
 * Converts single values and lists to a requested Java class, using a table of commons-beanutils
 * and custom converters keyed by target class. convert hands a value back unchanged when it
 * already fits the target, including a wrapper object for a primitive target, and otherwise passes
 * it to doConvert. convertList applies convert to each element of a list, an array or a single
 * value. theInstance creates one shared instance lazily, and the constructor fills the converter
 * table once through init.
 */
package com.garletia.datamapper.transform.converter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;
import org.apache.commons.beanutils.converters.StringConverter;
import org.apache.commons.beanutils.converters.URLConverter;
import org.aldetec.data.primitive.Decimal;
import org.aldetec.util.string.CloverString;

public class ScalarValueConversion {

    private static ScalarValueConversion sharedInstance;

    /**
     * The first call creates the instance and later calls return the same object, so every caller
     * shares one converter table.
     */
    public static ScalarValueConversion theInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ScalarValueConversion();
        }
        return sharedInstance;
    }

    /**
     * Maps each target class to its converter; registering the same class again replaces the
     * earlier entry.
     */
    private Map<Class, Converter> converterMap = new HashMap<Class, Converter>();
    /**
     * Maps a primitive class to its wrapper class, so that isBoxingOf lets a wrapper value pass
     * for a primitive target.
     */
    private Map<Class, Class> boxMap = new HashMap<Class, Class>();

    /**
     * init is called from this constructor, so an init overridden in a subclass runs before that
     * subclass's own field initializers.
     */
    protected ScalarValueConversion() {
        init();
    }

    protected void init() {

        // the BigXXX, String, URL and the Date/Time types
        register(new BigIntegerConverter(), BigInteger.class);

        // Primitive targets get converters built with a default value (false, '\0' or zero), which
        // beanutils returns when conversion fails; the wrapper converters have no default, so they
        // throw ConversionException instead.
        register(new BooleanConverter(Boolean.FALSE), Boolean.TYPE);
        register(new BooleanConverter(), Boolean.class);

        register(new CharacterConverter(Character.valueOf('\0')), Character.TYPE);
        register(new CharacterConverter(), Character.class);

        register(new ByteConverter(Byte.valueOf((byte) 0)), Byte.TYPE);
        register(new ByteConverter(), Byte.class);

        register(new DoubleConverter(Double.valueOf(0.0)), Double.TYPE);
        register(new DoubleConverter(), Double.class);
        register(new FloatConverter(Float.valueOf(0.0F)), Float.TYPE);
        register(new FloatConverter(), Float.class);

        register(new IntegerConverter(Integer.valueOf(0)), Integer.TYPE);
        register(new IntegerConverter(), Integer.class);
        register(new LongConverter(Long.valueOf(0)), Long.TYPE);
        register(new LongConverter(), Long.class);
        register(new ShortConverter(Short.valueOf((short) 0)), Short.TYPE);
        register(new ShortConverter(), Short.class);

        register(new StringConverter(), String.class);

        register(new URLConverter(), URL.class);

        register(new DateConverter(), Date.class);
        register(new CalendarConverter(), Calendar.class);
        register(new DateConverter(), Date.class);
        register(new SqlDateConverter(), java.sql.Date.class);
        register(new SqlTimeConverter(), Time.class);
        register(new SqlTimestampConverter(), Timestamp.class);

        register(new UriConverter(), URI.class);

        // Custom types
        register(new CloverStringConverter(), CloverString.class);

        // Handle Enum properly
        register(new EnumConverter(), Enum.class);


        // Clover Decimals and BigDecimals
        register(new DecimalConverter(), Decimal.class);
        register(new BigDecimalConverter(), BigDecimal.class);
        
        // register boxing relations (primitive types can be boxed)
        registerBox(Byte.TYPE, Byte.class);
        // Wrapper relations are registered for seven primitives, and only these pairs skip
        // conversion in convert when the target is a primitive.
        registerBox(Integer.TYPE, Integer.class);
        registerBox(Long.TYPE, Long.class);
        registerBox(Double.TYPE, Double.class);
        registerBox(Boolean.TYPE, Boolean.class);
        registerBox(Character.TYPE, Character.class);
        registerBox(Float.TYPE, Float.class);
    }

    /**
     * The key is the exact class given, which is what the first lookup in doConvert matches
     * against.
     */
    private void register(Converter converter, Class<?> type) {
        converterMap.put(type, converter);
    }

    private void registerBox(Class<?> primitive, Class<?> boxType) {
        boxMap.put(primitive, boxType);
    }

    /**
     * A null value returns null before the type is checked, so convert(null, null) gives null and
     * does not throw.
     */
    public Object convert(Object value, Class<?> desiredType) throws ConversionException {

        if (value == null) {
            return null;
        }

        if (desiredType == null) {
            throw new ConversionException("target type null");
        }

        // short circuit optimization
        if (value != null && (desiredType.isAssignableFrom(value.getClass()) || isBoxingOf(desiredType, value.getClass()))) {
            // E.g. an Integer for int.class passes through isBoxingOf, and an ArrayList for
            // List.class passes through isAssignableFrom; both come back as the same object.
            return value;
        }

        // conversion necessary
        return doConvert(desiredType, value);
    }

    /**
     * Returns true only when the first argument is a primitive whose registered wrapper equals the
     * second argument; a non-primitive, or a primitive with no registered wrapper, gives false.
     */
    private boolean isBoxingOf(Class<?> primitive, Class<?> boxType) {
        if (primitive.isPrimitive()) {
            return boxType.equals(boxMap.get(primitive));
        }
        return false;
    }

    /**
     * Convert the value to the required target type.
     *
     * @param desiredType Data type to which this value should be converted.
     * @param value       The input value to be converted.
     * @throws RuntimeException if no converter is registered for <code>desiredType</code>
     */
    private <T> Object doConvert(Class<T> desiredType, Object value) {

        // An exact key match wins, and its converter receives the requested type; e.g. Long.class
        // with the String "42" goes to LongConverter and yields 42L.
        if(converterMap.containsKey(desiredType)){
            return converterMap.get(desiredType).convert(desiredType, value);
        }

        // Otherwise the first registered class that is a subtype of the requested type is used, in
        // HashMap iteration order, and its converter is still passed the requested type; for a
        // broad target such as Number.class several keys qualify, so which converter runs depends
        // on that order.
        for (Map.Entry<Class, Converter> classConverterEntry : converterMap.entrySet()) {
            if(desiredType.isAssignableFrom(classConverterEntry.getKey())){
                return classConverterEntry.getValue().convert(desiredType, value);
            }

        }

        throw  new RuntimeException("No converter found for type " + desiredType);

    }

    /**
     * Returns null for null input; otherwise it returns a new ArrayList whose elements come from
     * convert, so null elements stay null.
     */
    public List<?> convertList(Object value, Class<?> desiredType) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            List<?> valueAsList = (List<?>) value;
            List<Object> result = new ArrayList<Object>(valueAsList.size());
            for (Object element : valueAsList) {
                result.add(convert(element, desiredType));
            }
            return result;
        }
        // Arrays, primitive ones included, are read with java.lang.reflect.Array, which boxes each
        // element; e.g. int[]{1, 2} with Long.class yields [1L, 2L] through LongConverter.
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> result = new ArrayList<Object>(length);
            for (int i = 0; i < length; i++) {
                result.add(convert(Array.get(value, i), desiredType));
            }
            return result;
        }
        // Any other value becomes a one-element list holding its converted form.
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(convert(value, desiredType));
        return result;
    }
}
