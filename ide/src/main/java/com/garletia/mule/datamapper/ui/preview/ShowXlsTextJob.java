package com.garletia.mule.datamapper.ui.preview;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Text;

import com.garletia.mule.datamapper.ui.utils.UIUtils;

/**
 * Shows a spreadsheet preview result as text: one line per row, cells separated by tabs, each
 * sheet under its name.
 */
public class ShowXlsTextJob extends Job {

	private final byte[] content;
	private final Text text;

	public ShowXlsTextJob(byte[] content, Text text) {
		super("Show spreadsheet content");
		this.content = content;
		this.text = text;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// With no content the job ends OK, and the text field keeps whatever it showed before.
		if (content == null) {
			return Status.OK_STATUS;
		}
		final StringBuilder result = new StringBuilder();
		try {
			Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(content));
			DataFormatter formatter = new DataFormatter();
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				Sheet sheet = workbook.getSheetAt(s);
				result.append(sheet.getSheetName()).append('\n');
				for (Row row : sheet) {
					for (Cell cell : row) {
						// The row iterator only visits cells that exist, so a gap is not padded:
						// cells in columns 0 and 2 give "a\tc".
						if (cell.getColumnIndex() > 0) {
							result.append('\t');
						}
						result.append(formatter.formatCellValue(cell));
					}
					result.append('\n');
				}
			}
		} catch (Exception e) {
			// A read failure shows nothing and ends the job with an ERROR status that carries the
			// exception.
			return new Status(IStatus.ERROR, "data-mapper-gui", "Could not read the spreadsheet", e);
		}
		UIUtils.runAndWait(new Runnable() {
			@Override
			public void run() {
				// The widget can be closed while the workbook is read, so it is checked again when
				// the text is set.
				if (text != null && !text.isDisposed()) {
					text.setText(result.toString());
				}
			}
		});
		return Status.OK_STATUS;
	}
}
