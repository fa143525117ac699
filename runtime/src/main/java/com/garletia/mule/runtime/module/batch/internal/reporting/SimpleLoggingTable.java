package com.garletia.mule.runtime.module.batch.internal.reporting;

import static java.lang.System.lineSeparator;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain text table for the log.
 */
public class SimpleLoggingTable {

  private final List<String> titles = new ArrayList<>();
  private final List<Integer> widths = new ArrayList<>();
  private final List<String[]> rows = new ArrayList<>();

  public void addColumn(String title, int width) {
    titles.add(title);
    widths.add(width);
  }

  public void addDataRow(String[] row) {
    rows.add(row);
  }

  /**
   * A line of asterisks, the column titles, another line, one line a row, and a closing line; cells are cut or
   * padded to their column's width.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    String separator = separator();
    sb.append(separator).append(lineSeparator());
    sb.append(row(titles.toArray(new String[0]))).append(lineSeparator());
    sb.append(separator).append(lineSeparator());
    for (String[] row : rows) {
      sb.append(row(row)).append(lineSeparator());
    }
    sb.append(separator).append(lineSeparator());
    return sb.toString();
  }

  /**
   * Each column adds its width plus a leading space, a trailing space and an asterisk. With widths
   * 5 and 10 the line is 1 + 8 + 13 = 22 asterisks.
   */
  private String separator() {
    int total = 1;
    for (int width : widths) {
      total += width + 3;
    }
    return "*".repeat(total);
  }

  private String row(String[] cells) {
    StringBuilder sb = new StringBuilder("*");
    for (int i = 0; i < widths.size(); i++) {
      // Missing or null cells print as blanks and extra cells are ignored, so a row may be shorter
      // or longer than the titles.
      String cell = i < cells.length && cells[i] != null ? cells[i] : "";
      int width = widths.get(i);
      if (cell.length() > width) {
        cell = cell.substring(0, width);
      }
      sb.append(' ').append(cell).append(" ".repeat(width - cell.length())).append(" *");
    }
    return sb.toString();
  }
}
