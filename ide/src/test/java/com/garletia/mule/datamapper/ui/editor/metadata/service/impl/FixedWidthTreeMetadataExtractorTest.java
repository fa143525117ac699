package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;

/**
 * Fixed-width columns from an example: a column ends where a run of spaces ends or where letters and digits
 * change; the header line names the columns, each name taken from its own column's characters.
 */
public class FixedWidthTreeMetadataExtractorTest {

	@Test
	public void columnsEndAtSpaceRunsAndLetterDigitChanges() throws Exception {
		// Widths include the trailing spaces: "id    " is 6 characters, "qty" 3.
		assertEquals(List.of("id:6", "name:6", "qty:3"), columns("id    name  qty\n1     pen   10\n22    ink   200\n"));
		// With no spaces, "code1234name" is split where letters and digits alternate, into three
		// columns of 4.
		assertEquals(List.of("code:4", "1234:4", "name:4"), columns("code1234name\nAB  1234pen \n"));
	}

	@Test
	public void aSpaceRunStaysABoundaryOverManyAlignedLines() throws Exception {
		// Over four aligned rows the boundary stays after "id  ", giving a width of 4.
		assertEquals(List.of("id:4", "name:6", "qty:3"),
				columns("id  name  qty\n1   pen   10\n2   ink   200\n3   cap   7\n4   box   120\n"));
	}

	private static List<String> columns(String example) throws Exception {
		List<String> result = new ArrayList<String>();
		for (TreeMetadataElement column : new FixedWidthTreeMetadataExtractor().extract(new StringReader(example), new QName("rows")).getChildren()) {
			result.add(column.getQname().getLocalPart() + ":" + column.getWidth());
		}
		return result;
	}
}
