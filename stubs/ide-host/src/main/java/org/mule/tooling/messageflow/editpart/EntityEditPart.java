// Stand-in for org.mule.tooling.messageflow.editpart.EntityEditPart (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editpart;

public class EntityEditPart<T> {
}
