/*
 * Looks up a non-synthetic field by name, going from the given class up through its superclasses
 * and stopping before Object.
 */
package com.garletia.mule.debugger.util;

import java.lang.reflect.Field;

public class ReflectionUtils
{
    private ReflectionUtils()
    {
        throw new IllegalStateException("Not meant to be instanciated");
    }

    public static Field searchField(Class<?> type, String name)
    {
        Class<?> metadataType = type;
        Field result = null;
        // The closest declaration wins, and null is returned when no class in the chain declares
        // the name.
        while (metadataType != null && metadataType != Object.class && result == null)
        {
            for (Field field : metadataType.getDeclaredFields())
            {
                if (!field.isSynthetic() && field.getName().equals(name))
                {
                    result = field;
                    break;
                }
            }
            metadataType = metadataType.getSuperclass();
        }
        return result;
    }
}
