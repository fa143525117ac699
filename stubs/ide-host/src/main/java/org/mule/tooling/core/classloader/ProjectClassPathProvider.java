// Stand-in for org.mule.tooling.core.classloader.ProjectClassPathProvider (the IDE that hosts the data-mapping editor):
// a Mule project's class path: its compiled classes (target/classes), its resources (src/main/resources) and the
// jars of its lib folder, those that exist.
package org.mule.tooling.core.classloader;

public class ProjectClassPathProvider {
  public org.mule.tooling.core.classloader.ProjectClassPathProvider.ClassPath getClassPath(org.mule.tooling.core.model.IMuleProject project) throws org.eclipse.jdt.core.JavaModelException, java.net.MalformedURLException {
    java.util.List<java.net.URL> urls = new java.util.ArrayList<>();
    java.io.File root = project.getJavaProject().getProject().getLocation().toFile();
    for (String folder : new String[] { "target/classes", "src/main/resources" }) {
      java.io.File dir = new java.io.File(root, folder);
      if (dir.isDirectory()) { urls.add(dir.toURI().toURL()); }
    }
    java.io.File[] jars = new java.io.File(root, "lib").listFiles((d, name) -> name.endsWith(".jar"));
    if (jars != null) {
      java.util.Arrays.sort(jars);
      for (java.io.File jar : jars) { urls.add(jar.toURI().toURL()); }
    }
    return new ClassPath(urls.toArray(new java.net.URL[0]));
  }
  public org.mule.tooling.core.classloader.ProjectClassPathProvider.ClassPath getClassPathWithServer(org.mule.tooling.core.model.IMuleApplicationProject project, java.lang.ClassLoader p1) throws org.eclipse.jdt.core.JavaModelException, java.net.MalformedURLException {
    return getClassPath(project);
  }
  public static class ClassPath {
    public ClassPath(java.net.URL[] urls) { this.urls = urls; }
    private final java.net.URL[] urls;
    public java.net.URL[] getUrls() { return urls; }
  }
}
