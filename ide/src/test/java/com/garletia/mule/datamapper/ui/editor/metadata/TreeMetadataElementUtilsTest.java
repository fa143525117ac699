package com.garletia.mule.datamapper.ui.editor.metadata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;

/**
 * A metadata tree converted into elements, as "Create metadata from the opposite side" and the wizards convert it.
 */
public class TreeMetadataElementUtilsTest {

	@Test
	public void elementWithoutXPathIsNamedByItsOwnName() {
		MetadataTreeNode node = new MetadataTreeNode(new MetadataXPathElement(null, "order", null, null));
		TreeMetadataElement element = TreeMetadataElementUtils.toTreeElement(node);
		assertEquals("order", element.getName());
		assertEquals(ElementMetadataType.get(), element.getType());
	}
}
