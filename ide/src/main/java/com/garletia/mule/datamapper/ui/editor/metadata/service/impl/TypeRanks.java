package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the field types seen in the sampled cells of one column; the type seen most often is
 * the column's type.
 */
public class TypeRanks {

	/**
	 * Insertion order is what lets the first-seen type win a tie.
	 */
	private final Map<String, Integer> ranks = new LinkedHashMap<String, Integer>();

	public void rankUp(String type) {
		Integer rank = ranks.get(type);
		ranks.put(type, rank == null ? 1 : rank + 1);
	}

	/**
	 * The type seen most often, the first seen on a tie; null when no cell was sampled.
	 */
	public String getHighestRanked() {
		String result = null;
		int highest = 0;
		for (Map.Entry<String, Integer> rank : ranks.entrySet()) {
			// Strictly greater, so a later type with the same count does not replace the earlier
			// one.
			if (rank.getValue() > highest) {
				highest = rank.getValue();
				result = rank.getKey();
			}
		}
		return result;
	}
}
