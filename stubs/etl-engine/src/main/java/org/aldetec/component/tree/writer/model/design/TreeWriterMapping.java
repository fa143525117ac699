// Stand-in for org.aldetec.component.tree.writer.model.design.TreeWriterMapping (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class TreeWriterMapping {
  public org.aldetec.component.tree.writer.model.design.ContainerNode getRootElement() { return null; }
  public java.lang.Object toXml(java.io.ByteArrayOutputStream p0) throws javax.xml.stream.XMLStreamException { return null; }
}
