package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import com.garletia.mule.datamapper.ui.editor.metadata.service.FlatFileMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.service.HeaderDetectionPolicy;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Metadata from an Excel example: a first row of text is taken as the header (GUESS), each
 * column's type is the one most of its sampled cells have, and repeated names are made unique.
 */
public class ExcelMetadataGeneratorTest {

	@Test
	public void headerRowNamesFieldsAndCellsGiveTypes() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("orders");
		// The second "qty" is renamed "qty1".
		row(sheet, 0, "name", "qty", "qty");
		// Column two holds whole numbers only (long); column three has two decimals against one
		// text cell, so the majority gives number.
		row(sheet, 1, "ann", 2, 1.5);
		row(sheet, 2, "bob", 3, "n/a");
		row(sheet, 3, "cy", 4, 2.5);
		List<String> names = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		generateNamesAndTypes(book, names, types);
		assertEquals(List.of("name", "qty", "qty1"), names);
		assertEquals(List.of("string", "long", "number"), types);
	}

	@Test
	public void errorCellsAreLeftUntyped() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("orders");
		// An error cell in the header gives no name, so the field is named from its position:
		// "field3" for the third column.
		row(sheet, 0, "name", "qty", FormulaError.REF);
		row(sheet, 1, "ann", 2, 1.5);
		// The error cell is not counted; the remaining 2 and 4 still make the column long.
		row(sheet, 2, "bob", FormulaError.DIV0, 2.5);
		row(sheet, 3, "cy", 4, 3.5);
		List<String> names = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		generateNamesAndTypes(book, names, types);
		assertEquals(List.of("name", "qty", "field3"), names);
		assertEquals(List.of("string", "long", "number"), types);
	}

	private static void generateNamesAndTypes(HSSFWorkbook book, List<String> names, List<String> types) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written to bytes and read back, as the generator reads a file.
		book.write(out);

		FlatFileMetadata metadata = new ExcelMetadataGenerator()
				.generateMetadata(new ByteArrayInputStream(out.toByteArray()), HeaderDetectionPolicy.GUESS);

		for (FieldMetadata field : metadata.getMetadataRoot().getChildFields()) {
			names.add(field.getName().getValue());
			types.add(field.getType().getValue());
		}
	}

	private static void row(Sheet sheet, int index, Object... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof FormulaError) {
				// getCode() is the error's byte code, which POI stores in the cell.
				row.createCell(i).setCellErrorValue(((FormulaError) values[i]).getCode());
			} else if (values[i] instanceof String) {
				row.createCell(i).setCellValue((String) values[i]);
			} else {
				// Every number is stored as a double, so 2 is kept as 2.0 and is still typed long.
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			}
		}
	}
}
