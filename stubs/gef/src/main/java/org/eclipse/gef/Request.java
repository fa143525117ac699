// Stand-in for GEF classic's Request: a typed request to an edit part.
package org.eclipse.gef;

public class Request {
  private Object type;

  public Request() {
  }

  public Request(Object type) {
    this.type = type;
  }

  public Object getType() {
    return type;
  }

  public void setType(Object type) {
    this.type = type;
  }
}
