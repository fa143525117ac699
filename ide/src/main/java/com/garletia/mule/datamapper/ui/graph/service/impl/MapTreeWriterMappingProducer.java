/*
 * Writer mapping producer for maps. After the inherited name-unescaping container creation, it
 * records a data type property on each field's container node. The type is the field's
 * implementation class, or java.util.Calendar for Calendar-typed fields that name none.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Calendar;

import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;

public class MapTreeWriterMappingProducer extends DecodeNameTreeWriterMappingProducer {

    @Override
    protected ContainerNode createContainerNodeForField(FieldMetadata field, ContainerNode parentElement) {
        ContainerNode createContainerNodeForField = super.createContainerNodeForField(field, parentElement);
        IMetadataType mdType = MetadataFieldTypeFactory.createMetadataFieldType(field);
        String implementationClass = TreeMetadataUtils.getImplementationClass(field);
        // An explicit implementation class always wins over the Calendar default.
        if (mdType == SimpleMetadataFieldType.Calendar && implementationClass == null) {
            implementationClass = Calendar.class.getName();
        }

        // Fields with neither an implementation class nor the Calendar type get no data type
        // property.
        if (implementationClass != null) {
            createContainerNodeForField.setProperty(MappingProperty.DATA_TYPE, implementationClass);
        }
        return createContainerNodeForField;
    }
}
