// Stand-in for com.tordarel.gui.editors.transform.model.IInputOutputPorts (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.transform.model;

public interface IInputOutputPorts {
  default java.lang.Object[] getPorts() { return null; }
}
