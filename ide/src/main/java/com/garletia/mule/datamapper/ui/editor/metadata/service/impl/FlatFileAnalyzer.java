/*
 * Derives field metadata from the header record of a delimited text stream. analyze reads the
 * stream in chunks up to the first line break outside quotes, then analyzeDelimited splits that
 * header with parseDelimited and turns each trimmed piece into a String child of a list element
 * that carries the delimiter. When quoting is on, analyze and analyzeDelimited each build their
 * own QuotingDecoder from the same quote character, so delimiters and line breaks inside quotes
 * are not treated as separators.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.MetadataException;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.impl.DelimiterPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.aldetec.util.string.QuotingDecoder;
import org.aldetec.util.string.StringUtils;

@SuppressWarnings("restriction")
public class FlatFileAnalyzer {

	private static final int INTERNAL_BUFFER_LENGTH = 8192;
	
	public TreeMetadataElement analyze(Reader in, boolean quotedStrings, Character quoteChar, String delimiter) throws IOException, MetadataException {

		QuotingDecoder quoteDecoder = null;
		if (quotedStrings) {
			quoteDecoder = new QuotingDecoder();
			quoteDecoder.setQuoteChar(quoteChar);
		}
		BufferedReader reader = new BufferedReader(in);

		char[] buf = new char[INTERNAL_BUFFER_LENGTH];
		StringBuffer header = new StringBuffer();
		// inQuote is kept across chunks, so a quoted section split over two reads keeps its state.
		boolean inQuote = false;
		boolean headerEnded = false;

		int charsRead;
		// Reading stops once the line break is found; characters after it in the same chunk are
		// discarded, and in is not closed here.
		while (!headerEnded && (charsRead = reader.read(buf)) != -1) {
			int recordDelimPosition = 0;
			loop:
			while (recordDelimPosition < charsRead && !headerEnded) {
				final char character = buf[recordDelimPosition];
				if (quoteDecoder != null) {

					if (inQuote) {
						header.append(character);
						if (quoteDecoder.isEndQuote(character)) {
							// A doubled end quote inside a quoted section keeps both characters
							// and stays in the quote; decoding happens later in parseDelimited.
							if (recordDelimPosition + 1 < charsRead && quoteDecoder.isEndQuote(buf[recordDelimPosition + 1])) {
								header.append(buf[recordDelimPosition + 1]);
								recordDelimPosition++;
							} else {
								inQuote = false;
							}
						}
						recordDelimPosition++;
						continue;
					} else {
						if (quoteDecoder.isStartQuote(character)) {
							header.append(character);
							inQuote = true;
							recordDelimPosition++;
							continue;
						}
					}
				}
				
				// Outside quotes, either '\n' or '\r' ends the header without being appended, so a
				// "\r\n" ending stops at the '\r'. Setting headerEnded also stops the outer loop
				// before another read.
				switch (character) {
				case '\n':
				case '\r':
					headerEnded = true;
					continue loop;
				default:
					header.append(character);
					recordDelimPosition++;
					continue loop;
				}
			}
		}
		
		// An empty stream gives an empty header, which still yields one child with an empty name.
		return analyzeDelimited(header, delimiter, quotedStrings, quoteChar);
	}

	/**
	 * Splits on a literal delimiter string, skipping delimiters inside quotes when quoteDecoder is
	 * set. Example with ",": for "a,b" the match at i=1 adds "a" and sets indexAfterLastDelimiter
	 * to 2, then the tail adds "b".
	 */
	private CharSequence[] parseDelimited(String lineToParse, String delimiter, QuotingDecoder quoteDecoder) {
		List<CharSequence> output = new ArrayList<CharSequence>();

		if (StringUtils.isEmpty(delimiter)) {
			return new String[] { lineToParse };
		}
		int indexAfterLastDelimiter = 0;
		boolean inQuote = false;
		for (int i = 0; i <= lineToParse.length() - delimiter.length(); i++) {

			if (quoteDecoder != null) {
				if (inQuote) {
					if (quoteDecoder.isEndQuote(lineToParse.charAt(i))) {
						if (i + 1 < lineToParse.length() && quoteDecoder.isEndQuote(lineToParse.charAt(i + 1))) {
							// escaped quote
							i++;
							continue;
						}
						inQuote = false;
					}
					// Every character inside quotes, the closing quote included, is skipped
					// without a delimiter check.
					continue;
				} else {
					if (quoteDecoder.isStartQuote(lineToParse.charAt(i))) {
						inQuote = true;
						continue;
					}
				}
			}

			if (delimiter.equals(lineToParse.substring(i, i + delimiter.length()))) {

				CharSequence s = lineToParse.substring(indexAfterLastDelimiter, i);

				if (quoteDecoder != null) {
					s = quoteDecoder.decode(s);
				}

				output.add(s);

				i += delimiter.length() - 1;
				indexAfterLastDelimiter = i + 1;
			}
		}

		// indexAfterLastDelimiter never exceeds the line length, so the trailing piece is always
		// added: "a,b," gives "a", "b" and an empty last field.
		if (indexAfterLastDelimiter < lineToParse.length() + 1) {
			CharSequence s = lineToParse.substring(indexAfterLastDelimiter, lineToParse.length());

			if (quoteDecoder != null) {
				s = quoteDecoder.decode(s);
			}

			output.add(s);
		}

		return output.toArray(new CharSequence[0]);
	}
	

	private TreeMetadataElement analyzeDelimited(StringBuffer inputLine, String fieldDelimiter, boolean quotedStrings, Character quoteChar) throws MetadataException {
		// first, parse the line using delimiters
		// the line is stripped of undesirable quotes, etc.
		QuotingDecoder quoteDecoder = null;
		if (quotedStrings) {
			quoteDecoder = new QuotingDecoder();
			quoteDecoder.setQuoteChar(quoteChar);
		}
		// The delimiter used for splitting goes through stringToSpecChar, while DelimiterPolicy
		// maps the raw fieldDelimiter for the element.
		String delimiter = org.aldetec.util.string.StringUtils.stringToSpecChar(fieldDelimiter);
		CharSequence[] parsedLine = parseDelimited(inputLine.toString(), delimiter, quoteDecoder);

		TreeMetadataElement field = new TreeMetadataElement(new ListMetadataType(ElementMetadataType.get()),new QName(""));
		
		field.setDelimiter(DelimiterPolicy.getDelimiterFromPolicy(fieldDelimiter));

		for (int i = 0; i < parsedLine.length; i++) {

			CharSequence fieldName = parsedLine[i];

			// Trims whitespace from both ends
			String label = fieldName.toString().trim();
			fieldName = StringUtils.normalizeString(label);

			TreeMetadataElement childField = new TreeMetadataElement(SimpleMetadataFieldType.String, new QName(label));
			field.addChild(childField);
		}

		return field;
	}


}
