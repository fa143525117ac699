// Stand-in for org.mule.tooling.core.classloader.ProjectClassPathProvider (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.classloader;

public class ProjectClassPathProvider {
  public org.mule.tooling.core.classloader.ProjectClassPathProvider.ClassPath getClassPath(org.mule.tooling.core.model.IMuleProject p0) throws org.eclipse.jdt.core.JavaModelException, java.net.MalformedURLException { return null; }
  public org.mule.tooling.core.classloader.ProjectClassPathProvider.ClassPath getClassPathWithServer(org.mule.tooling.core.model.IMuleApplicationProject p0, java.lang.ClassLoader p1) throws org.eclipse.jdt.core.JavaModelException, java.net.MalformedURLException { return null; }
  public static class ClassPath {
    public ClassPath(java.net.URL[] urls) { this.urls = urls; }
    private final java.net.URL[] urls;
    public java.net.URL[] getUrls() { return urls; }
  }
}
