// Stand-in for org.aldetec.component.tree.reader.mappping.MappingVisitor (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.reader.mappping;

public interface MappingVisitor {
  default void visit(org.aldetec.component.tree.reader.mappping.FieldMapping p0) {  }
  default void visitBegin(org.aldetec.component.tree.reader.mappping.MappingContext p0) {  }
  default void visitEnd(org.aldetec.component.tree.reader.mappping.MappingContext p0) {  }
}
