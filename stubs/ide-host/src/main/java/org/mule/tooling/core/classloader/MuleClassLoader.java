// Stand-in for org.mule.tooling.core.classloader.MuleClassLoader (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.classloader;

public class MuleClassLoader extends java.lang.ClassLoader {
}
