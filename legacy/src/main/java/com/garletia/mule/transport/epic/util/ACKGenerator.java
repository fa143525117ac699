package com.garletia.mule.transport.epic.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds an ER7 ACK for a message that could not be parsed, by string processing alone: the MSH fields
 * are read by splitting the message's first MSH segment on its field separator.
 */
public class ACKGenerator {

	private static final String DEFAULT_ENCODING_CHARACTERS = "^~\\&";
	private static final String DEFAULT_VERSION = "2.5.1";

	private ACKGenerator() {}

	/**
	 * The ACK goes back to the sender: sending and receiving application and facility (MSH-3..6) are
	 * swapped, MSA-2 names the message's control ID (MSH-10), and MSA-3 carries the text. A message
	 * without a readable MSH gets an ACK with empty header fields, version 2.5.1.
	 */
	public static String generateAckResponse(String message, String ackCode, String text) {
		int start = message.indexOf("MSH");
		String msh = "";
		char fieldSeparator = '|';
		// The character right after "MSH" is the field separator; "|" is used when nothing follows
		// "MSH".
		if (start >= 0 && message.length() > start + 3) {
			fieldSeparator = message.charAt(start + 3);
			// Only the header line is split: the text from "MSH" up to the first carriage return
			// or line feed.
			msh = message.substring(start).split("[\r\n]")[0];
		}
		// Limit -1 keeps empty trailing fields. Because "MSH" is fields[0] and MSH-1 is the
		// separator itself, fields[n] holds MSH-(n+1); for example, fields[9] is MSH-10, the
		// control ID.
		String[] fields = msh.split(java.util.regex.Pattern.quote(String.valueOf(fieldSeparator)), -1);
		String encodingCharacters = field(fields, 1, DEFAULT_ENCODING_CHARACTERS);
		char componentSeparator = encodingCharacters.charAt(0);
		// MSH-9 is split on the component separator. For example, "ADT^A01" gives the trigger
		// event "A01".
		String triggerEvent = field(field(fields, 8, "").split(java.util.regex.Pattern.quote(String.valueOf(componentSeparator)), -1), 1, "");
		String sep = String.valueOf(fieldSeparator);

		// MSH-7 is the current time, MSH-10 the current milliseconds, and MSH-11 and MSH-12 are
		// copied, defaulting to "P" and 2.5.1.
		StringBuilder ack = new StringBuilder("MSH").append(sep).append(encodingCharacters)
				.append(sep).append(field(fields, 4, "")).append(sep).append(field(fields, 5, ""))
				.append(sep).append(field(fields, 2, "")).append(sep).append(field(fields, 3, ""))
				.append(sep).append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
				.append(sep).append(sep).append("ACK").append(componentSeparator).append(triggerEvent)
				.append(componentSeparator).append("ACK")
				.append(sep).append(System.currentTimeMillis())
				.append(sep).append(field(fields, 10, "P"))
				.append(sep).append(field(fields, 11, DEFAULT_VERSION))
				.append('\r').append("MSA").append(sep).append(ackCode).append(sep).append(field(fields, 9, ""))
				.append(sep).append(escape(text, fieldSeparator, encodingCharacters)).append('\r');
		return ack.toString();
	}

	private static String field(String[] fields, int index, String defaultValue) {
		// A missing field and an empty field both give the default.
		return index < fields.length && !fields[index].isEmpty() ? fields[index] : defaultValue;
	}

	/**
	 * Delimiters inside the text are written as HL7 escape sequences (\F\, \S\, \R\, \E\, \T\), line
	 * breaks as spaces.
	 */
	private static String escape(String text, char fieldSeparator, String encodingCharacters) {
		if (text == null) {
			return "";
		}
		// The escape character is the third encoding character, or "\" when MSH-2 is shorter.
		char escape = encodingCharacters.length() > 2 ? encodingCharacters.charAt(2) : '\\';
		// Field, component, repetition, escape and subcomponent separator, in MSH-1/MSH-2 order.
		String delimiters = fieldSeparator + encodingCharacters;
		String[] codes = { "F", "S", "R", "E", "T" };
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// The index into delimiters picks the code. For example, with "|^~\&", "^" is at index
			// 1 and becomes \S\.
			int i = delimiters.indexOf(c);
			if (c == '\r' || c == '\n') {
				sb.append(' ');
			} else if (i >= 0) {
				sb.append(escape).append(codes[i]).append(escape);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
