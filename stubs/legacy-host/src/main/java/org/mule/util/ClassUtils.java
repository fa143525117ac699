// Stand-in for the older-generation host's org.mule.util.ClassUtils: called members only.
package org.mule.util;

public class ClassUtils {
    /**
     * This stub picks the first public constructor with as many parameters as there are arguments
     * and ignores their types, while the host's ClassUtils also matches argument types.
     */
    public static Object instanciateClass(String name, Object... constructorArgs) throws Exception {
        Class<?> c = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        if (constructorArgs.length == 0) return c.getDeclaredConstructor().newInstance();
        for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
            if (k.getParameterCount() == constructorArgs.length) return k.newInstance(constructorArgs);
        }
        throw new NoSuchMethodException(name + ".<init>");
    }
    public static String getSimpleName(Class<?> type) { return type == null ? "null" : type.getSimpleName(); }
}
