/*
 * Guesses the field delimiter of delimited text by checking which known delimiter splits a header
 * line and a few following lines into equal field counts. The candidates are the first characters
 * of each DelimiterPolicy's field delimiter, tried in policy order.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.garletia.mule.datamapper.ui.graph.impl.DelimiterPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DelimitedFlatFileHeuristics {

	private static final char[] DELIMITERS = new char[DelimiterPolicy.getDelimiterPolicies().length];
	static {
		for (int i = 0; i < DelimiterPolicy.getDelimiterPolicies().length; i++) {
			DELIMITERS[i] = DelimiterPolicy.getDelimiterPolicies()[i].getFieldDelimiter().charAt(0);
		}
	}

	/**
	 * Returns the first known delimiter that splits the header and the next
	 * non-empty lines into the same number of fields, the first known
	 * delimiter if none does, or null if the input is empty.
	 * 
	 */
	public static Character analyzeDelimitedWithHeuristic(Reader reader) throws IOException {
		Character result = DELIMITERS[0];

		BufferedReader bufferedReader = new BufferedReader(reader);

		String header = bufferedReader.readLine();
		if (header == null) {
			return null;
		}
		List<String> linesToValidate = new ArrayList<String>();
		int lineNumber = 0;
		String additionalLine;
		// Samples up to five following non-empty lines; blank lines are skipped without counting
		// toward the five.
		while (lineNumber < 5 && ((additionalLine = bufferedReader.readLine()) != null)) {
			if (StringUtils.isNotEmpty(additionalLine)) {
				linesToValidate.add(additionalLine);
				lineNumber++;
			}
		}

		for (char delimiter : DELIMITERS) {
			int occurence = 0;
			String delimiterAsString = delimiter + "";
			if (header.contains(delimiterAsString)) {
				boolean found = true;
				// Pattern.quote keeps a character such as | from acting as regex syntax.
				// String.split drops trailing empty fields, so "a,b," counts as 2 and matches only
				// lines that also split into 2.
				occurence = header.split(Pattern.quote(delimiterAsString)).length;
				for (String line : linesToValidate) {
					if (line.split(Pattern.quote(delimiterAsString)).length != occurence) {
						found = false;
						break;
					}
				}
				if (found) {
					result = delimiter;
					break;
				}
			}

		}
		return result;
	}

}
