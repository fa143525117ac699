/*
 * Carries a new value, as text, for the field at a FieldPath, reporting the operation
 * UDPATE_FIELDS. No conversion or validation of the text happens here.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.FieldPath;

import java.util.Objects;

public class UpdateFieldRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = 5623215296253190209L;

  /**
   * The path parameter comes first and the value second, while the fields are assigned in the
   * opposite order; the order of assignment has no effect.
   */
  public UpdateFieldRequest(FieldPath path, String value) {
    this.value = value;
    this.path = path;
  }

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.UDPATE_FIELDS;
  }

  public String getValue() {
    return value;
  }

  public FieldPath getPath() {
    return path;
  }

  private final String value;
  private final FieldPath path;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UpdateFieldRequest that = (UpdateFieldRequest) o;
        // Both the value and the path must match, each compared with Objects.equals, so a null
        // value equals only another null value.
        return Objects.equals(value, that.value) &&
               Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value, path);
    }
}
