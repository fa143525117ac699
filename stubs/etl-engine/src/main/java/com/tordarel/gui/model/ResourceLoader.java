// Stand-in for com.tordarel.gui.model.ResourceLoader (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ResourceLoader {
  public ResourceLoader() { }
  public ResourceLoader(org.eclipse.core.resources.IProject p0) { }
}
