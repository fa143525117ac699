// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.property.TextBasedExampleMetaDataModelProperty;

/** An XML model: its schemas, root element and example; the fields are those given (the host reads them from the schemas). */
public class DefaultXmlMetaDataModel extends AbstractStructuredMetaDataModel implements XmlMetaDataModel {
    private final List<InputStream> schemas;
    private final QName rootElement;
    private final Charset encoding;

    public DefaultXmlMetaDataModel(List<InputStream> schemas, QName rootElement, Charset encoding, List<MetaDataField> fields) {
        super(DataType.XML, fields == null ? new ArrayList<MetaDataField>() : fields);
        this.schemas = schemas;
        this.rootElement = rootElement;
        this.encoding = encoding;
    }

    public List<InputStream> getSchemas() { return schemas; }
    public QName getRootElement() { return rootElement; }
    public Charset getEncoding() { return encoding; }

    public String getExample() {
        TextBasedExampleMetaDataModelProperty p = getProperty(TextBasedExampleMetaDataModelProperty.class);
        return p == null ? null : p.getExampleContent();
    }

    public void accept(MetaDataModelVisitor visitor) { visitor.visitXmlMetaDataModel(this); }
}
