// Stand-in for org.mule.tooling.metadata.utils.MetadataUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.utils;

public class MetadataUtils {
  public static org.mule.tooling.core.classloader.MuleClassLoader createMuleClassLoader(org.mule.tooling.core.model.IMuleApplicationProject project) { return createMuleClassLoader((org.mule.tooling.core.model.IMuleProject) project); }
  /** The project's code (its class path) over the tooling's classes. */
  public static org.mule.tooling.core.classloader.MuleClassLoader createMuleClassLoader(org.mule.tooling.core.model.IMuleProject project) {
    try {
      return org.mule.tooling.core.classloader.MuleClassLoaderUtils.createMuleClassLoader(new org.mule.tooling.core.classloader.ProjectClassPathProvider().getClassPath(project).getUrls(), MetadataUtils.class.getClassLoader());
    } catch (org.eclipse.jdt.core.JavaModelException | java.net.MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }
  public static java.lang.String getGlobalReference(org.mule.tooling.model.messageflow.IMessageFlowNode p0) { return null; }
  public static java.lang.Object getOperationName(org.mule.tooling.model.messageflow.PatternNode p0) { return null; }
  public static java.lang.String getTypeValue(org.mule.tooling.model.messageflow.IMessageFlowNode p0, java.lang.String p1) { return null; }
  public static java.lang.String getTypeValue(org.mule.tooling.model.messageflow.PatternNode p0, java.lang.String p1) { return null; }
  public static boolean isMetadataEmpty(java.lang.Object p0) { return false; }
}
