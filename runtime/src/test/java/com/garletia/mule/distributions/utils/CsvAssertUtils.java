/*
 * Parses CSV text with its first row as the header and compares two CSV documents. Records are
 * matched by position and compared as header-to-value maps, so the column order may differ but the
 * record count and every cell must agree.
 */
package com.garletia.mule.distributions.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvAssertUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CsvAssertUtils.class);

  public static CSVParser parseCsvWithHeaders(String csvPath) throws IOException {
    return parseCsvWithHeaders(new FileInputStream(new File(csvPath)));
  }

  public static CSVParser parseCsvWithHeaders(InputStream csvInputStream) throws IOException {
    // No charset is given, so the platform default decodes the bytes.
    Reader csvReader = new InputStreamReader(csvInputStream);

    // RFC 4180 quoting plus backslash as an escape character, with the first record used as the
    // header row.
    return CSVFormat.RFC4180.withFirstRecordAsHeader()
        .withEscape('\\')
        .parse(csvReader);
  }

  /**
   * The two strings are parsed as CSV text themselves, not opened as files, by wrapping their
   * bytes as streams.
   */
  public static void assertSimilarCsv(String actualCsvPath, String expectedCsvPath)
      throws Exception {
    assertSimilarCsv(new ByteArrayInputStream(expectedCsvPath.getBytes()),
                     new ByteArrayInputStream(actualCsvPath.getBytes()));
  }

  public static void assertSimilarCsv(InputStream actualCsvPath, InputStream expectedCsvPath)
      throws Exception {

    CSVParser expectedCsvParser = parseCsvWithHeaders(expectedCsvPath);
    List<CSVRecord> expectedCsvRecords = expectedCsvParser.getRecords();

    CSVParser actualCsvParser = parseCsvWithHeaders(actualCsvPath);
    List<CSVRecord> actualCsvRecords = actualCsvParser.getRecords();

    // Checking the record count first keeps the index loop within both lists.
    Assert.assertThat(actualCsvRecords.size(), Matchers.equalTo(expectedCsvRecords.size()));
    for (int i = 0; i < actualCsvRecords.size(); i++) {
      // toMap keys each value by its header, so header "a,b" with row "1,2" equals header "b,a"
      // with row "2,1".
      Map<String, String> expectedRecordMap = expectedCsvRecords.get(i).toMap();
      Map<String, String> actualRecordMap = actualCsvRecords.get(i).toMap();

      Assert.assertThat(actualRecordMap.entrySet(), Matchers.hasSize(expectedRecordMap.size()));
      // The size check above and containsInAnyOrder together require the same entries on both
      // sides.
      Assert.assertThat(actualRecordMap.entrySet(), Matchers.containsInAnyOrder(expectedRecordMap.entrySet().toArray()));
    }
  }

}
