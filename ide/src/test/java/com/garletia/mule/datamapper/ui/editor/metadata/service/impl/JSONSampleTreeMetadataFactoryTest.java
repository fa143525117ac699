package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;

/**
 * Metadata from a JSON example, as the "create metadata from example" wizard makes it: the top
 * object becomes a record of its simple members, an array of objects a list record of its own;
 * both carry the key fields that link a list record to its parent.
 */
public class JSONSampleTreeMetadataFactoryTest {

	@Test
	public void objectWithArrayGivesRecordAndListRecord() {
		JSONSampleTreeMetadataFactory factory = new JSONSampleTreeMetadataFactory(
				new DefaultTreeMetadataFactoryImpl(new MetadataFactory()), new DataMapperPreferences());

		List<GraphMetadata> metadata = factory.generateMetadata(
				new StringReader("{\"name\":\"Ann\",\"age\":3,\"items\":[{\"sku\":\"x1\",\"qty\":2}]}"));

		assertEquals(2, metadata.size());
		// The top record holds "__id" first, then only the simple members in their JSON order; the
		// array "items" becomes the second record and is not a field here.
		assertEquals(List.of("__id", "name", "age"), fieldNames(metadata.get(0)));
		// The list record's "__parent_id" comes before its own "__id", which links each item to
		// the top record, then the items' members in their JSON order.
		assertEquals(List.of("__parent_id", "__id", "sku", "qty"), fieldNames(metadata.get(1)));
	}

	/**
	 * The names of the record's root field's children, in order, so the assertions check the order
	 * as well as the names.
	 */
	private static List<String> fieldNames(GraphMetadata record) {
		List<String> names = new ArrayList<String>();
		for (FieldMetadata field : TreeMetadataUtils.getRootField(record).getChildFields()) {
			names.add(field.getName().getValue());
		}
		return names;
	}
}
