/*
 * Reads an IDoc metadata text stream line by line. Each line goes to one parser context with its
 * line number, and the context builds the IDocMetadata returned once the stream ends.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.metadata.IDocMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Parser for <code>IDoc</code> metadata documents.
 * </p>
 *
 */
public class IDocMetadataParser {

	private static final Logger logger = LoggerFactory.getLogger(IDocMetadataParser.class);
	private static final ByteOrderMark[] ALL_BOMS = new ByteOrderMark[]{
	    ByteOrderMark.UTF_8,
	    ByteOrderMark.UTF_16LE,
	    ByteOrderMark.UTF_16BE,
	    ByteOrderMark.UTF_32LE,
	    ByteOrderMark.UTF_32BE
	};


  /**
   * A leading UTF-8, UTF-16 or UTF-32 byte order mark is stripped before decoding, so it cannot
   * end up in the first line's type. The reader is closed on return or failure, which closes the
   * caller's stream too.
   */
  public IDocMetadata parse(InputStream is, Charset charset) throws IOException {
		IDocParserContext parserContext = new IDocParserContext();
		String line;

		// Skip any leading byte order mark before reading lines
		try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(new BOMInputStream(is,ALL_BOMS), charset))) {
			while ((line = reader.readLine()) != null) {
				logger.debug("Line {} -> [{}]", reader.getLineNumber(), line);
				// Blank lines are passed on as empty lines, since each state decides whether to
				// allow them. Numbering starts at 1 for the first line read.
				IDocMetadataLine metadataLine = new IDocMetadataLine(line, reader.getLineNumber());
				parserContext.parseLine(metadataLine);
			}
		}
		return parserContext.getMetadata();
  }
}
