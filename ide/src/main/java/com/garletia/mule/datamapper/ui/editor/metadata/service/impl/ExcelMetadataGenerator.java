/*
 * Infers flat-file metadata from the first sheet of an Excel workbook. generateMetadata opens the
 * workbook and creates a root record carrying pipe and newline delimiters and the spreadsheet
 * format. processWorkbook then finds the column span from up to ten leading rows, creates one
 * field per column named by the header policy, and ranks each column's cell types over a sample of
 * rows. processFields gives each field its column's highest-ranked type and drops columns with
 * none, and ensureUniqueNames deduplicates the names last.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.service.FlatFileMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.service.HeaderDetectionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.string.StringUtils;

public class ExcelMetadataGenerator {

	private static final int MAX_ROW_COUNT = 10;

	public FlatFileMetadata generateMetadata(InputStream in, HeaderDetectionPolicy policy) throws IOException,
			InvalidFormatException {
		try {
			// the dom4j factory property is cleared while the workbook is read and restored afterwards
			System.clearProperty("org.dom4j.factory");
			Workbook book = WorkbookFactory.create(in);
			// Stays empty when the workbook is neither an HSSF nor an XSSF instance.
			String type = "";
			if (book instanceof HSSFWorkbook) {
				type = "XLS";
			}
			if (book instanceof XSSFWorkbook) {
				type = "XLSX";
			}
			FlatFileMetadata metadata = new FlatFileMetadata();
			FieldMetadata root = new FieldMetadata(null, null);
			root.setPropertyValue("fieldDelimiter", new ExString("|"));
			root.setPropertyValue("recordDelimiter", new ExString("\n"));
			root.setPropertyValue("__spreadsheet_format", new ExString(type));
			metadata.setMetadataRoot(root);
			processWorkbook(book, metadata, policy);
			ensureUniqueNames(metadata);
			return metadata;
		} finally {
			System.setProperty("org.dom4j.factory", "org.mule.tooling.core.sax.SAXDocumentFactoryWithLocator");
		}
	}

	protected void processWorkbook(Workbook book, FlatFileMetadata metadata, HeaderDetectionPolicy policy) {
		Sheet sheet = book.getSheetAt(0);
		// firstCol starts at Integer.MAX_VALUE and lastCol at 0 so the scan can only widen them.
		// lastCol ends exclusive, since getLastCellNum is one past the last cell. With no rows,
		// neither value changes and no field is created.
		int firstCol = Integer.MAX_VALUE;
		int lastCol = 0;
		int startRow = 0;
		startRow = sheet.getFirstRowNum();
		for (int i = 0; i < MAX_ROW_COUNT; i++) {
			Row row = sheet.getRow(startRow + i);
			// The scan stops at the first missing row, so a gap limits the sampled width.
			if (row == null)
				break;
			firstCol = Math.min(firstCol, row.getFirstCellNum());
			lastCol = Math.max(lastCol, row.getLastCellNum());
		}

		// Rows before the sheet's first row are counted as skipped.
		metadata.setRowsSkipped(startRow);
		Map<Integer, TypeRanks> colRanks = newColTypeRanks(firstCol, lastCol);
		switch (policy) {
		case NEVER:
			for (int i = firstCol; i < lastCol; i++) {
				FieldMetadata field = metadata.addField();
				// Example: cells in columns 2 to 4 give firstCol 2 and lastCol 5, producing
				// field1, field2 and field3 with __sourcePath 1/2, 1/3 and 1/4 when startRow is 0.
				String name = "field" + (i - firstCol + 1); //$NON-NLS-1$
				field.setLabel(new ExString(name));
				field.setName(new ExString(StringUtils.normalizeName(name)));
				field.setPropertyValue("__sourcePath",
						new ExString((startRow + 1) + "/" + i));
			}
			// With no header, ranking covers up to ten rows from startRow.
			processRows(startRow, startRow + MAX_ROW_COUNT, firstCol, lastCol, sheet, colRanks);
			processFields(metadata, firstCol, colRanks);
			break;
		case FORCE:
			Row header = sheet.getRow(startRow);
			for (int i = firstCol; i < lastCol; i++) {
				String name = headerName(header, i, firstCol);
				FieldMetadata field = metadata.addField();
				field.setLabel(new ExString(name));
				field.setName(new ExString(StringUtils.normalizeName(name)));
				field.setPropertyValue("__sourcePath",
						new ExString((startRow + 1) + "/" + i));
			}
			// The header row is excluded, so at most nine data rows are sampled.
			processRows(startRow + 1, startRow + MAX_ROW_COUNT, firstCol, lastCol, sheet, colRanks);
			processFields(metadata, firstCol, colRanks);
			break;

		case GUESS:
			// GUESS ranks only the first row and treats it as a header when every column's top
			// type is string or nothing was ranked.
			Map<Integer, TypeRanks> headerRanks = newColTypeRanks(firstCol, lastCol);
			processRows(startRow, startRow + 1, firstCol, lastCol, sheet, headerRanks);
			boolean allStrings = true;
			for (TypeRanks rank : headerRanks.values()) {
				allStrings &= (rank.getHighestRanked() == null || DataFieldType.STRING.getName().equals(
						rank.getHighestRanked()));
			}
			if (allStrings) {
				Row row = sheet.getRow(startRow);
				for (int i = firstCol; i < lastCol; i++) {
					FieldMetadata field = metadata.addField();
					// Reaching this branch means the ranked cells were all strings; an error cell
					// is left unranked and, as in FORCE, falls back to a generated name.
					String name = headerName(row, i, firstCol);
					field.setName(new ExString(StringUtils.normalizeName(name)));
					field.setLabel(new ExString(name));
					field.setPropertyValue("__sourcePath",
							new ExString((startRow + 1) + "/" + i));
				}
			} else {
				for (int i = firstCol; i < lastCol; i++) {
					FieldMetadata field = metadata.addField();
					String name = "field" + (i - firstCol + 1);
					field.setName(new ExString(StringUtils.normalizeName(name)));
					field.setLabel(new ExString(name));
					field.setPropertyValue("__sourcePath",
							new ExString((startRow + 1) + "/" + i));
				}
			}
			// A first row used for names is left out of type ranking; otherwise it is ranked as
			// data.
			processRows(startRow + (allStrings ? 1 : 0), startRow + MAX_ROW_COUNT, firstCol, lastCol, sheet, colRanks);
			processFields(metadata, firstCol, colRanks);
			break;
		}
	}

	/**
	 * Header cells are read as strings; a blank or non-string header cell (an error cell, for
	 * instance) falls back to "fieldN", where N is 1-based from firstCol.
	 */
	private static String headerName(Row header, int i, int firstCol) {
		Cell cell = header.getCell(i, Row.RETURN_BLANK_AS_NULL);
		String name = null;
		if (cell != null) {
			try {
				name = cell.getStringCellValue();
			} catch (RuntimeException e) {
				// non-string cells fall back to a generated name
			}
		}
		if (name == null) {
			name = "field" + (i - firstCol + 1); //$NON-NLS-1$
		}
		return name;
	}

	/**
	 * Each non-blank cell with a known type adds one vote for that type in its column's TypeRanks.
	 * lastRow and lastCol are exclusive, and a missing row ends the pass.
	 */
	protected void processRows(int firstRow, int lastRow, int firstCol, int lastCol, Sheet sheet,
			Map<Integer, TypeRanks> colTypeRanks) {
		FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		for (int i = firstRow; i < lastRow; i++) {
			Row row = sheet.getRow(i);
			if (row == null)
				break;
			for (int j = firstCol; j < lastCol; j++) {
				Cell cell = row.getCell(j, Row.RETURN_BLANK_AS_NULL);
				if (cell != null) {
					String type = getType(cell, evaluator);
					if (type != null) {
						colTypeRanks.get(j).rankUp(type);
					}
				}
			}
		}

	}

	/**
	 * A number is DATE when date-formatted, LONG when whole and NUMBER otherwise, and a formula is
	 * typed by its evaluated result. An error cell yields null and is not ranked; any other cell
	 * type raises RuntimeException.
	 */
	protected String getType(Cell cell, FormulaEvaluator evaluator) {
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			return DataFieldType.BOOLEAN.getName();
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return DataFieldType.DATE.getName();
			}
			if (isLongValue(cell.getNumericCellValue())) {
				return DataFieldType.LONG.getName();
			}
			return DataFieldType.NUMBER.getName();
		case Cell.CELL_TYPE_STRING:
			return DataFieldType.STRING.getName();
		case Cell.CELL_TYPE_FORMULA:
			CellValue value = evaluator.evaluate(cell);
			switch (value.getCellType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				return DataFieldType.BOOLEAN.getName();
			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return DataFieldType.DATE.getName();
				}
				if (isLongValue(cell.getNumericCellValue())) {
					return DataFieldType.LONG.getName();
				}
				return DataFieldType.NUMBER.getName();
			case Cell.CELL_TYPE_STRING:
				return DataFieldType.STRING.getName();
			case Cell.CELL_TYPE_ERROR:
				return null;

			default:
				throw new RuntimeException("Unsupported cell type " + cell.getCellType());
			}

		case Cell.CELL_TYPE_ERROR:
			return null;
		default:
			throw new RuntimeException("Unknown cell type " + cell.getCellType());
		}
	}

	/**
	 * Pairs fields with columns by position starting at colOffset, so fields must be in column
	 * order, one per column. A field whose column got no ranked type is given a null type and then
	 * removed, so columns that are all blank or all errors disappear.
	 */
	protected void processFields(FlatFileMetadata metadata, int colOffset, Map<Integer, TypeRanks> colRanks) {
		int col = colOffset;
		List<FieldMetadata> empty = new ArrayList<FieldMetadata>();
		for (FieldMetadata field : metadata.getMetadataRoot().getChildFields()) {
			TypeRanks ranks = colRanks.get(col);
			String type = ranks.getHighestRanked();
			if (type == null) {
				empty.add(field);
			}
			field.setType(new ExString(type));
			col++;
		}
		metadata.getMetadataRoot().getChildFields().removeAll(empty);
	}

	protected Map<Integer, TypeRanks> newColTypeRanks(int firstCol, int lastCol) {
		Map<Integer, TypeRanks> colRanks = new HashMap<Integer, TypeRanks>();
		for (int i = firstCol; i < lastCol; i++) {
			colRanks.put(i, new TypeRanks());
		}
		return colRanks;
	}

	/**
	 * UniqueNames rewrites the list in place, and the names are written back by index in the order
	 * of the child fields.
	 */
	protected void ensureUniqueNames(FlatFileMetadata metadata) {
		List<FieldMetadata> fields = metadata.getMetadataRoot().getChildFields();
		List<String> names = new ArrayList<String>(fields.size());
		for (FieldMetadata field : fields) {
			names.add(field.getName().getValue());
		}
		UniqueNames.uniqueNames(names);
		int i = 0;
		for (String name : names) {
			fields.get(i).setName(new ExString(name));
			i++;
		}
	}

	/**
	 * A whole value such as 3.0 is unchanged by the cast to long and counts as long; 3.5 truncates
	 * to 3 and does not.
	 */
	private boolean isLongValue(double value) {
		if (value == (long) value)
			return true;
		return false;
	}

}
