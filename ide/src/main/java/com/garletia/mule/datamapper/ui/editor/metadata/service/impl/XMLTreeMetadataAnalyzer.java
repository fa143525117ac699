package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import java.math.BigInteger;

import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;

/**
 * Counts what the metadata of an XML schema type would hold: one field per attribute and simple
 * element, one metadata record per repeated complex element, down to the preferred level of
 * recursion. The acceptor is asked after each element and stops the analysis when it answers
 * false.
 */
public class XMLTreeMetadataAnalyzer {

	private final DataMapperPreferences preferences;
	private final IXmlStatisticsAcceptor acceptor;

	public XMLTreeMetadataAnalyzer(DataMapperPreferences preferences, IXmlStatisticsAcceptor acceptor) {
		this.preferences = preferences;
		this.acceptor = acceptor;
	}

	public XmlStatistics analyze(SchemaType rootType) {
		XmlStatistics statistics = new XmlStatistics();
		// Starts at 1 for the root's own record.
		statistics.metadataCount = 1;
		analyze(rootType, statistics, 0);
		return statistics;
	}

	/**
	 * False once the acceptor stopped the analysis.
	 */
	private boolean analyze(SchemaType type, XmlStatistics statistics, int level) {
		// No type, or too deep, counts as finished rather than stopped, so the caller keeps going.
		if (type == null || level > preferences.getMaxLevelOfRecursion()) {
			return true;
		}
		statistics.fieldsCount += type.getAttributeProperties().length;
		for (SchemaProperty element : type.getElementProperties()) {
			SchemaType elementType = element.getType();
			// Elements of simple type, or with simple content, count as one field each.
			boolean complex = !elementType.isSimpleType() && elementType.getContentType() != SchemaType.SIMPLE_CONTENT;
			if (!complex) {
				statistics.fieldsCount++;
			} else if (isRepeated(element)) {
				// A complex element that occurs at most once adds no record; its contents are
				// counted into the current totals.
				statistics.metadataCount++;
			}
			// The acceptor sees the counts after each element, before that element's content is
			// analyzed.
			if (!acceptor.accept(statistics)) {
				return false;
			}
			if (complex && !analyze(elementType, statistics, level + 1)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isRepeated(SchemaProperty element) {
		BigInteger maxOccurs = element.getMaxOccurs();
		// A null maxOccurs stands for unbounded.
		return maxOccurs == null || maxOccurs.compareTo(BigInteger.ONE) > 0;
	}

	/**
	 * The counts found so far.
	 */
	public static class XmlStatistics {
		private int fieldsCount;
		private int metadataCount;

		public int getFieldsCount() {
			return fieldsCount;
		}

		public int getMetadataCount() {
			return metadataCount;
		}
	}
}
