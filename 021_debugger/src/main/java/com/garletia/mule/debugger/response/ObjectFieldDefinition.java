/*
 * Holds one node of a serializable tree describing a debugged value: display name, class name,
 * string form, child nodes, field modifiers and the FieldPath locating the node, plus flags for
 * unloaded children and editability. The factory builds these nodes, fills the child list after
 * construction and may later rewrite name, class, value or children through the protected setters.
 */
package com.garletia.mule.debugger.response;

import java.io.Serializable;
import java.util.List;

/**
 * Definition of a generic object type variable.
 */
public class ObjectFieldDefinition implements Serializable {

  private static final long serialVersionUID = 8098185197919423494L;
  private String name;
  private String className;
  private String value;
  /**
   * Stored by reference, so children added to the passed list after construction show up here; the
   * factory relies on this when it registers a node before filling its children.
   */
  private List<ObjectFieldDefinition> innerElements;
  private int modifiers;
  private FieldPath path;
  /**
   * Starts false in every constructor; the factory sets it to true when the depth limit stopped it
   * from expanding this node.
   */
  private boolean hasUnloadedChildren;
  private boolean canEdit;
  private String dwAccessor;

  public ObjectFieldDefinition(String name, String className, String value, List<ObjectFieldDefinition> innerElements,
                               int modifiers, FieldPath path, boolean canEdit, String dwAccessor) {
    this.name = name;
    this.className = className;
    this.value = value;
    this.innerElements = innerElements;
    this.modifiers = modifiers;
    this.path = path;
    this.hasUnloadedChildren = false;
    this.canEdit = canEdit;
    this.dwAccessor = dwAccessor;
  }

  /**
   * Editable by default; only the full constructor can produce a read-only node.
   */
  public ObjectFieldDefinition(String name, String className, String value, List<ObjectFieldDefinition> innerElements,
                               int modifiers, FieldPath path, String dwAccessor) {
    this(name, className, value, innerElements, modifiers, path, true, dwAccessor);
  }

  /**
   * Shortest form: modifiers 0, editable, and the factory's null DataWeave accessor constant.
   */
  public ObjectFieldDefinition(String name, String className, String value, List<ObjectFieldDefinition> innerElements,
                               FieldPath path) {
    this(name, className, value, innerElements, 0, path, true, ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR);
  }

  public boolean isHasUnloadedChildren() {
    return hasUnloadedChildren;
  }

  public void setHasUnloadedChildren(boolean hasUnloadedChildren) {
    this.hasUnloadedChildren = hasUnloadedChildren;
  }

  public String getName() {
    return this.name;
  }

  public String getClassName() {
    return this.className;
  }

  public String getValue() {
    return this.value;
  }

  public List<ObjectFieldDefinition> getInnerElements() {
    return this.innerElements;
  }

  public int getModifiers() {
    return this.modifiers;
  }

  public FieldPath getPath() {
    return this.path;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ObjectFieldDefinition{");
    sb.append("name='").append(name).append('\'');
    sb.append(", className='").append(className).append('\'');
    sb.append(", value='").append(value).append('\'');
    // Reports only the number of children, not their contents, so nested trees stay out of the
    // output.
    sb.append(", innerElements=").append(innerElements.size());
    sb.append('}');
    return sb.toString();
  }

  /**
   * Protected setters let same-package code such as the factory correct a node after it was built,
   * for example replacing an unknown stream size once the elements have been counted.
   */
  protected void setName(String name) {
    this.name = name;
  }

  protected void setClassName(String className) {
    this.className = className;
  }

  protected void setValue(String value) {
    this.value = value;
  }

  protected void setInnerElements(List<ObjectFieldDefinition> innerElements) {
    this.innerElements = innerElements;
  }

  public boolean canEdit() {
    return canEdit;
  }

  public void setCanEdit(boolean canEdit) {
    this.canEdit = canEdit;
  }

  public String getDwAccessor() {
    return dwAccessor;
  }
}
