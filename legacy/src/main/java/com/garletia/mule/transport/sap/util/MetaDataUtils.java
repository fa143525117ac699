/*
 * Builds Mule DataSense metadata for SAP functions and IDocs, then enriches it with labels taken
 * from an XML template. buildMetaData reads the object settings from the endpoint and delegates to
 * the connector. It reports a blank name or any RuntimeException as a failure Result instead of
 * throwing. customizeMetadata parses the template into a DOM and walks the field tree of an
 * existing XML model, adding label and description properties from the matching elements. It
 * returns those fields in an SapCustomMetaDataModel that also carries the schemas and the
 * template.
 */
package com.garletia.mule.transport.sap.util;

import com.garletia.mule.transport.sap.SapConnector;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.SapJcoFactory;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataCustomEntity;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataScope;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.common.DefaultResult;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.metadata.AbstractStructuredMetaDataModel;
import org.mule.common.metadata.DefaultListMetaDataModel;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.DefaultXmlMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataField;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.MetaDataModelVisitor;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.property.DescriptionMetaDataProperty;
import org.mule.common.metadata.property.LabelMetaDataProperty;
import org.mule.common.metadata.property.StructureIdentifierMetaDataModelProperty;
import org.mule.common.metadata.property.TextBasedExampleMetaDataModelProperty;
import org.mule.endpoint.AbstractEndpoint;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class MetaDataUtils {

    /**
     * One factory for the class, configured once in the static block; getDomNode asks it for a new
     * DocumentBuilder on each parse.
     */
    private static final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

    static {
        try {
            // With this feature on, any template containing a DOCTYPE declaration fails to parse,
            // and getDomNode reports that as SapXmlParserException.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // A parser lacking the feature stops the class from loading rather than letting it run
            // without it.
            throw new ExceptionInInitializerError(e);
        }
    }

    private MetaDataUtils() {
    }

    /**
     * Builds the metadata for the SAP object configured on the endpoint.
     *
     * @param metaDataScope  the parameter type of the metadata to be returned.
     *                       input - input metadata
     *                       output - output metadata
     *                       both - metadata is shared.
     * @see MetaDataScope
     */
    public static Result<MetaData> buildMetaData(@NotNull SapConnector connector,
                                                 @NotNull AbstractEndpoint endpoint, @NotNull MetaDataScope metaDataScope) {
        try {
            // All five values come from the endpoint's properties or parameters via SapJcoFactory;
            // only the name is checked in this method.
            String key = SapJcoFactory.getPropertyOrParameter(endpoint, "functionName");
            String type = SapJcoFactory.getTypePropertyOrParameter(endpoint);
            Integer xmlVersion = SapJcoFactory.getIntegerPropertyOrParameter(endpoint, "xmlVersion");
            Character idocVersion = SapJcoFactory.getCharacterPropertyOrParameter(endpoint, "idocVersion");
            boolean isResponse = SapJcoFactory.getBooleanPropertyOrParameter(endpoint, "outputXml");

            // A null, empty or whitespace-only name ends here with a failure Result, and the
            // connector is not called.
            if (StringUtils.isBlank(key)) {
                // The double cast through Result<?> is needed because DefaultResult<Void> cannot
                // be cast to Result<MetaData> directly.
                return (Result<MetaData>)(Result<?>)new DefaultResult<Void>(null,
                        DefaultResult.Status.FAILURE, "Object name is required to fetch SAP object structure.");
            }
            // When the connector cannot split metadata by scope, the requested input or output
            // scope is replaced by BOTH.
            if (!connector.isCompatibleWithMetaDataScope()) {
                metaDataScope = MetaDataScope.BOTH;
            }

            // SapType.fromString runs inside the try, so a RuntimeException it throws also becomes
            // a failure Result carrying the exception.
            Result<MetaData> result = connector.getMetaData(SapType.fromString(type), key, xmlVersion, idocVersion, isResponse, metaDataScope);
            if (!result.getStatus().equals(DefaultResult.Status.FAILURE)) {
                return result;
            } else {
                return result;
            }
        } catch (RuntimeException re) {
            return (Result<MetaData>)(Result<?>)new DefaultResult<Void>(null, DefaultResult.Status.FAILURE, re.getMessage(),
                    FailureType.UNSPECIFIED, re);
        }
    }

    /**
     * Adds a structure identifier for the given object name to the metadata payload.
     *
     * @param metaData The metadata object to configure
     * @param objectName The base name of the object being represented
     * @param generatedStructure whether the identified structure is a generated one
     *
     * @return result with the configured metadata
     */
    private static Result<MetaData> setInputOutputScopeForStudio(Result<MetaData> metaData, String objectName, boolean generatedStructure) {
        DefaultMetaDataKey key = new DefaultMetaDataKey(objectName, null);
        key.setCategory("DataSenseResolver");
        // get() and getPayload() are called directly, so the Result must already hold metadata
        // with a payload; that payload gains the property in place.
        metaData.get().getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(key, false, generatedStructure));
        return metaData;
    }

    /**
     * Creates custom metadata for a SAP object.
     * The resulting metadata contains additional type information about each field.
     *
     * @param customMetaData object containing the xml template and xsd schemas used to generate the custom metadata
     * @param originalMetaData the original metadata model to base the custom metadata model off of
     *
     * @return The configured metadata
     */
    @NotNull
    public static MetaData customizeMetadata(@NotNull MetaDataCustomEntity customMetaData,
                                             @NotNull DefaultXmlMetaDataModel originalMetaData) throws SapException {

        // The template is parsed once, and the same DOM node is reused for every field at every
        // depth.
        List<MetaDataField> fields = customizeFields(originalMetaData.getFields(), getDomNode(customMetaData.getXmlTemplate()),
                customMetaData.getType());

        // The field list is the original model's own list, now carrying the added properties, and
        // the root element comes from the original as well.
        SapCustomMetaDataModel metaDataModel = new SapCustomMetaDataModel(customMetaData.getSchemas(),
                originalMetaData.getRootElement(), DataType.XML, fields);

        metaDataModel.setExample(customMetaData.getXmlTemplate());

        return new DefaultMetaData(metaDataModel);
    }

    /**
     * Mutates the given fields in place and returns the same list; a null node leaves them
     * untouched. Nested XML models are recursed into, and a list model is first unwrapped to its
     * element model. Every level searches from the template root, so a field name always resolves
     * to its first occurrence in the whole template.
     */
    private static List<MetaDataField> customizeFields(List<MetaDataField> metaDataFields, Node domNode, SapType type) throws SapException {
        if (domNode != null) {
            for(MetaDataField field : metaDataFields) {
                addAttributesToField(domNode, field, type);
                MetaDataModel model = field.getMetaDataModel();

                if (model instanceof DefaultListMetaDataModel) {
                    model = ((DefaultListMetaDataModel) model).getElementModel();
                    if (model instanceof DefaultXmlMetaDataModel) {
                        customizeFields(((DefaultXmlMetaDataModel) model).getFields(), domNode, type);
                    }
                } else if (model instanceof DefaultXmlMetaDataModel) {
                    customizeFields(((DefaultXmlMetaDataModel) model).getFields(), domNode, type);
                }
            }
        }
        return metaDataFields;
    }

    private static Node getDomNode(String xml) throws SapXmlParserException {
        try {
            // Returns the document's first child, which is the root element unless a comment or
            // processing instruction precedes it; in that case no field gains properties.
            return docBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getFirstChild();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new SapXmlParserException(e.getMessage(), e);
        }
    }

    private static MetaDataField addAttributesToField(@NotNull Node domNode, @NotNull MetaDataField field, @NotNull SapType type) {

        // Only an element node is searched; for any other node the field comes back without new
        // properties.
        if (domNode.getNodeType() == Node.ELEMENT_NODE) {
            // Matches descendants in document order, never the searched node itself; item(0) is
            // null when nothing matches, and both builders then add nothing.
            domNode = ((Element) domNode).getElementsByTagName(field.getName()).item(0);

            // Function types and function metadata get function-style labels; every other type
            // gets IDoc-style labels.
            if (type.isFunction() || type.isFunctionMetadata()) {
                return buildFunctionAttribute(domNode, field);
            }
            return buildIDocAttribute(domNode, field);
        }
        return field;
    }

    private static MetaDataField buildFunctionAttribute(Node domNode, MetaDataField field) {
        if (domNode != null) {
            // An exception element is labelled with its key, e.g. <exception key="NOT_FOUND">
            // gives "exception [NOT_FOUND]".
            if (domNode.getNodeName().equals("exception")) {
                field.addProperty(new LabelMetaDataProperty(String.format("%s [%s]", domNode.getNodeName(), getAttributeByName(domNode, "key"))));
            } else {
                String type = getAttributeByName(domNode, "type");
                // A blank or missing type, or one other than table, structure or field, adds no
                // property.
                if (StringUtils.isNotBlank(type)) {
                    // Tables and structures show only their kind, e.g. <ITEMS type="table"> gives
                    // "ITEMS [table]".
                    if (type.equals("table") || type.equals("structure")) {
                        field.addProperty(new LabelMetaDataProperty(String.format("%s [%s]", domNode.getNodeName(), type)));
                    } else if (type.equals("field")) {
                        String dataType = getAttributeByName(domNode, "dataType");
                        // For example, <MATNR type="field" dataType="CHAR" length="18"> gives
                        // "MATNR [required, char, 18]", because a missing optional attribute reads
                        // as false; a missing length prints as "null".
                        field.addProperty(new LabelMetaDataProperty(String.format("%s [%s, %s, %s]",
                                    domNode.getNodeName(),
                                    (Boolean.valueOf(getAttributeByName(domNode, "optional")) ? "optional" : "required"),
                                    (StringUtils.isNotBlank(dataType) ? dataType.toLowerCase() : null),
                                    getAttributeByName(domNode, "length"))));
                        field.addProperty(new DescriptionMetaDataProperty(getAttributeByName(domNode, "description")));
                    }
                }
            }
        }
        return field;
    }

    private static MetaDataField buildIDocAttribute(Node domNode, MetaDataField field) {
        if (domNode != null) {
            // A non-blank SEGMENT attribute marks a segment. Otherwise an element with a dataType
            // is labelled as a field, and any other element gets nothing.
            if (StringUtils.isNotBlank(getAttributeByName(domNode, "SEGMENT"))) {
                // EDI_DC40 is labelled without occurrence bounds, e.g. "EDI_DC40 [segment,
                // optional]" when its optional attribute is true.
                if (field.getName().equals("EDI_DC40")) {
                    field.addProperty(new LabelMetaDataProperty(String.format("%s [%s, %s]",
                            domNode.getNodeName(),
                            "SEGMENT".toLowerCase(),
                            (Boolean.valueOf(getAttributeByName(domNode, "optional")) ? "optional" : "required"))));
                } else {
                    // For example, minOccurrence="1" and maxOccurrence="99" with no optional
                    // attribute give "E1HEAD [segment, required, min. 1, max. 99]".
                    field.addProperty(new LabelMetaDataProperty(String.format("%s [%s, %s, min. %s, max. %s]",
                            domNode.getNodeName(),
                            "SEGMENT".toLowerCase(),
                            (Boolean.valueOf(getAttributeByName(domNode, "optional")) ? "optional" : "required"),
                            getAttributeByName(domNode, "minOccurrence"),
                            getAttributeByName(domNode, "maxOccurrence"))));
                }
                field.addProperty(new DescriptionMetaDataProperty(getAttributeByName(domNode, "description")));
            } else if (StringUtils.isNotBlank(getAttributeByName(domNode, "dataType"))) {
                // The data type is kept as written, unlike function fields: dataType="CHAR",
                // length="35", position="4" give "NAME [CHAR, 35, pos. 4]".
                field.addProperty(new LabelMetaDataProperty(
                        String.format("%s [%s, %s, pos. %s]",
                                domNode.getNodeName(),
                                getAttributeByName(domNode, "dataType"),
                                getAttributeByName(domNode, "length"),
                                getAttributeByName(domNode, "position"))));
                field.addProperty(new DescriptionMetaDataProperty(getAttributeByName(domNode, "description")));
            }
        }

        return field;
    }

    @Nullable
    private static String getAttributeByName(Node domNode, String attributeName) {
        // Returns null for an absent attribute, so a missing optional flag reads as false and a
        // missing value prints as "null" inside a label.
        return (domNode.getAttributes().getNamedItem(attributeName) != null ?
                domNode.getAttributes().getNamedItem(attributeName).getNodeValue() : null);
    }

    /**
     * MetaDataModel with a list of SAP xml schemas included to assist in post metadata processing
     */
    public static class SapCustomMetaDataModel extends AbstractStructuredMetaDataModel implements XmlMetaDataModel {

        private QName rootElement;
        /**
         * Holds the list passed in, not a copy, so the streams are shared with every caller of
         * getSchemas.
         */
        private List<InputStream> schemas;

        public SapCustomMetaDataModel(List<InputStream> schemas, QName rootElement,
                                      DataType dataType, List<MetaDataField> fields) {
            super(dataType, fields);
            this.rootElement = rootElement;
            this.schemas = schemas;
        }

        @Override
        public void accept(MetaDataModelVisitor metaDataModelVisitor) {
            // Dispatches as an XML model, so visitors treat this class like any other XML metadata
            // model.
            metaDataModelVisitor.visitXmlMetaDataModel(this);
        }

        @Override
        public QName getRootElement() {
            return this.rootElement;
        }

        public List<InputStream> getSchemas() {
            return schemas;
        }

        @Override
        public String getExample() {
            // The example is stored as a property by setExample; without one, null is returned.
            if (hasProperty(TextBasedExampleMetaDataModelProperty.class)) {
                return ((TextBasedExampleMetaDataModelProperty) getProperty(TextBasedExampleMetaDataModelProperty.class)).getExampleContent();
            }
            return null;
        }

        public void setExample(String exampleData) {
            addProperty(new TextBasedExampleMetaDataModelProperty(exampleData));
        }

    }
}
