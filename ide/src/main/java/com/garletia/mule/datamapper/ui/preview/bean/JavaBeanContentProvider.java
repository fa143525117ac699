package com.garletia.mule.datamapper.ui.preview.bean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content for a bean preview: a bean's children are its readable properties, a map's its
 * entries, a collection's or array's its items; simple values have none.
 */
public class JavaBeanContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// Every top-level element must be a JavaBeanNamedObject, because getChildren casts each
		// element to it.
		return inputElement instanceof Object[] ? (Object[]) inputElement : new Object[] { inputElement };
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		Object value = ((JavaBeanNamedObject) parentElement).getValue();
		List<JavaBeanNamedObject> children = new ArrayList<JavaBeanNamedObject>();
		// Null and simple values are leaves.
		if (value == null || isSimple(value)) {
			return new Object[0];
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				children.add(new JavaBeanNamedObject(String.valueOf(entry.getKey()), entry.getValue()));
			}
		} else if (value instanceof Collection) {
			int i = 0;
			for (Object item : (Collection<?>) value) {
				children.add(new JavaBeanNamedObject("[" + i++ + "]", item));
			}
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				children.add(new JavaBeanNamedObject("[" + i + "]", Array.get(value, i)));
			}
		} else {
			try {
				// Stopping the introspection at Object leaves out getClass, so no "class" child
				// appears.
				BeanInfo info = Introspector.getBeanInfo(value.getClass(), Object.class);
				for (PropertyDescriptor property : info.getPropertyDescriptors()) {
					if (property.getReadMethod() != null) {
						// Each child is built by calling its getter, and hasChildren builds the
						// full child list too, so the getters run again on every check.
						children.add(new JavaBeanNamedObject(property.getName(), property.getReadMethod().invoke(value)));
					}
				}
			} catch (IntrospectionException | ReflectiveOperationException e) {
				// A failed introspection or getter adds one "error" child after any children
				// already collected.
				children.add(new JavaBeanNamedObject("error", e.getMessage()));
			}
		}
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}

	static boolean isSimple(Object value) {
		return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Date || value instanceof Enum;
	}
}
