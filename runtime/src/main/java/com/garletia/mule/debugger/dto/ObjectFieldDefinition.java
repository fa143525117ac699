/*
 * Serializable node describing one field of an inspected object: its name, class name, text value,
 * child nodes, modifier bits and the FieldPath that locates it. Children form a tree through
 * innerElements, which markAsErrorRecursively walks depth-first. Modifiers, path and dwAccessor
 * are fixed at construction, while value, class name and the edit and unloaded-children flags stay
 * mutable. Each new instance starts with hasUnloadedChildren and isError both false.
 */
package com.garletia.mule.debugger.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class ObjectFieldDefinition implements Serializable
{

	private static final long serialVersionUID = 8098185197919423494L;
	private String name;
	private String className;
	private String value;
	private List<ObjectFieldDefinition> innerElements;
	/**
	 * Bit set supplied by the caller; the five-argument constructor stores 0.
	 */
	private final int modifiers;
	private final FieldPath path;
	private boolean hasUnloadedChildren;
	private boolean canEdit;
	private final String dwAccessor;
	private boolean isError;

	public ObjectFieldDefinition(String name, String className, String value, List<ObjectFieldDefinition> innerElements, int modifiers, FieldPath path, String dwAccessor)
	{
		// Editable by default: delegates with canEdit set to true.
		this(name, className, value, innerElements, modifiers, path, true, dwAccessor);
	}
	
	public ObjectFieldDefinition(String name, String className, String value, List<ObjectFieldDefinition> innerElements, int modifiers, FieldPath path, boolean canEdit, String dwAccessor)
	{
		this.name = name;
		this.className = className;
		this.value = value;
		this.innerElements = innerElements;
		this.modifiers = modifiers;
		this.path = path;
		this.hasUnloadedChildren = false;
		this.canEdit = canEdit;
		this.dwAccessor = dwAccessor;
		this.isError = false;
	}

	public ObjectFieldDefinition(String name, String className, String value, List<ObjectFieldDefinition> innerElements, FieldPath path)
	{
		// Shortest form: modifiers 0, editable, and no dwAccessor.
		this(name, className, value, innerElements, 0, path, true, null);
	}

	public boolean isHasUnloadedChildren()
	{
		return hasUnloadedChildren;
	}

	public void setHasUnloadedChildren(boolean hasUnloadedChildren)
	{
		this.hasUnloadedChildren = hasUnloadedChildren;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public String getValue()
	{
		return value;
	}

	public List<ObjectFieldDefinition> getInnerElements()
	{
		return innerElements;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	public FieldPath getPath()
	{
		return path;
	}

	@Override
	public String toString()
	{
		// Prints only the number of children rather than the children themselves, so output stays
		// one level deep.
		return "ObjectFieldDefinition{" + "name='" + name + '\'' + ", className='" + className + '\'' + ", value='" + value + '\'' + ", innerElements=" + innerElements.size() + '}';
	}

    protected void setName(String name)
	{
		this.name = name;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	protected void setInnerElements(List<ObjectFieldDefinition> innerElements)
	{
		this.innerElements = innerElements;
	}

	public boolean canEdit()
	{
		return canEdit;
	}
	
	public void setCanEdit(boolean canEdit)
	{
		this.canEdit = canEdit;
	}
	
	public void markAsErrorRecursively()
	{
		markAsError();
		// Marks this node before visiting its children, so every descendant is flagged. A root
		// with two children and one grandchild ends with four flags set.
		getInnerElements().forEach(ObjectFieldDefinition::markAsErrorRecursively);
	}
	
	public void markAsError()
	{
		this.isError = true;
	}
	
	public boolean isError()
	{
		return this.isError;
	}

	public String getDwAccessor()
    {
	    return dwAccessor;
    }
    
	/**
	 * Compares every field except isError, so a node marked as an error still equals an unmarked
	 * copy. The innerElements comparison recurses into each child's own equals.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ObjectFieldDefinition that = (ObjectFieldDefinition) o;
		return modifiers == that.modifiers &&
		       hasUnloadedChildren == that.hasUnloadedChildren &&
		       canEdit == that.canEdit &&
		       Objects.equals(name, that.name) &&
		       Objects.equals(className, that.className) &&
		       Objects.equals(value, that.value) &&
		       Objects.equals(innerElements, that.innerElements) &&
		       Objects.equals(path, that.path) &&
		       Objects.equals(dwAccessor, that.dwAccessor);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, className, value, innerElements, modifiers, path, hasUnloadedChildren, canEdit, dwAccessor);
	}
	
}
