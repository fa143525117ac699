// Stand-in for the runtime host type org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer: called members only.
package org.mule.runtime.api.meta.model.declaration.fluent;

/** Collects what an extension declares; the loader turns it into an extension model. */
public class ExtensionDeclarer {
  private String name;
  private String version;
  private String vendor;
  private String description;
  public ExtensionDeclarer named(String name) { this.name = name; return this; }
  public ExtensionDeclarer onVersion(String version) { this.version = version; return this; }
  public ExtensionDeclarer fromVendor(String vendor) { this.vendor = vendor; return this; }
  public ExtensionDeclarer describedAs(String description) { this.description = description; return this; }
  public String getName() { return name; }
  public String getVersion() { return version; }
  public String getVendor() { return vendor; }
  public String getDescription() { return description; }
}
