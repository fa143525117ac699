// Stand-in for GEF classic's RequestConstants: the request types.
package org.eclipse.gef;

public interface RequestConstants {
  String REQ_DELETE = "delete";
}
