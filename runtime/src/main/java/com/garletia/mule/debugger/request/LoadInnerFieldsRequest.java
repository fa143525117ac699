/*
 * Asks, as a LOAD_INNER_FIELDS request, for the children of the field at parentPath. The path is
 * kept as passed and returned unchanged.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.FieldPath;

import java.util.Objects;

public class LoadInnerFieldsRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = 3585104650173852697L;

  private final FieldPath parentPath;

  public LoadInnerFieldsRequest(FieldPath parentPath) {
    this.parentPath = parentPath;
  }

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.LOAD_INNER_FIELDS;
  }

  public FieldPath getParentPath() {
    return parentPath;
  }

    @Override
    public boolean equals(Object o) {
        // Equality here checks only the class and parentPath with Objects.equals, without calling
        // the parent's equals, so a null path matches only a null path.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoadInnerFieldsRequest that = (LoadInnerFieldsRequest) o;
        return Objects.equals(parentPath, that.parentPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parentPath);
    }
}
