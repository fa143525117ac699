/*
 * Generic undoable command that sets one named bean property by reflection. The constructor finds
 * the property's setter through the JavaBeans Introspector. execute calls it with the new value,
 * and undo calls it with the old value the caller supplied.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.gef.commands.Command;

public class ChangePropertyCommand extends Command {
    private Method writeMethod;
    private IMappingFormatProperties properties;
    private Object value;
    private Object oldValue;

    public ChangePropertyCommand(IMappingFormatProperties properties, String propertyName, Object value, Object oldValue) {
        this.properties = properties;
        this.value = value;
        this.oldValue = oldValue;
        try {
            // look up the bean setter for the named property
            PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(properties.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                if (propertyDescriptor.getName().equals(propertyName)) {
                    // If no descriptor matches the name, or the property has no setter,
                    // writeMethod stays null.
                    this.writeMethod = propertyDescriptor.getWriteMethod();
                }
            }
        } catch (IntrospectionException e) {
            // An introspection failure is printed and swallowed, so the command is still built.
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        try {
            // Reflection errors are printed and not rethrown, so the caller sees no failure from
            // execute.
            this.writeMethod.invoke(this.properties, this.value);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void undo() {
        try {
            // Undo writes the oldValue given to the constructor; it is not read from the object.
            this.writeMethod.invoke(this.properties, this.oldValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    
}
