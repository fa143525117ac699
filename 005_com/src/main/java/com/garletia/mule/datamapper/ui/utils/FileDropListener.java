// generated-own
package com.garletia.mule.datamapper.ui.utils;

public class FileDropListener {
  public FileDropListener() { }
  public FileDropListener(org.eclipse.swt.widgets.Text p0) { }
}
