/*
 * Contract for one state of the IDoc metadata line parser, plus the line-type keywords the states
 * compare lines against. Each implementation receives the shared IDocParserContext and one line,
 * updates the object stack and the metadata objects on it, and can set the next state on the
 * context. BEGIN and END pairs bound records, fields, segment sections, IDocs, segments and
 * groups; the other keywords mark single property or value lines.
 */
package com.garletia.mule.transport.sap.metadata.parser;

public interface IDocParserState {

	public final static String BEGIN_RECORD_SECTION = "BEGIN_RECORD_SECTION";
	public final static String END_RECORD_SECTION = "END_RECORD_SECTION";
	public final static String BEGIN_CONTROL_RECORD = "BEGIN_CONTROL_RECORD";
	public final static String END_CONTROL_RECORD = "END_CONTROL_RECORD";
	public final static String BEGIN_DATA_RECORD = "BEGIN_DATA_RECORD";
	public final static String END_DATA_RECORD = "END_DATA_RECORD";
	public final static String BEGIN_STATUS_RECORD = "BEGIN_STATUS_RECORD";
	public final static String END_STATUS_RECORD = "END_STATUS_RECORD";

	public final static String BEGIN_FIELDS = "BEGIN_FIELDS";
	public final static String END_FIELDS = "END_FIELDS";

	/**
	 * Some keyword texts differ from the constant names: field names arrive as NAME and segment
	 * types as SEGMENTTYPE.
	 */
	public final static String FIELD_NAME = "NAME";
	public final static String FIELD_TEXT = "TEXT";
	public final static String FIELD_TYPE = "TYPE";
	public final static String FIELD_LENGTH = "LENGTH";
	public final static String FIELD_POS = "FIELD_POS";
	public final static String FIELD_BYTE_FIRST = "BYTE_FIRST";
	public final static String FIELD_BYTE_LAST = "BYTE_LAST";
	/**
	 * ParseFieldState stores character positions in the same Field properties as byte positions,
	 * so either kind of line fills byteFirst or byteLast.
	 */
	public final static String FIELD_CHARACTER_FIRST = "CHARACTER_FIRST";
	public final static String FIELD_CHARACTER_LAST = "CHARACTER_LAST";

	public final static String VALUE_TABLE = "VALUE_TABLE";
	public final static String VALUE = "VALUE";
	public final static String VALUE_TEXT = "VALUE_TEXT";
	public final static String VALUE_RANGE = "VALUE_RANGE";

	public final static String BEGIN_SEGMENT_SECTION = "BEGIN_SEGMENT_SECTION";
	public final static String END_SEGMENT_SECTION = "END_SEGMENT_SECTION";

	public final static String BEGIN_IDOC = "BEGIN_IDOC";
	public final static String END_IDOC = "END_IDOC";

	public final static String BEGIN_SEGMENT = "BEGIN_SEGMENT";
	public final static String END_SEGMENT = "END_SEGMENT";
	public final static String SEGMENT_TYPE = "SEGMENTTYPE";
	public final static String SEGMENT_QUALIFIED = "QUALIFIED";
	public final static String SEGMENT_LEVEL = "LEVEL";
	public final static String SEGMENT_STATUS = "STATUS";
	public final static String SEGMENT_LOOPMIN = "LOOPMIN";
	public final static String SEGMENT_LOOPMAX = "LOOPMAX";

	public final static String BEGIN_GROUP = "BEGIN_GROUP";
	public final static String END_GROUP = "END_GROUP";

	/**
	 * Called by IDocParserContext.parseLine once per input line, with the context itself as the
	 * first argument.
	 */
	public void parseLine(final IDocParserContext parserContext,
	                      final IDocMetadataLine line);
}
