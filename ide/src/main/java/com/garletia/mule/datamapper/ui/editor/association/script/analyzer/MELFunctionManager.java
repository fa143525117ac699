/*
 * Holds the fixed table of built-in MEL conversion and helper functions, each as a
 * FunctionDefinition with its English help text. One instance is created when the class loads and
 * is reached through getDefault. The table is built only on the first getDeclaredFunctions call;
 * that list is kept in a field and the same object is returned on every later call. Each entry
 * records a function name, its parameter types in call order, a return type and a description.
 * Overloads are separate entries that share a name and often share one description constant.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.aldetec.ctl.data.DateFieldEnum;

/**
 * The constants below are the help texts; several of them are shared by more than one overload in
 * initDefaultMethods.
 */
public class MELFunctionManager {

    /**
     * The _2 text names two parameters and is attached to the two-argument invokeTransformer
     * entry. The unsuffixed text mentions an encoding and belongs to the three-argument entry.
     */
    private static final String INVOKE_TRANSFORMER_2_DESCRIPTION =
            "The invokeTransformer(String name , Object valueToTransform) invokes the transformer with the specified name";
    private static final String INVOKE_TRANSFORMER_DESCRIPTION =
            "The invokeTransformer(String name , Object valueToTransform, String encoding) invokes the transformer with the specified name";
    private static final String CALENDAR2STR_DESCRIPTION =
            "The calendar2str(Calendar calendar, String pattern) transforms the calendar into a string with the given pattern ";
    /**
     * The calendar2long and calendar2date texts are used by the Calendar entries at the end of
     * initDefaultMethods.
     */
    private static final String CALENDAR2LONG_DESCRIPTION =
            "The calendar2long(Calendar calendar) transforms the calendar into millisec";
    private static final String CALENDAR2DATE_DESCRIPTION =
            "The calendar2date(Calendar calendar) transforms the calendar into a date";
    /**
     * Used by the date2calendar overload that also takes a TimeZone; the unsuffixed text below
     * serves the overload that takes only a Date.
     */
    private static final String DATE2CALENDAR2_DESCRIPTION =
            "The date2calendar(Date date, TimeZone timezone),transforms a date into a calendar with the given time zone";
    private static final String DATE2CALENDAR_DESCRIPTION =
            "The date2calendar(Date date),transforms a date into a calendar";
    /**
     * Attached to the three-parameter date2str overload with a TimeZone; DATE2STR_DESCRIPTION
     * serves the two-parameter one.
     */
    private static final String DATE2STR_2_DESCRIPTION =
            "The date2str(Date date,String pattern,TimeZone timeZone). Prints the date using the provided pattern with the given TimeZone";
    /**
     * Shared by both long2calendar overloads, including the one that adds a TimeZone.
     */
    private static final String LONG2CALENADR_DESCRIPTION =
            "The long2calendar(Long millisec),transforms a long that represents the milliseconds into a calendar";
    /**
     * Shared by both str2calendar overloads.
     */
    private static final String STR2CALENDAR_DESCRIPTION =
            "The str2calendar(String stringDate,String pattern), transforms the string into a calendar";
    /**
     * The _1 text goes with the two-argument flowRef entry, and the _2 text goes with the overload
     * that adds a Map of outbound properties.
     */
    private static final String FLOW_REF_1_DESCRIPTION =
            "The flowRef(String flowName,Object payload) functions calls the flow with the given name with the specified payload";
    private static final String FLOW_REF_2_DESCRIPTION =
            "The flowRef(String flowName,Object payload, Map outboundProperties) functions calls the flow with the given name with the specified payload";
    private static final String STR2DECIMAL_DESCRIPTION =
            "The str2decimal(string) function takes one string argument and converts it to the corresponding decimal value.";
    private static final String STR2DOUBLE_DESCRIPTION =
            "The str2double(string) function takes one string argument and converts it to the corresponding double value.";
    private static final String STR2INTEGER_DESCRIPTION =
            "The str2integer(string) function takes one string argument and converts it to the corresponding integer value.";
    /**
     * The num2bool entry refers to this constant under this exact spelling.
     */
    private static final String NUM2BOOL_DESCIPTION =
            "The num2bool(<numeric type>) function takes one argument of any numeric data type (integer, long, number, or decimal) and returns boolean false for 0 and true for any other value.";
    private static final String LONG2DATE_DESCRIPTION =
            "The long2date(long) function takes one long argument and converts it to a date. It adds the argument number of milliseconds to January 1, 1970, 00:00:00 GMT and returns the result as a date. Its counterpart is the date2long(date) function.";
    private static final String LONG2INTEGER_DESCRIPTION =
            "The long2integer(decimal) function takes one argument of long data type and converts it to an integer value. The conversion is successful only if it is possible without any loss of information, otherwise the function throws exception. Thus, long2integer(352147483647) throws exception, whereas long2integer(25) returns 25.";
    private static final String BOOL2NUM_DESCRIPTION =
            "The bool2num(boolean) function takes one boolean argument and converts it to either integer 1 (if the argument is true) or integer 0 (if the argument is false). Its counterpart is the num2bool(<numeric type>) function.";
    private static final String DATE2LONG_DESCRIPTION =
            "The date2long(date) function takes one date argument and converts it to a long type. Its value is equal to the number of milliseconds elapsed from January 1, 1970, 00:00:00 GMT to the date specified as the argument. Its counterpart is the long2date(long) function.";
    /**
     * In its entry the unit argument is declared as DateFieldEnum, so the units listed here are
     * typed as that enum.
     */
    private static final String DATE2NUM_DESCRIPTION =
            "The date2num(date, unit) function accepts two arguments: the first is date and the other is any time unit. The unit can be one of the following: year, month, week, day, hour, minute, second, millisec. The unit must be specified as a constant. It can neither be received through an edge nor set as variable. The function takes these two arguments and converts them to an integer using system locale. If the time unit is contained in the date, it is returned as an integer number. If it is not contained, the function returns 0. Remember that months are numbered starting from 1 unlike in CTL1. Thus, date2num(2008-06-12, month) returns 6. And date2num(2008-06-12, hour) returns 0.";
    private static final String DATE2STR_DESCRIPTION =
            "The date2str(date, string) function accepts two arguments: date and string. The function takes them and converts the date according to the pattern specified as the second argument. Thus, date2str(2008-06-12, \"dd.MM.yyyy\") returns the following string: \"12.6.2008\". Its counterpart is the str2date(string, string) function.";
    /**
     * Its suffix differs from the other constants, but this is the description used by the
     * decimal2double entry. The embedded blank line splits the text into two paragraphs, as it
     * also does in the next four constants.
     */
    private static final String DECIMAL2DOUBLE_DECIMAL =
            "The decimal2double(decimal) function takes one argument of decimal data type and converts it to a double value.\n"
                    + "\n"
                    + "The conversion is narrowing. And, if a decimal value cannot be converted into a double (as the ranges of double data type do not cover all decimal values), the function throws exception. Thus, decimal2double(92378352147483647.23) returns 9.2378352147483648E16.";
    private static final String DECIMAL2INTEGER_DESCRIPTION =
            "The decimal2integer(decimal) function takes one argument of decimal data type and converts it to an integer.\n"
                    + "\n"
                    + "The conversion is narrowing. And, if a decimal value cannot be converted into an integer (as the range of integer data type does not cover the range of decimal values), the function throws exception. Thus, decimal2integer(352147483647.23) throws exception, whereas decimal2integer(25.95) returns 25.";
    private static final String DECIMAL2LONG_DESCRIPTION =
            "The decimal2long(decimal) function takes one argument of decimal data type and converts it to a long value.\n"
                    + "\n"
                    + "The conversion is narrowing. And, if a decimal value cannot be converted into a long (as the range of long data type does not cover all decimal values), the function throws exception. Thus, decimal2long(9759223372036854775807.25) throws exception, whereas decimal2long(72036854775807.79) returns 72036854775807.";
    private static final String DOUBLE2INTEGER_DESCRIPTION =
            "The double2integer(number) function takes one argument of double data type and converts it to an integer.\n"
                    + "\n"
                    + "The conversion is narrowing. And, if a double value cannot be converted into an integer (as the range of double data type does not cover all integer values), the function throws exception. Thus, double2integer(352147483647.1) throws exception, whereas double2integer(25.757197) returns 25.";
    private static final String DOUBLE2LONG_DESCRIPTION =
            "The double2long(number) function takes one argument of double data type and converts it to a long.\n"
                    + "\n"
                    + "The conversion is narrowing. And, if a double value cannot be converted into a long (as the range of double data type does not cover all long values), the function throws exception. Thus, double2long(1.3759739E23) throws exception, whereas double2long(25.8579) returns 25.";
    /**
     * Used by the num2str entry, although the constant name does not match the function name.
     */
    private static final String NUMBER2STR_DESCRIPTION =
            "The num2str(<numeric type>) function takes one argument of any numeric data type (integer, long, number, or decimal) and converts it to a string in decimal representation. Locale is system value. Thus, num2str(20.52) returns \"20.52\".";
    private static final String STR2LONG_DESCRIPTION =
            "The str2long(string, integer) function accepts two arguments: string and integer. It takes the first argument as if it were expressed in the radix based numeric system representation and returns its corresponding long decimal value.";
    /**
     * Shared by both str2date overloads, including the one with a TimeZone. It ends with a
     * newline, which most of the other texts do not.
     */
    private static final String STR2DATE_DESCRIPTION =
            "The str2date(String date, String pattern) function accepts two string arguments. It takes them and converts the first string to the date according to the pattern specified as the second argument. The pattern must correspond to the structure of the first argument. Thus, str2date(\"12.6.2008\", \"dd.MM.yyyy\") returns the following date: 2008-06-12.\n";
    private static final String STR2BOOL_DESCRIPTION =
            "The str2bool(String boolStr) function takes one string argument and converts it to the corresponding boolean value. The string can be one of the following: \"TRUE\", \"true\", \"T\", \"t\", \"YES\", \"yes\", \"Y\", \"y\", \"1\", \"FALSE\", \"false\", \"F\", \"f\", \"NO\", \"no\", \"N\", \"n\", \"0\". The strings are converted to boolean true or boolean false.";

    /**
     * Null until the first getDeclaredFunctions call; initDefaultMethods fills it once, and it is
     * reused after that.
     */
    private List<FunctionDefinition> result = null;
    /**
     * Created eagerly during class initialization, so getDefault never returns null.
     */
    private static MELFunctionManager instance = new MELFunctionManager();

    public static MELFunctionManager getDefault() {
        return instance;
    }

    /**
     * Lazy build: the first call fills the list, and each later call returns that same list
     * object. Any change one caller makes to it is therefore seen by every other caller.
     */
    public List<FunctionDefinition> getDeclaredFunctions() {
        if (result == null) {
            initDefaultMethods();
        }
        return result;
    }

    /**
     * Assigns a new list to result; entries keep the insertion order below, and overloads of one
     * name sit next to each other.
     */
    private void initDefaultMethods() {
        result = new ArrayList<FunctionDefinition>();
        // Each entry takes the name, the parameter types in call order, the return type and the
        // help text. For example, str2bool accepts one String and declares Boolean.
        result.add(new FunctionDefinition("str2bool", new Class[] {String.class}, Boolean.class, STR2BOOL_DESCRIPTION));
        // These two str2date overloads differ only by a trailing TimeZone parameter, and both show
        // the same description.
        result.add(new FunctionDefinition("str2date", new Class[] {String.class, String.class}, Date.class,
                STR2DATE_DESCRIPTION));
        result.add(new FunctionDefinition("str2date", new Class[] {String.class, String.class, TimeZone.class},
                Date.class, STR2DATE_DESCRIPTION));
        // str2decimal returns BigDecimal, which is the type the decimal2* entries further down
        // take as input.
        result.add(new FunctionDefinition("str2decimal", new Class[] {String.class}, BigDecimal.class,
                STR2DECIMAL_DESCRIPTION));
        result.add(new FunctionDefinition("str2double", new Class[] {String.class}, Double.class, STR2DOUBLE_DESCRIPTION));
        result.add(new FunctionDefinition("str2integer", new Class[] {String.class}, Integer.class,
                STR2INTEGER_DESCRIPTION));
        result.add(new FunctionDefinition("str2long", new Class[] {String.class}, Long.class, STR2LONG_DESCRIPTION));
        // Both str2calendar entries declare Calendar as the return type, as the description
        // says a calendar is returned. Any chaining resolved from this return type follows the
        // declared type.
        result.add(new FunctionDefinition("str2calendar", new Class[] {String.class, String.class}, Calendar.class,
                STR2CALENDAR_DESCRIPTION));
        result.add(new FunctionDefinition("str2calendar", new Class[] {String.class, String.class, TimeZone.class}, Calendar.class,
                STR2CALENDAR_DESCRIPTION));
        // Declaring Number as the parameter type lets num2str and num2bool accept any numeric
        // argument, matching their descriptions of integer, long, number or decimal input.
        result.add(new FunctionDefinition("num2str", new Class[] {Number.class}, String.class, NUMBER2STR_DESCRIPTION));
        result.add(new FunctionDefinition("num2bool", new Class[] {Number.class}, Boolean.class, NUM2BOOL_DESCIPTION));
        // The help text for this entry is written inline instead of through a constant.
        result.add(new FunctionDefinition("isnull", new Class[] {Object.class}, Boolean.class, "Check if the given value is null."));
        // long2date and date2long form a pair: they convert between a Long of milliseconds and a
        // Date, as their descriptions state.
        result.add(new FunctionDefinition("long2date", new Class[] {Long.class}, Date.class, LONG2DATE_DESCRIPTION));
        result
                .add(new FunctionDefinition("long2integer", new Class[] {Long.class}, Integer.class,
                        LONG2INTEGER_DESCRIPTION));
        // Like str2calendar, these entries declare Calendar as their return type.
        result.add(new FunctionDefinition("long2calendar", new Class[] {Long.class}, Calendar.class, LONG2CALENADR_DESCRIPTION));
        result.add(new FunctionDefinition("long2calendar", new Class[] {Long.class, TimeZone.class}, Calendar.class, LONG2CALENADR_DESCRIPTION));        
        // Narrowing conversions: Double and BigDecimal inputs go to Long or Integer, and
        // BigDecimal also goes to Double. Each has its own description of when the conversion
        // fails.
        result.add(new FunctionDefinition("double2long", new Class[] {Double.class}, Long.class, DOUBLE2LONG_DESCRIPTION));
        result.add(new FunctionDefinition("double2integer", new Class[] {Double.class}, Integer.class,
                DOUBLE2INTEGER_DESCRIPTION));
        result.add(new FunctionDefinition("decimal2long", new Class[] {BigDecimal.class}, Long.class,
                DECIMAL2LONG_DESCRIPTION));
        result.add(new FunctionDefinition("decimal2integer", new Class[] {BigDecimal.class}, Integer.class,
                DECIMAL2INTEGER_DESCRIPTION));

        result.add(new FunctionDefinition("decimal2double", new Class[] {BigDecimal.class}, Double.class,
                DECIMAL2DOUBLE_DECIMAL));
        result.add(new FunctionDefinition("date2str", new Class[] {java.util.Date.class, String.class}, String.class,
                DATE2STR_DESCRIPTION));
        result.add(new FunctionDefinition("date2str", new Class[] {java.util.Date.class, String.class, TimeZone.class}, String.class,
                DATE2STR_2_DESCRIPTION));
        // The second parameter is the DateFieldEnum unit, and the declared return type is Number.
        result.add(new FunctionDefinition("date2num", new Class[] {java.util.Date.class, DateFieldEnum.class},
                Number.class, DATE2NUM_DESCRIPTION));
        result.add(new FunctionDefinition("date2long", new Class[] {java.util.Date.class}, Long.class, DATE2LONG_DESCRIPTION));
        // These entries also declare Calendar as their return type.
        result.add(new FunctionDefinition("date2calendar", new Class[] {Date.class}, Calendar.class, DATE2CALENDAR_DESCRIPTION));
        result.add(new FunctionDefinition("date2calendar", new Class[] {Date.class, TimeZone.class}, Calendar.class, DATE2CALENDAR2_DESCRIPTION));        
        // bool2num also declares Number as its return type.
        result.add(new FunctionDefinition("bool2num", new Class[] {Boolean.class}, Number.class, BOOL2NUM_DESCRIPTION));
        // flowRef and invokeTransformer declare Object for the payload and for the result, so no
        // narrower type is recorded for what they return.
        result.add(new FunctionDefinition("flowRef", new Class[] {String.class, Object.class}, Object.class, FLOW_REF_1_DESCRIPTION));
        result.add(new FunctionDefinition("flowRef", new Class[] {String.class, Object.class, Map.class}, Object.class, FLOW_REF_2_DESCRIPTION));
        // The three-argument overload with an encoding String is added first; the order only
        // affects its position in the list.
        result.add(new FunctionDefinition("invokeTransformer", new Class[] {String.class, Object.class, String.class}, Object.class, INVOKE_TRANSFORMER_DESCRIPTION));
        result.add(new FunctionDefinition("invokeTransformer", new Class[] {String.class, Object.class}, Object.class, INVOKE_TRANSFORMER_2_DESCRIPTION));
        // Calendar conversions back to Date, Long, Number and String; calendar2number takes an
        // Integer as its second argument.
        result.add(new FunctionDefinition("calendar2date", new Class[] {Calendar.class}, Date.class, CALENDAR2DATE_DESCRIPTION));
        result.add(new FunctionDefinition("calendar2long", new Class[] {Calendar.class}, Long.class, CALENDAR2LONG_DESCRIPTION));
        result.add(new FunctionDefinition("calendar2number", new Class[] {Calendar.class, Integer.class}, Number.class, "The "));
        // This is the last entry, so anything added later in this method appears after it in the
        // returned list.
        result.add(new FunctionDefinition("calendar2str", new Class[] {Calendar.class, String.class}, String.class, CALENDAR2STR_DESCRIPTION));
    }

}
