// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.builder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.mule.common.metadata.DefaultXmlMetaDataModel;
import org.mule.common.metadata.StringBasedSchemaProvider;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.common.metadata.property.TextBasedExampleMetaDataModelProperty;

/** Builds an XML model from schema strings, a root element and an example (no field tree is derived from the schemas). */
public class DefaultXmlMetaDataBuilder<P extends MetaDataBuilder<?>> implements MetaDataBuilder<XmlMetaDataModel> {
    private final QName rootElement;
    private final List<String> schemas = new ArrayList<>();
    private Charset encoding = Charset.defaultCharset();
    private String example;

    public DefaultXmlMetaDataBuilder(QName rootElement) { this.rootElement = rootElement; }

    public DefaultXmlMetaDataBuilder<P> setEncoding(Charset encoding) { this.encoding = encoding; return this; }

    public DefaultXmlMetaDataBuilder<P> addSchemaStringList(String... schemas) {
        for (String s : schemas) this.schemas.add(s);
        return this;
    }

    public DefaultXmlMetaDataBuilder<P> setExample(String example) { this.example = example; return this; }

    public XmlMetaDataModel build() {
        DefaultXmlMetaDataModel model = new DefaultXmlMetaDataModel(
            new StringBasedSchemaProvider(schemas, encoding, null).getSchemas(), rootElement, encoding, null);
        if (example != null) model.addProperty(new TextBasedExampleMetaDataModelProperty(example));
        return model;
    }
}
