// Stand-in for org.mule.tooling.metadata.staticTypes.ITypeVisitor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.staticTypes;

public interface ITypeVisitor {
}
