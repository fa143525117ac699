// Stand-in for org.mule.common.metadata.builder.DynamicObjectFieldBuilder (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata.builder;

public class DynamicObjectFieldBuilder<T> extends org.mule.common.metadata.builder.DynamicObjectBuilder<T> {
}
