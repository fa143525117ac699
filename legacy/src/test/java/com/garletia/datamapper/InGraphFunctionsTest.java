package com.garletia.datamapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.datamapper.transform.DataRecordContext;
import com.garletia.datamapper.transform.converter.ScalarValueConversion;
import com.garletia.datamapper.transform.function.Bool2NumFunction;
import com.garletia.datamapper.transform.function.Decimal2IntegerFunction;
import com.garletia.datamapper.transform.function.Long2DateFunction;
import com.garletia.datamapper.transform.function.Num2StrFunction;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.aldetec.data.DataRecord;
import org.aldetec.data.primitive.Decimal;
import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.CloverString;
import org.junit.Test;

/**
 * The functions a mapping's expressions call, the conversions between engine and Java values, and
 * the record view expressions read and write fields through.
 */
public class InGraphFunctionsTest
{
    @Test
    public void functions()
    {
        // The number is read as epoch milliseconds, so 1000 is one second past the epoch.
        assertEquals(new Date(1000L), new Long2DateFunction().call(new Object[] {1000L}, null));
        // Truncates rather than rounds: 12.9 becomes 12.
        assertEquals(12, new Decimal2IntegerFunction().call(new Object[] {new BigDecimal("12.9")}, null));
        // true maps to 1.
        assertEquals(1, new Bool2NumFunction().call(new Object[] {true}, null));
        // A null argument yields null rather than an exception.
        assertNull(new Num2StrFunction().call(new Object[] {null}, null));
        try
        {
            new Num2StrFunction().call(new Object[] {1, 2}, null);
            fail("two arguments taken");
        }
        catch (IllegalArgumentException e)
        {
            // The message names the argument types actually passed. The exact text includes two
            // spaces before "to".
            assertEquals("Invalid call num2str(java.lang.Integer,java.lang.Integer)  to num2str(Number num)", e.getMessage());
        }
    }

    @Test
    public void conversions()
    {
        ScalarValueConversion conversion = ScalarValueConversion.theInstance();
        // The expected value is built from "2.50", so the conversion must keep both decimal
        // places.
        assertEquals(new Decimal(new BigDecimal("2.50")), conversion.convert("2.50", Decimal.class));
        assertEquals(new BigDecimal("7"), conversion.convert(new Decimal(new BigDecimal("7")), BigDecimal.class));
        assertEquals(URI.create("http://127.0.0.1/x"), conversion.convert("http://127.0.0.1/x", URI.class));
        assertEquals(new CloverString("5"), conversion.convert(5, CloverString.class));
        // Each list element is converted on its own, from String to Long.
        assertEquals(Arrays.asList(1L, 2L), conversion.convertList(Arrays.asList("1", "2"), Long.class));
    }

    @Test
    public void recordContext()
    {
        DataRecordMetadata metadata = new DataRecordMetadata("order", DataRecordMetadata.DELIMITED_RECORD);
        metadata.addField(new DataFieldMetadata("item", "string", null));
        metadata.addField(new DataFieldMetadata("price", "decimal", null));
        metadata.addField(new DataFieldMetadata("quantities", DataFieldType.INTEGER, DataFieldContainerType.LIST));
        DataRecord record = new DataRecord(metadata);
        record.init();
        DataRecordContext context = new DataRecordContext(record);

        context.put("item", "pen");
        context.put("price", "1.25");
        context.put("quantities", Arrays.asList("3", "4"));
        assertEquals("pen", context.get("item"));
        // A decimal field set from a string reads back as BigDecimal.
        assertEquals(new BigDecimal("1.25"), context.get("price"));
        // List elements stored as strings read back as Integer, the field's declared element type.
        assertEquals(Arrays.asList(3, 4), (List<?>) context.get("quantities"));
        context.put("item", null);
        assertNull(context.get("item"));
        try
        {
            context.get("colour");
            fail("read an undeclared field");
        }
        catch (IllegalArgumentException e)
        {
            // Only part of the message is checked. It has two spaces before the record name.
            assertTrue(e.getMessage(), e.getMessage().contains("'colour' is not declared at  order"));
        }
    }
}
